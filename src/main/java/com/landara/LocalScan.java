/*
 * Builds the list of files to scan. Every scan first collects each installed package. A complete
 * scan then walks external storage recursively and adds every file whose name ends in ".apk". The
 * list is kept in mFileInfos and read through getFile and getCount, so scanningSDCard must run
 * before them.
 */
package com.landara;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalScan {
	private Context mContext;
	public CloudScan cloudscan; 
	ScanFileInfo fileInfo; 
	File path;
	//定义包管理器
	private PackageManager pm;
	/**
	 * 构造函数
	 * @param ctx 上下文环境
	 * @param scantype 扫面模式
	 * 
	 * */
	public LocalScan(Context ctx,int scantype) {
		// The scantype argument is not stored; the mode comes from the argument passed to
		// scanningSDCard.
		mContext = ctx;
	}
	public static final int QUICK_SCAN = 0;// 快速扫面
	public static final int COMPLETE_SCAN = 1;// 全盘扫描
	public static final int SHORT_SCAN = 2;// 自定义扫描
	public static Handler gettvinfo;
	/***********************************************************************************************/
	public void scanningSDCard(int scantype){	
		// Any other value, including SHORT_SCAN, matches no case and leaves the previous list in
		// place, or none at all.
		switch(scantype){
		case QUICK_SCAN:
			//快速扫描
			quickScan();
			break;
		case COMPLETE_SCAN:
			//全盘扫描
			//扫描包管理器
			pm = mContext.getPackageManager();
			// quickScan must come first because it creates the new list that completeScan appends
			// to.
			quickScan();			
			// If external storage is not mounted, only installed packages are listed.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				//判断外部存储装置是否存在
				File sdDirectory = Environment.getExternalStorageDirectory();
				//最外层目录开始遍历所有文件目录
				try {
					completeScan(new File(sdDirectory.getAbsolutePath()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}	
			break;}
	}
	
	private List<ScanFileInfo> mFileInfos;

	/**
	 * 获取本地所有文件信息
	 * @return 文件列表
	 * */
	public List<ScanFileInfo> getFile(){
		return mFileInfos;
	}
	
	/**
	 * 获取文件总数目
	 * @return 数目
	 * */
	public int getCount(){
		// Fails unless a scan has already created the list.
		return mFileInfos.size();
	}

	/**
	 * 快速扫描
	 */
	private void quickScan() {
		PackageManager pkgMan = mContext.getPackageManager();
		List<PackageInfo> pkgList = pkgMan.getInstalledPackages(0);
		// Each call starts a new list, so results from any earlier scan are dropped.
		mFileInfos = new ArrayList<ScanFileInfo>( pkgList.size() );
		
		for (PackageInfo pi : pkgList) {
			ScanFileInfo fileInfo = new ScanFileInfo();
			fileInfo.installed = true;
			fileInfo.path = pi.applicationInfo.sourceDir;

			//最好使用拼音
			fileInfo.appName = pi.applicationInfo.loadLabel(pkgMan).toString();
			fileInfo.packName = pi.packageName;
			Log.i("syso","测试代码文件路径   ：  "+fileInfo.path);			
			Log.i("syso","测试代码文件名  ：  "+fileInfo.appName);			
			Log.i("syso","测试代码文件名  ：  "+fileInfo.packName);			
			mFileInfos.add(fileInfo);
			}
	}

	/**
	 * 全盘扫描
	 * 
	 * 
	 * @throws IOException
	 */
	private void completeScan(File path) throws IOException {
		// listFiles returns null for unreadable directories, which are skipped.
		if (path.listFiles() != null) {
			for (File f : path.listFiles()) {
				System.out.println("path   is "+path);
				if (f.isDirectory()) {
					completeScan(f.getAbsoluteFile());
					System.out.println("f.getavsolutefile  is "+f.getAbsolutePath());
				} else {
					// The suffix test is case-sensitive, so "game.APK" is not listed.
					if (f.getName().endsWith(".apk")){
						String packageName = null;
						String appName = null;
						// pm was set in scanningSDCard before this walk began.
						PackageInfo info =pm.getPackageArchiveInfo(f.getCanonicalPath(),PackageManager.GET_ACTIVITIES);
						// An archive that cannot be parsed is still added, with a null package
						// name and app name.
						if(info!=null) {
							ApplicationInfo appInfo = info.applicationInfo;
							 appName = f.getName();
							 packageName = appInfo.packageName;// 得到包名
						}
						
						fileInfo = new ScanFileInfo();
						fileInfo.installed = false;
						fileInfo.packName = packageName;
						fileInfo.path = f.getCanonicalPath();
						fileInfo.appName = appName;
						Log.i("syso","手机扫描文件名"+appName);
						mFileInfos.add(fileInfo);					     
					}
				}
			}
		}
	}

}
