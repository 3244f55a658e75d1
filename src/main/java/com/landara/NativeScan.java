/*
 * Runs a local malware scan and shows its progress. onCreate starts a placeholder progress loop,
 * then picks a quick or complete scan from the "scan_type" extra and has a LocalScan collect the
 * files. scanSDcard starts a worker thread that gets each file's dex strings from CloudScan and
 * compares the first one against the hash column of the vs table in malw.db. The worker reports to
 * the main thread only through scanHandler messages. Matches collect in nativevirusinfor and are
 * passed to DontEvil when the loop ends.
 */
package com.landara;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Toast;

import com.landara.tools.DBManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeScan extends Activity {
	/**
	 * The what codes of scanHandler's messages; only their being distinct matters.
	 */
	private static final int LOCAL_SCAN = 0x7A69;
	private static final int LOCAL_SCAN_FINISH = 0x7A68;
	private static final int NATIVE_SCAN_FINISH = 0x7A6A;
	private static final int DATABASE_NULL = 0x7A6B;
	private static final int SHOW_SDCARD = 0x7A70;

	private TextView scanSummaryView, scanFileView;
	private Button scanCancelButton;
	private ProgressBar scanProgressBar;
	private Thread mScanThread;
	private List<ScanFileInfo> allScanFileInfos;
	private Handler scanHandler;
	/**
	 * The file the worker is checking now; getvirusinfor reads it to record a match, and each
	 * LOCAL_SCAN message carries it.
	 */
	private ScanFileInfo sfi;
	private AlertDialog cancelScanDialog;
	private DrawTextView mDrawTextView;
	/**
	 * Names handed to mDrawTextView through setData; the handler appends under this list's own
	 * lock.
	 */
	private List<String> mDrawText = new ArrayList<String>();
	private LocalScan ls;
	private DBManager dbmanager;
	/**
	 * Reopened by the worker for each file and queried by getvirusinfor, so a query must happen
	 * while this handle is open.
	 */
	private SQLiteDatabase database;
	/**
	 * Volatile because shortthread polls it from another thread; it is set to false at the end of
	 * onCreate.
	 */
	volatile boolean flag = true;
	private Thread shortthread;
	Toast toast;
	private Thread show_progressbar;
	private int getcount;
	int Nativegetcount;
	Thread native_mThread;
	public SetHash sethash;
	public Thread showtimethread;
	CloudScan cloudscan;
	/**
	 * Accumulates every matched file over the whole scan and is what DontEvil receives.
	 */
	public List<ScanFileInfo> nativevirusinfor;
	/**
	 * Holds getvirusinfor's return value, which is only tested for null.
	 */
	public List<ScanFileInfo> scanvirusinfor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avcloudscan);

		dbmanager = new DBManager(this);
		sfi = new ScanFileInfo();
		cloudscan = new CloudScan();
		nativevirusinfor = new ArrayList<ScanFileInfo>();
		scanvirusinfor = new ArrayList<ScanFileInfo>(); // 扫描过程中的病毒信息
		scanSummaryView = (TextView) findViewById(R.id.scansummary);// 扫描进度
		scanFileView = (TextView) findViewById(R.id.scanfile);// 正在扫描的文件名
		scanCancelButton = (Button) findViewById(R.id.scancancel);// 取消扫描按钮
		scanProgressBar = (ProgressBar) findViewById(R.id.scanprogress);// 进度条
		scanProgressBar.setVisibility(View.VISIBLE);

		scanFileView.setTextColor(Color.GREEN);
		mDrawTextView = (DrawTextView) findViewById(R.id.draw_text);

		toast = Toast.makeText(NativeScan.this, "您正在使用手机本地库查杀病毒",
				Toast.LENGTH_LONG);
		toast.show();
		// The placeholder progress starts before a scan type is chosen. It steps every 450 ms until
		// flag goes false at the end of onCreate.
		shorttimescan();

		// Created on the main thread, so handleMessage runs there and may touch views. It must
		// exist before the case-1 thread or the scan worker posts to it.
		scanHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case NATIVE_SCAN_FINISH:
					// The cast to Serializable works because the list sent is an ArrayList;
					// ScanFileInfo's transient icon is left out.
					List<ScanFileInfo> virus_item = (List<ScanFileInfo>) msg.obj;
					
					Intent intent = new Intent(NativeScan.this, DontEvil.class);
					Bundle b = new Bundle();
					b.putSerializable("com.hotav.virus",
							(Serializable) virus_item);
					intent.putExtras(b);
					NativeScan.this.startActivity(intent);
					NativeScan.this.finish();
					break;

				case LOCAL_SCAN:
					String apk_name = ((ScanFileInfo) msg.obj).appName;
					try {
						SpannableStringBuilder style = new SpannableStringBuilder(
								apk_name);
						// Colours only the first character. An empty appName makes the 0..1 range
						// fail, but the catch logs it and the name is still added to mDrawText.
						style.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						scanFileView.setText(style);
						// arg1 is the 1-based count of files processed so far.
						scanSummaryView.setText("正在扫描： " + msg.arg1);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("异常提示信息：" + e);
					}
					synchronized (mDrawText) {
						mDrawText.add(apk_name);
					}
					break;

				case LOCAL_SCAN_FINISH:
					scanProgressBar.setVisibility(View.GONE);
					scanProgressBar.setVisibility(View.INVISIBLE);
					scanFileView.setVisibility(View.GONE);
					mDrawTextView.setRunning(false);
					break;

				case SHOW_SDCARD:
					scanSDcard();
					break;

				case DATABASE_NULL:
					mScanThread.interrupt();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(
							NativeScan.this);
					// Both buttons simply close the activity.
					builder1.setMessage("本地库无数据库，请使用云查杀查杀手机病毒")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									});
					builder1.show();
					break;
				}
			}
		};
		// Type 0, the default, runs scanningSDCard on the main thread and then calls scanSDcard
		// directly. Type 1 runs scanningSDCard on a background thread, and SHOW_SDCARD makes the
		// handler call scanSDcard on the main thread. Any other value starts no scan and leaves
		// flag true.
		switch (this.getIntent().getIntExtra("scan_type", 0)) {
		case 0:
			btn_quickscan();
			ls = new LocalScan(getApplication(), 0);
			ls.scanningSDCard(0);
			this.scanSDcard();
			flag = false;
			break;
		case 1:
			btn_complete();
			ls = new LocalScan(getApplication(), 1);
			new Thread() {
				@Override
				public void run() {
					super.run();
					ls.scanningSDCard(1);
					Message msg = new Message();
					msg.what = SHOW_SDCARD;
					scanHandler.sendMessage(msg);
				}
			}.start();
			// Set as soon as the thread is launched, so the placeholder stops before
			// scanningSDCard returns.
			flag = false;
			break;
		}
	}

	@Override
	protected void onStart() {
		Log.i("syso", "this activity is onstart");
		super.onStart();
	}

	// 取消按钮，方法
	public void btn_complete() {
		// Confirming finishes the activity and "取消" only dismisses the dialog; btn_quickscan
		// installs the same behaviour.
		scanCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NativeScan.this);
				builder.setMessage("确认取消本次扫描？")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										NativeScan.this.finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				// Kept so that onPause can dismiss it.
				cancelScanDialog = builder.show();
			}
		});
	}

	// 快速扫描，取消
	public void btn_quickscan() {
		scanCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						NativeScan.this);
				builder.setMessage("确认取消本次扫描？")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										NativeScan.this.finish();
									}
								})
						.setNegativeButton("取消",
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

	/**
	 * Must run on the main thread after ls.scanningSDCard has returned, since it reads ls's file
	 * list and count and sets the view state.
	 */
	public void scanSDcard() {
		allScanFileInfos = ls.getFile();
		getcount = ls.getCount();

		scanProgressBar.setMax(getcount);
		mDrawTextView.setData(mDrawText);
		mDrawTextView.doDraw(mDrawText);
		mDrawTextView.setRunning(true);
		scanProgressBar.setProgress(0);

		// Walks the progress from 1 to getcount with no delay; the worker starts it only after
		// sending NATIVE_SCAN_FINISH.
		show_progressbar = new Thread(new Runnable() {
			public void run() {
				for (int i = 1; i <= getcount; i++) {
					scanProgressBar.setProgress(i);
				}
			}
		});

		mScanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg;
				Iterator<ScanFileInfo> iter = allScanFileInfos.iterator();
				int index = 0;

				while (iter.hasNext()) {
					try {
						sfi = iter.next();

						// Stored on the ScanFileInfo so the comparison below and DontEvil see the
						// same strings.
						sfi.dexinfor = cloudscan.getFiledex(sfi.path);

						dbmanager.openDatabase();
						dbmanager.closeDatabase();
						// DBManager is opened and closed first. openOrCreateDatabase creates an
						// empty file if none exists, and a query on a missing vs table then throws
						// into the catch below.
						database = SQLiteDatabase.openOrCreateDatabase(
								DBManager.DB_PATH + "/" + "malw.db", null);
						// count numbers the dex strings. A null dexinfor throws here, the catch below
						// closes the database and goes on, and that file is not compared.
						int count = 0;

						// 只比对第一个 dex 信息
						for (String dexinforstring : sfi.dexinfor) {
							count++;
							if (count != 1) {
								continue;
							}

							Log.i("info", "##################################");
							Log.i("info", "apk is package " + sfi.appName);
							Log.i("info", "dexinforstring is "
									+ dexinforstring);

							// Matches go into nativevirusinfor, not into this value. It is null
							// only when vs has no rows, so the check tests for an empty table, not
							// for "no match".
							scanvirusinfor = getvirusinfor(dexinforstring);
							// 本地库没有病毒记录：提示使用云查杀，结束扫描
							if (scanvirusinfor == null) {
								database.close();
								// Returning here skips NATIVE_SCAN_FINISH, so DontEvil never opens
								// and the handler's dialog ends the activity instead.
								scanHandler.sendEmptyMessage(DATABASE_NULL);
								return;
							}
						}
						database.close();

					} catch (Exception e) {
						// A failure on one file closes the handle and the loop goes on; index
						// still counts that file.
						if (database != null && database.isOpen())
							database.close();
					}

					index += 1;

					msg = scanHandler.obtainMessage();
					msg.what = LOCAL_SCAN;
					msg.arg1 = index;
					// The handler reads appName from the file just checked.
					msg.obj = sfi;

					// 这个是用于显示进度的
					scanHandler.sendMessage(msg);
				}

				// Sent even when nothing matched, so DontEvil opens, possibly with an empty list,
				// unless an empty local database ended the loop above.
				msg = scanHandler.obtainMessage();
				msg.what = NATIVE_SCAN_FINISH;
				msg.obj = nativevirusinfor;

				scanHandler.sendMessage(msg);

				// 开启一个线程用来显示进度条
				synchronized (this) {
					// Runs only after the finish message has been queued.
					show_progressbar.start();
					Log.i("syso", "同时显示短暂扫描线程");
				}
			}
		});

		mScanThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cancelScanDialog != null) {
			cancelScanDialog.dismiss();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back ends the whole process, worker threads included, instead of finishing this
		// activity; returning true stops further dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void shorttimescan() {

		// Fixed text shown until the first LOCAL_SCAN message replaces it.
		scanFileView.setText("xcolud.apk");
		scanSummaryView.setText("正在扫描： " + 1);

		shortthread = new Thread(new Runnable() {
			public void run() {
				while (flag) {
					// Progress runs from 1 to 99, which is 98 steps × 450 ms = 44.1 s per cycle,
					// then starts over. The inner flag check lets a cycle stop midway.
					for (int i = 1; i < 100 && flag; i++) {
						try {
							scanProgressBar.setProgress(i);
							Thread.sleep(450L);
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
	 * 从本地数据库中提取出病毒信息
	 * */
	private List<ScanFileInfo> getvirusinfor(String dexinforstring) {

		// Reads every row and compares in Java. Each matching row adds sfi once, so a hash stored
		// in two rows lists the same file twice.
		String sql = "select id,vn,hash,vi from vs";

		Cursor cur = database.rawQuery(sql, null);

		if (cur != null && cur.moveToFirst()) {
			do {
				String virus_hash = cur.getString(cur.getColumnIndex("hash"));
				int virus_id = cur.getInt(cur.getColumnIndex("id"));

				// Calling equals on dexinforstring means a null hash column never matches.
				if (dexinforstring.equals(virus_hash)) {

					Log.i("info", "********************************");
					Log.i("info", "database id is "+virus_id);
					Log.i("info", "database hash is "+virus_hash);

					Log.i("info", "查找病毒包名" + sfi.packName);
					Log.i("info", "查找病毒文件名" + sfi.appName);
					Log.i("info", "查找病毒文件路径" + sfi.path);
					// Fixed names are used only when appName is null, so the results list always
					// shows a name.
					if (sfi.appName == null) {
						sfi.packName = "无名包";
						sfi.appName = "无名APK";
					}

					nativevirusinfor.add(sfi);

				}
			} while (cur.moveToNext());// 直到游标指到结尾就退出
			cur.close();
			// Returns the unchanged field, which the caller only tests for null; a non-empty table
			// therefore never looks empty.
			return scanvirusinfor;

		} else {
			if (cur != null)
				cur.close();
			// Reached when the query returned no rows.
			return null;

		}
	}
}
