/*
 * Runs a scan screen that fingerprints each file in a local file list with a native library, posts
 * the results to a remote service, and reports the files it flags. onCreate picks quick or
 * complete mode from the "scan_type" extra and ends in scanSDcard, which builds a fingerprinting
 * thread and an upload thread. The fingerprinting thread posts per-file progress and then
 * LOCAL_SCAN_FINISH, whose handler case starts the upload thread. That thread retries connect,
 * send and receive, records a hash per flagged file in a local SQLite table, and hands the flagged
 * list to the next screen through CLOUD_SCAN_FINISH.
 */
package com.landara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landara.tools.DBManager;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CloudScan extends Activity {
	private static final String avUrl = "http://m.c.scanservice.example/index.php?m=Q&cv=1.0";
	static {
		// Both libraries load once, at class initialisation, before either native method below can
		// run; a missing library makes this throw UnsatisfiedLinkError.
		Log.i("syso", "加载avscan动态库文件");
		System.loadLibrary("avscan");
		Log.i("syso", "加载dexavscan动态库文件");
		System.loadLibrary("dexavscan");
	}
	/**
	 * Only the first returned string is used, by the cloud thread, as the hash stored for a
	 * flagged file.
	 */
	public native String[] getFiledex(String apkpath);
	/**
	 * The result becomes each entry's signature; a null result makes the scan thread drop that
	 * entry from the list sent to the server.
	 */
	public static native String[] getFileInfo(String apkPath);
	private static final String TAG = "*mockav antivrus**Cloud Scan**";
	/**
	 * Message codes for scanHandler; each handler case matches one of them, so the values only
	 * need to be distinct.
	 */
	private static final int LOCAL_SCAN_FINISH = 31336;
	private static final int LOCAL_SCAN_STOP = 31335;
	private static final int LOCAL_SCAN = 31337;
	private static final int CLOUD_SCAN_FINISH = 31338;
	private static final int POST_DATA_ERROR = 31339;
	private static final int RECV_DATA_ERROR = 31340;
	private static final int CONNECTION_ERROR = 31341;
	private static final int SHOW_SDCARD = 31344;
	private static final int NATIVE_SCAN = 31345;
	private ProgressBar scanProgressBar;
	private Thread mScanThread;
	private Thread mCloudThread;
	private TextView scanSummaryView;
	private TextView scanFileView;
	private Button scanCancelButton;
	private List<ScanFileInfo> mFileInfos;
	private Handler scanHandler;
	/**
	 * Cleared in onCreate right after a scan mode starts, which stops shorttimescan's loop at its
	 * next check.
	 */
	volatile boolean flag = true;//控制：本地扫描进度条数字循环开关
	public List<ScanFileInfo> scanvirusinfor;
	private Thread shortthread;
	private HttpURLConnection httpConn;
	private StringBuffer avData;
	private ProgressDialog mProgressDialog;
	private DrawTextView mDrawTextView;
	private AlertDialog cancelScanDialog;
	private LocalScan ls;
	private int getcount;
	private Thread show_progressbar;
	private ProgressDialog dp;
	private List<ScanFileInfo> allScanFileInfos;
	private ScanFileInfo scan;
	private ScanFileInfo sfi;
	private Handler nscanHandler;
	private Thread Native_showprogressbar;
	public Thread showtimethread;
	
	public SetHash sethash;
	public List<ScanFileInfo> nativevirusinfor;
	private SQLiteDatabase database;
	private DBManager dbmanager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avcloudscan);
		
		dbmanager = new DBManager(this);
		sfi = new ScanFileInfo();
		nativevirusinfor = new ArrayList<ScanFileInfo>();
		
		scanSummaryView = (TextView) findViewById(R.id.scansummary);
		scanFileView = (TextView) findViewById(R.id.scanfile);
		scanCancelButton = (Button) findViewById(R.id.scancancel);
		scanProgressBar = (ProgressBar) findViewById(R.id.scanprogress);
		scanProgressBar.setVisibility(View.VISIBLE);
		scanFileView.setTextColor(Color.GREEN);
		mDrawTextView = (DrawTextView) findViewById(R.id.draw_text);
		shorttimescan();

		// The only point where worker-thread results reach the screen; it runs on the main thread
		// because it is created there in onCreate.
		scanHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case LOCAL_SCAN_FINISH:
					
					scanProgressBar.setVisibility(View.GONE);
					scanProgressBar.setVisibility(View.INVISIBLE);
					scanFileView.setVisibility(View.GONE);
					mDrawTextView.setRunning(false);
					// Starting the cloud thread only here means allScanFileInfos has already had
					// its null-signature entries removed; a second LOCAL_SCAN_FINISH would throw,
					// since a Thread can be started only once.
					mCloudThread.start();
					mProgressDialog = new ProgressDialog(CloudScan.this);
					mProgressDialog.setMessage("文件云查杀扫描中...");
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.show();
					break;
				case SHOW_SDCARD:
					scanSDcard();
					break;
				case LOCAL_SCAN:
					String apk_name = ((ScanFileInfo) msg.obj).appName;
					try {
						
						SpannableStringBuilder style = new SpannableStringBuilder(apk_name);
						// Colours just the first character; an empty app name makes setSpan throw,
						// and the catch below absorbs it.
						style.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						scanFileView.setText(style);
						scanSummaryView.setText("正在扫描： " + msg.arg1);

					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("异常提示信息：" + e);
					}
					//添加扫描播放文件名
					synchronized (mDrawText) {
						mDrawText.add(apk_name);
					}
					break;
				case CLOUD_SCAN_FINISH:
					mProgressDialog.dismiss();   
					// The cloud thread always sends an ArrayList here, which is what makes the
					// Serializable cast succeed.
					List<ScanFileInfo> virus = (List<ScanFileInfo>) msg.obj;
					Intent intent = new Intent(CloudScan.this, DontEvil.class);
					Bundle b = new Bundle();
					b.putSerializable("com.hotav.virus", (Serializable) virus);
					intent.putExtras(b);
					startActivity(intent);
					finish();
					break;
				// All three network failures share one dialog, and both of its buttons close this
				// screen.
				case POST_DATA_ERROR:
				case RECV_DATA_ERROR:
				case CONNECTION_ERROR:
					mProgressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(CloudScan.this);
					builder.setMessage("服务器连接超时，请重试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
					builder.show();

				}
			}
		};
		// A missing extra means mode 0, which fills the file list on the main thread and calls
		// scanSDcard directly; mode 1 runs scanningSDCard(1) on a worker and posts SHOW_SDCARD so
		// scanSDcard still runs on the main thread; any other value starts no scan.
		switch (getIntent().getIntExtra("scan_type", 0)) {
		case 0:
			btn_quickscan();
			ls = new LocalScan(getApplication(), 0);
			ls.scanningSDCard(0);
			scanSDcard();
			flag = false;
			break;
		case 1:
			btn_complete();
			ls = new LocalScan(getApplication(), 1);
			new Thread(){
				@Override public void run() {
					super.run();
					ls.scanningSDCard(1);
					Message msg = new Message();
					msg.what=SHOW_SDCARD;
					scanHandler.sendMessage(msg);
					}
			}.start();
			
			flag = false;//关闭快速扫描线程 
			break;
		
		}
	}
	@Override
	protected void onStart() {
		 Log.i("syso", "this activity is onstart");
		super.onStart();
	}
	/**
	 * Installs a confirm dialog on the cancel button; confirming finishes the activity, and the
	 * dialog is kept so onPause can dismiss it.
	 */
	public void btn_complete() {    //全盘扫描
		scanCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CloudScan.this);	
				builder.setMessage("确认取消本次扫描？")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				cancelScanDialog = builder.show();
			}
		});	
}
	/**
	 * Same confirm flow as btn_complete, with a log line when the user confirms.
	 */
	public void btn_quickscan() {    //快速扫描
		scanCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						CloudScan.this);	
				
				builder.setMessage("确认取消本次扫描？")
						.setCancelable(false)
						.setPositiveButton(
								"确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Log.e(TAG, "取消扫描");
										finish();
									}
								})
						.setNegativeButton(
								"取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				cancelScanDialog = builder.show();
			}
		});
	}
	public void scanSDcard() {
		// Requires ls to have finished scanningSDCard, since the list and count are read from it
		// here.
		allScanFileInfos = ls.getFile();
		getcount = ls.getCount();
		scanProgressBar.setMax(getcount);
		mDrawTextView.setData(mDrawText);
		mDrawTextView.doDraw(mDrawText);
		mDrawTextView.setRunning(true);
		scanProgressBar.setProgress(0);
		// Steps the bar from 1 to getcount with no delay; it is started only after the scan loop
		// ends.
		show_progressbar = new Thread(new Runnable() {
			public void run() {
					for (int i = 1; i <= getcount; i++) {
						scanProgressBar.setProgress(i);
					}
			}
		});
		mScanThread = new Thread(new Runnable() {
			public void run() {
				int index = 0;
				// An explicit iterator lets entries be removed during the walk via iter.remove,
				// which avoids ConcurrentModificationException.
				Iterator<ScanFileInfo> iter = allScanFileInfos.iterator();
				while (!Thread.currentThread().isInterrupted()
						&& iter.hasNext()) {
					ScanFileInfo sfi = iter.next();
					sfi.signature = getFileInfo(sfi.path);
					index++;
					// Progress is posted before the null check, so a dropped file still advances
					// the shown count, e.g. a third file with no signature still shows 3.
					Message msg = scanHandler.obtainMessage();
					msg.what = LOCAL_SCAN;
					msg.arg1 = index;
					msg.obj = sfi; 
					scanHandler.sendMessage(msg);
					if (sfi.signature == null) {
						
						Log.e(TAG, "signature is null: " + sfi.path);
						iter.remove();
					}
				}
				// An interrupted scan never sends LOCAL_SCAN_FINISH, so the cloud thread is never
				// started.
				if (!Thread.currentThread().isInterrupted()) {	
					Message msg = scanHandler.obtainMessage();
					msg.what = LOCAL_SCAN_FINISH;
					scanHandler.sendMessage(msg);
				}	
					synchronized (this) {
						Log.i("syso", "同时显示短暂扫描线程");
						show_progressbar.start();
					}
				}
		});
		mScanThread.start();
		// Built here but started by the LOCAL_SCAN_FINISH handler case.
		mCloudThread = new Thread(new Runnable() {
			public void run() {
				
				Log.i("syso", "云端扫描网络连接前");
				CloudSocket cs = new CloudSocket(avUrl);
				Log.i("syso", "云端扫描网络连接成功");
				boolean retry = true;
				// With the pre-decrement below, attempts run with retryTimes at 2, 1 and 0, i.e.
				// three tries, and an error message is posted only on the last.
				int retryTimes = 3;
				boolean errorFlag = false;
				while (retry && --retryTimes >= 0) {
					Log.i("syso", "云端扫描网络是状态");
					// Each attempt starts clean, and a failure at any stage sets retry so the next
					// attempt reopens the connection.
					errorFlag = false;
					retry = false;
					try {
						Log.i("syso", "云端扫描网络是状态1");
						cs.open();
					} catch (IOException e) {
						errorFlag = true;
						if (retryTimes == 0) {
							Log.e(TAG, "err: http connection" + e.getMessage());
							Log.i("syso", "云端扫描网络是状态2");
							Message msg = scanHandler.obtainMessage();
							msg.what = CONNECTION_ERROR;
							scanHandler.sendMessage(msg);
							e.printStackTrace();
					
						} else {
							Log.i("syso", "云端扫描网络是状态3");
							retry = true;
						}
					}
					// Send and receive run only if every earlier stage of this attempt succeeded.
					if (!errorFlag) {
						retry = false;
						try {
							Log.i("syso", "云端扫描发送数据给云端");
							cs.send(allScanFileInfos);
							Log.i("syso", "云端扫描发送数据给云端完毕");
						} catch (IOException e) {
							errorFlag = true;
							if (retryTimes == 0) {
								Log.e(TAG,
										"err @post data to server: "
												+ e.getMessage());
								Log.i("syso",
										"POST_DATA_ERROR连接错误" + e);
								Message msg = scanHandler.obtainMessage();
								msg.what = POST_DATA_ERROR;
								scanHandler.sendMessage(msg);
							} else {
								Log.i("syso", "云端扫描重试");
								retry = true;
							}
						}
					}
					if (!errorFlag) {
						retry = false;
						try {
							Log.i("syso", "云端扫描所有文件");
							cs.recv(allScanFileInfos);
							Log.i("syso", "云端扫描所有文件");
						} catch (IOException e) {
							errorFlag = true;
							if (retryTimes == 0) {
								Log.e(TAG,
										"err @recv data from server: "
												+ e.getMessage());
								Log.i("syso", "云端扫描读取数据出错"
										+ e);
								Message msg = scanHandler.obtainMessage();
								msg.what = RECV_DATA_ERROR;
								scanHandler.sendMessage(msg);
							} else {
								retry = true;
							}
						}
					}
				}	
				// If the final attempt failed, the error message has already been posted and no
				// result is sent.
				if (!errorFlag) {
					List<ScanFileInfo> virusList = new ArrayList<ScanFileInfo>();
					for (ScanFileInfo curFileInfo : allScanFileInfos) {                       
						if (curFileInfo.isEvil) {
							
							Log.i("syso", "添加数据库   :打开数据库");
							// malw.db under DBManager.DB_PATH is opened for each flagged file and
							// closed at the end of that iteration; addvirus and isInDatabase rely
							// on database being open only within this body.
							dbmanager.openDatabase();
							dbmanager.closeDatabase();
							database = SQLiteDatabase.openOrCreateDatabase(
									DBManager.DB_PATH + "/" + "malw.db", null);
							Log.i("syso", "添加数据库   :打开数据库" + database.getPath());
							
							Log.i("syso", "curFileInfo.path" + curFileInfo.path);
							Log.i("syso", "curFileInfo.appName" + curFileInfo.appName);
							curFileInfo.dexinfor = getFiledex(curFileInfo.path);
							int count =0;
							// The count test keeps only the first element; an empty array records
							// no hash, yet the file is still added to virusList.
							for (String dexinforstring : curFileInfo.dexinfor) {
								count =count+1;
								if (count == 1) {
									Log.i("info", "##################################");
									Log.i("info", "apk is package "+curFileInfo.packName);
									Log.i("info", "dexinforstring is "+dexinforstring);
									
									// Skips the insert when the hash is already stored, so
									// repeated scans add no duplicate rows.
									if(!isInDatabase(dexinforstring)){
										Log.i("syso", "添加数据库   :添加数据到数据库里"+curFileInfo.appName+"dexhash 值"+dexinforstring );
										addvirus(curFileInfo.appName,dexinforstring);
									}else{
										Log.i("syso", "添加数据库  病毒存在数据库里");
									}




								}
							}
							database.close();
							virusList.add(curFileInfo);
							
						}
						
					}
					Message msg = scanHandler.obtainMessage();
					msg.what = CLOUD_SCAN_FINISH;
					msg.obj = virusList;
					scanHandler.sendMessage(msg);	
				}
			}
		});
	}
	/**
	 * Dismisses any open cancel confirmation when the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		if (cancelScanDialog != null) {
			cancelScanDialog.dismiss();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back ends the whole process at once, without the cancel confirmation.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Shows placeholder text and animates the bar from 1 to 99 with 450 ms pauses, about 44.5 s
	 * per sweep, repeating until flag is cleared.
	 */
	public void shorttimescan() {          //进度条循环
		scanFileView.setText("xcolud.apk");
		scanSummaryView.setText("正在扫描： 1");
		shortthread =new Thread(new Runnable(){
			public void run() {
			while (flag) {
				for (int i = 1; i < 100 && flag; i++) {
					try {
						scanProgressBar.setProgress(i);
						Thread.sleep(450);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			}			
		});
		shortthread.start();
	}
	/**
	 * Uses bound arguments for the name and hash; the third column always gets the same fixed
	 * text, and database must already be open.
	 */
	public  void addvirus(String vn,String hash){
		Log.i("syso", "病毒名"+vn);	
		Log.i("syso", "病毒hash"+hash);
		String sql = "insert into vs(vn,hash,vi)values(?,?,?)";
		Log.i("syso", "sql is   "+sql);
		database.execSQL(sql, new Object[]{vn, hash, "木马病毒"});	
	}
	/**
	 * Walks every row of vs and compares its hash with str, returning true on the first match and
	 * false when none match or the table is empty; database must already be open.
	 */
	public boolean isInDatabase(String str){
		boolean boolvalue = false;
		//查询获得游标
		Cursor queryCursor = database.rawQuery("select id,vn,hash,vi from vs",null);
		if (queryCursor != null) {
			if (queryCursor.moveToFirst()) {
				do {
					//遍历游标 

					String hash = queryCursor.getString(queryCursor.getColumnIndex("hash"));
					String vi = queryCursor.getString(queryCursor.getColumnIndex("vi"));
					String vn = queryCursor.getString(queryCursor.getColumnIndex("vn"));
					int id = queryCursor.getInt(queryCursor.getColumnIndex("id"));
					Log.i("test", "syso id is "+id);
					Log.i("test", "syso vn is "+vn);
					Log.i("test", "syso hash is "+hash);
					Log.i("test", "syso vi is "+vi);
					if(str.equals(hash)){
						boolvalue = true;
						break;	
					}else{
						boolvalue = false;
					}
				} while (queryCursor.moveToNext());
			}
			queryCursor.close();
		}
		return boolvalue;		
	}
	private final int BUFFER_SIZE=8192; 
		private List<String> mDrawText = new ArrayList<String>();// 保存扫描到的APK名称
		private int packIndex = 0;
}
