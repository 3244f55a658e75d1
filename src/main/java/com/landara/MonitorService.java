/*
 * Runs a background service that watches app installs and removals, scans each newly installed
 * package, and keeps one status-bar notification saying whether threats were found. The inner
 * receiver handles package broadcasts. On install, it builds a ScanFileInfo, appends it to the
 * shared scan list and calls CheckNetwork. With no network, CheckNetwork compares the app's first
 * dex feature string against the local "vs" table; with a network, the receiver starts a thread
 * that runs the cloud scan instead. Both paths add hits to virusInfos and repost the notification.
 * The receiver must set fileInfo and dbmanager before CheckNetwork reads them.
 */
package com.landara;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.landara.tools.DBManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MonitorService extends Service {
	private static final String TAG = "*LandaraCS**MonitorService**";
	/**
	 * Every notification type is posted under this one id, so each showNotification call replaces
	 * whatever notice is currently showing.
	 */
	private static final int NOTIFICATION_ID = 31337;
	private static final int NOTIFICATION_TYPE_MAIN = 0;
	private static final int NOTIFICATION_TYPE_FIND_VIRUS = 1;    /*发现病毒数*/
	private static final int NOTIFICATION_TYPE_FIND_SAFETY = 2;	/*未发现病毒*/
	/**
	 * showNotification has no case for this type, so passing it posts nothing.
	 */
	private static final int NOTIFICATION_TYPE_FIND_fail = 3;
	/** 云端请求的地址 */
	private static final String AV_URL = "http://m.c.avcloud.example/index.php?m=Q&cv=1.0";
	
	
	private DBManager dbmanager;
	private SQLiteDatabase database;
	/**
	 * Grows with every install seen since the service was created; removals shrink it again.
	 */
	private List<ScanFileInfo> mScanFileInfos = new ArrayList<ScanFileInfo>(5);
	/**
	 * The cloud path checks contains before adding, but the local path adds once for each matching
	 * hash row.
	 */
	private List<ScanFileInfo> virusInfos = new ArrayList<ScanFileInfo>(5);
	/**
	 * Replaced on each broadcast; CheckNetwork and getvirusinfor read whichever package arrived
	 * last.
	 */
	ScanFileInfo fileInfo;
	CloudSocket cs;
	Context context;
	ConnectivityManager connManager;
	private BroadcastReceiver mReceiver;
	private PackageManager pkgMan;
	private Runnable mCloudScan;
	private Thread scanThread;
	private NotificationManager notificationManager;
	CloudScan cloudscan;
	private SetHash setfile;

	public String[] dexinfor;
	public String[] signature;
	
	/**
	 * Runs after local matching and picks the notice from virusInfos alone: any entry means a
	 * virus alert, none means the safety notice.
	 */
	private Runnable mNativeScan = new Runnable(){
		public void run() {
			if(virusInfos.size()>0){
				showNotification(NOTIFICATION_TYPE_FIND_VIRUS, virusInfos);
			}else{
				showNotification(NOTIFICATION_TYPE_FIND_SAFETY, mScanFileInfos);
				Log.i("syso", "开启巡警安全保护功能");
			}
		}
		
	};

	@Override
	public void onCreate() {//onCreate()方法会在服务开始后立即调用。 
		Log.e(TAG, "service created");
		super.onCreate();
		
		
		// Rescans the whole list, not just the newest entry: it fills each entry's signature,
		// passes the list to CloudSocket.doAll, then reads each entry's isEvil flag.
		mCloudScan = new Runnable(){

			public void run() {
				Log.i("syso", "使用云查杀检测病毒1");
				if(mScanFileInfos.size() > 0){
					for(int i = 0; i < mScanFileInfos.size(); i++){
						Log.i("syso", "使用云查杀检测病毒2");
						ScanFileInfo sfi = mScanFileInfos.get(i);
						Log.i("syso", "使用云查杀检测病毒3");
						sfi.signature = cloudscan.getFileInfo(sfi.path);//获取病毒签名
						Log.i("syso", "使用云查杀检测病毒4");
					}
			
						cs = new CloudSocket(AV_URL, 3000, 5000, 5);    //socket获取杀毒结果
						Log.i("syso", "使用云查杀检测病毒5");
						
						Log.i("info", "mScanFileInfos"+mScanFileInfos);
						cs.doAll(mScanFileInfos);
					
					// A clean entry posts the safety notice only while virusInfos is empty, so a
					// safe result never overwrites an active alert. For example, with list [A
					// clean, B evil], A posts the safety notice, then B is added and the virus
					// notice shows a count of 1.
					for(int i = 0; i < mScanFileInfos.size(); i++){
						ScanFileInfo sfi = mScanFileInfos.get(i);
						if(sfi.isEvil){
							Log.i("syso", "fileInfo "+fileInfo.appName);
							if(!virusInfos.contains(sfi))
								virusInfos.add(sfi);
						    showNotification(NOTIFICATION_TYPE_FIND_VIRUS, virusInfos);
						}
						else if(virusInfos.isEmpty()){
							showNotification(NOTIFICATION_TYPE_FIND_SAFETY, mScanFileInfos);
						}
					}
				}
			}
		};
		
		cloudscan = new CloudScan();
		connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);	
		pkgMan = getPackageManager();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
		// Posted at creation so the service shows an ongoing notice before any scan runs.
		showNotification(NOTIFICATION_TYPE_MAIN, mScanFileInfos);

		mReceiver = new LandaraCSReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		// Package broadcasts carry a package: data URI, and without a matching scheme the filter
		// would not receive them.
		filter.addDataScheme("package");
		registerReceiver(mReceiver, filter);
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(TAG, "monitor services start");
		super.onStart(intent, startId);
	}
	
	/**
	 * Returns true when the active network is available. When it returns false, it also runs the
	 * local scan on fileInfo and starts mNativeScan as a side effect.
	 */
	public boolean CheckNetwork(final Context context)// 判断网络是否可用
    {
        boolean flag = false;
        ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cwjManager.getActiveNetworkInfo() != null)
            flag = cwjManager.getActiveNetworkInfo().isAvailable();
        if(flag == false){
        	Log.i("syso", "使用本地库检测病毒"+fileInfo.packName);
        	dbmanager.openDatabase();
        	dbmanager.closeDatabase();
        	// After the DBManager open/close pair, the database file is opened directly at
        	// DB_PATH/malw.db.
        	database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
        			+ "malw.db", null);
        	
        	fileInfo.dexinfor = cloudscan.getFiledex(fileInfo.path);
        	// count stops the loop after the first element; if dexinfor holds three strings, only
        	// the first reaches getvirusinfor.
        	int count = 1;
        	for (String dexinforstring : fileInfo.dexinfor) {
        		/*只比对第一个子串*/
        		if(count!=1)
        			break;
        		Log.i("info", "##################################");
        		Log.i("info", "apk is package "+fileInfo.appName);
        		Log.i("info", "dexinforstring is "+dexinforstring);
        		getvirusinfor(dexinforstring);
   			 
        		count = count + 1;
        		
        	}
        	// The database is closed before the thread starts because mNativeScan reads only the
        	// lists.
        	database.close();
        	scanThread = new Thread(mNativeScan);
			scanThread.start();
        	
        }
        return flag;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "service stop");
		super.onDestroy();
		// Undoes the registration made in onCreate and removes the single shared notification.
		unregisterReceiver(mReceiver);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * In the virus case, the scanFileInfos argument is ignored; the count and the extra both come
	 * from virusInfos.
	 */
	private void showNotification(int type, List<ScanFileInfo> scanFileInfos) {
		switch (type) {
		case NOTIFICATION_TYPE_MAIN:
			Notification mainNotification = new Notification(R.drawable.monitor_service_icon,
					"超级巡警正在保护你的手机安全·······", System.currentTimeMillis());
			mainNotification.flags = Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, LandaraCS.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent_main = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			mainNotification.setLatestEventInfo(this, "超级巡警手机杀毒", "超级巡警正在保护你的手机安全·······",
					contentIntent_main);
			
			notificationManager.notify(NOTIFICATION_ID, mainNotification);
			break;
		case NOTIFICATION_TYPE_FIND_VIRUS:
			Notification notification_virus = new Notification(R.drawable.monitor_service_icon, "超级巡警帮你拦截"
					+ virusInfos.size() + "个病毒", System.currentTimeMillis());
			// FLAG_NO_CLEAR keeps the alert until another notification replaces it under the same
			// id.
			notification_virus.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;
			notification_virus.ledARGB = Color.RED;  
			notification_virus.defaults = Notification.DEFAULT_VIBRATE;  
			
			Intent intent = new Intent(this, DontEvil.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("com.hotav.virus", (Serializable)virusInfos);
			intent.putExtras(bundle);
			// FLAG_UPDATE_CURRENT replaces the extras of any existing matching PendingIntent, so
			// opening the alert shows the current virus list.
			PendingIntent contentIntent_virus = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification_virus.defaults = Notification.DEFAULT_VIBRATE;// 默认振动
			notification_virus.setLatestEventInfo(this, "超级巡警手机杀毒", "超级巡警发现" + virusInfos.size()
					+ "个病毒", contentIntent_virus);

			notificationManager.notify(NOTIFICATION_ID, notification_virus);
			break;
		case NOTIFICATION_TYPE_FIND_SAFETY:
			Notification notification_safety = new Notification(R.drawable.monitor_service_icon,
					"该软件通过巡警安全检测·······", System.currentTimeMillis());
			notification_safety.flags = Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent_safety = new Intent(this, LandaraCS.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent_safety = PendingIntent.getActivity(this, 0,
					notificationIntent_safety, 0);
			notification_safety.setLatestEventInfo(this, "超级巡警手机杀毒", "该软件通过巡警安全检测·······",
					contentIntent_safety);
			
			notificationManager.notify(NOTIFICATION_ID, notification_safety);
			break;

		}
	}
	

	public class LandaraCSReceiver extends BroadcastReceiver {
		private static final String TAG = "*LandaraCS**LandaraCSReceiver**";

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A new ScanFileInfo on each broadcast gives every install its own list entry instead
			// of mutating the previous one.
			dbmanager = new DBManager(context);
			
			fileInfo = new ScanFileInfo();
				// Makes sure the service is running. If it already is, only onStart runs again.
				context.startService(new Intent(context, MonitorService.class));

			String action = intent.getAction();
			if (action.equals("android.intent.action.PACKAGE_ADDED")) {

				String packname = intent.getDataString();
				try {
					// Strips the 8-character "package:" prefix, so "package:com.x" becomes
					// "com.x".
					packname = packname.substring(8);
					
					PackageInfo pkgInfo = pkgMan.getPackageInfo(packname, 0);
					
					fileInfo.installed = true;//判断是否安装
					
					fileInfo.path = pkgInfo.applicationInfo.sourceDir;
					fileInfo.appName = pkgInfo.applicationInfo.loadLabel(pkgMan).toString();
					fileInfo.packName = pkgInfo.packageName;
					
		
					Log.i("syso", "fileInfo"+fileInfo.appName);
					Log.i("syso", "fileInfo"+fileInfo.packName);
					Log.i("syso", "fileInfo"+fileInfo.path);

					/* 添加apk到待扫描的列表中 */
					mScanFileInfos.add(fileInfo);
					
					/* 扫描apk：无网络时用本地库，有网络时用云查杀 */
					boolean netflag = CheckNetwork(MonitorService.this);
					if(netflag){
						Log.i("syso", "使用云查杀检测病毒"+fileInfo.packName);
						Log.i("syso", "使用云查杀检测病毒");
						scanThread = new Thread(mCloudScan);
						scanThread.start();
					
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
				/*卸载的软件移出扫描列表和病毒列表，再根据病毒列表刷新通知*/
				String packname = intent.getDataString().substring(8);
				// Iterating backwards keeps the indexes valid after remove(i). The removed object
				// is then dropped from virusInfos if it is there.
				for(int i = mScanFileInfos.size() - 1; i >= 0; i--){
					if(packname.equals(mScanFileInfos.get(i).packName))
						virusInfos.remove(mScanFileInfos.remove(i));
				}
				// When no viruses remain, the ongoing main notice returns; otherwise the alert is
				// reposted with the reduced count.
				if(virusInfos.size()==0){
					showNotification(NOTIFICATION_TYPE_MAIN, mScanFileInfos);
					Log.i("syso", "开启巡警安全保护功能1");
				}
				else{
					showNotification(NOTIFICATION_TYPE_FIND_VIRUS, virusInfos);
					Log.i("syso", "开启巡警病毒拦截功能2");
				}
			}
		}
	}
	
	

	/**
	 * Walks every row of the vs table and reads only the hash column. Each exact, case-sensitive
	 * match appends the current fileInfo to virusInfos. It returns mScanFileInfos, or null when
	 * the cursor is null, and CheckNetwork ignores the return value.
	 */
	private List<ScanFileInfo> getvirusinfor(String fileHash){
		
		Cursor cur = database.rawQuery("select id,vn,hash,vi from vs", null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
			
					String tmpHash = cur.getString(cur.getColumnIndex("hash"));//特征字符串
					
					
					if(fileHash.equals(tmpHash)){//与病毒库中的特征逐条比对，相等即记为病毒
						
						Log.i("syso", "状态栏检测到病毒信息"+"   "+fileInfo.path);
						virusInfos.add(fileInfo);
					}
				} while (cur.moveToNext());
			}
			cur.close();
			return mScanFileInfos;
		}
		return null;
	}
	
}
