/*
 * Sends the signatures of scanned files to a server as one HTTP POST and marks each file whose
 * reply line the server flags. open configures a connection, send writes the signatures, and recv
 * reads the reply and maps each line back to a file. These three must run in that order, because
 * they share the connection held in mHttpConn. doAll chains them with retries, and CheckNetwork is
 * a separate static check that offers the wireless settings when no network is active.
 */
package com.landara;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 网络通讯模块主类，主要负责发送特征值和接收返回的扫描结果
 * */
public class CloudSocket {
	//set connetct time out and read time out of server
	private int SOCKET_CONNECT_TIMETOUT=6*1000;
	private int SOCKET_READ_TIMEOUT=8*1000;
	//ms
	private int mRetryTimes=3;
	//retry time
	private String mServer;//server url
	/**
	 * open replaces this connection each time it runs, and send and recv both use the current one.
	 */
	private HttpURLConnection mHttpConn;
	
	public SetHash sethash;
	String setstr;
	/**
	 * 构造函数。用缺省值初始化设置，6秒连接超时，8秒读取超时，重试3次
	 * @param server 服务器URL
	 * */
	public CloudSocket(String server){
		mServer=server;
	}
	
	/**
	 * 构造函数。
	 * @param server 服务器URL
	 * @param ct 设置连接超时超时，单位ms
	 * @param rt 设置读取超时，单位ms
	 * @param times 设置失败时重试次数
	 * */
	public CloudSocket(String server,int ct,int rt,int times)
	{
		mServer=server;
		SOCKET_CONNECT_TIMETOUT=ct;
		SOCKET_READ_TIMEOUT=rt;
		mRetryTimes=times;
	}
	
	/**
	 * 建立与服务器的联结
	 * @throws IOException 网络建立联结失败会抛出此异常
	 * */
	public void open() throws IOException{
		try {
			URL url = new URL(mServer);
			// openConnection does not contact the server yet; the timeouts take effect when send
			// calls getOutputStream.
			mHttpConn=(HttpURLConnection) url.openConnection();
			mHttpConn.setDoOutput(true);
			mHttpConn.setConnectTimeout(SOCKET_CONNECT_TIMETOUT);
			mHttpConn.setReadTimeout(SOCKET_READ_TIMEOUT);
			mHttpConn.setRequestMethod("POST");
			mHttpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			mHttpConn.setRequestProperty("Connection", "Keep-Alive");
			mHttpConn.setRequestProperty("User-Agent", "LandaraCS mobile 0.99");
			mHttpConn.setRequestProperty("Cache-Control", "no-cache");
		} catch (Exception e) {
			// Any failure, such as a malformed URL, is wrapped as an IOException with the original
			// cause, so callers handle only IOException.
			IOException ioe = new IOException("Couldn't open " + mServer);
			Log.i("syso", "服务器连接异常");
			ioe.initCause(e);
			throw ioe;
		}
	}
	/**
	 * 使用HttpURLConnection 向服务器提交特征码
	 * @param data 特征码列表
	 * @throws IOException 提交失败会抛出此异常
	 * */
	public void send(List<ScanFileInfo> data) throws IOException{
		 
		// The body is "c=" followed by every signature concatenated without separators, in list
		// order, skipping files whose signature is null; two files with {"a","b"} and {"c"} give
		// "c=abc".
		StringBuffer sendData=new StringBuffer("c=");
		
		for(ScanFileInfo sfi :data){
			//若签名为空则不发送
			if(sfi.signature==null)continue;
			else  Log.i("syso", "发送数据给云端服务器1");
			for(String signatureString :sfi.signature)
				sendData.append(signatureString);
		}
		OutputStream out = new BufferedOutputStream(mHttpConn.getOutputStream(), 8092);
		out.write(sendData.toString().getBytes());
		
		out.flush();
		// Closing the stream completes the request body, and recv then reads the reply on the same
		// connection.
		out.close();
	}
	/**
	 * 接收服务器返回的数据
	 * @param data 特征码列表
	 * @throws IOException 提交失败会抛出此异常
	 * @return 返回服务器接收到的数据
	 * */
	public String recv( List<ScanFileInfo> data) throws IOException
	{
		StringBuffer sb=new StringBuffer();
		int n=0;
		
		int index = 0;
		// Any status other than 200 leaves data untouched and returns an empty string.
		if(mHttpConn.getResponseCode()==200){
			InputStream is = mHttpConn.getInputStream();
			BufferedReader reader=new BufferedReader(new InputStreamReader(is),8092);
			String line=null;
			while((line=reader.readLine())!=null){
				//获取扫描文件的名字并放入列表中
				Log.i("syso", "云端扫描返回数据"+line);
				// A line starting with '2' marks the current file as evil and keeps the text from
				// the fifth character on as its description.
				if(line.charAt(0)=='2'){
					//表示为病毒
					ScanFileInfo sfi = data.get(index);
					sfi.isEvil = true;
					Log.i("syso","云端扫描病毒文件" + sfi.appName);
					sfi.scanResult = line;
					sfi.virusDiscription = line.substring(4);
				}
				n++;
				if(n==data.get(index).signature.length){
					index++;
					n = 0;
				}
				sb.append(line);
			}
			reader.close();
		}

		// The lines are joined without newlines, and doAll ignores this value because the results
		// are stored in the list items.
		return sb.toString();
	}
	
	/**
	 * 一次性调用 open,send,rec函数，具备失败重试功能，当传输错误时，尝试再打开，发送，接收，直到超过最大重试次数
	 * @param data 特征码
	 * */
	public void doAll(List<ScanFileInfo> data){
		boolean retry=true;
		
		
		// The decrement happens before the test, so with the default of 3 the loop runs at most
		// three times, with counts of 2, 1 and 0.
		while(retry&&(--mRetryTimes)>=0){
			boolean errorFlag=false;
			retry=false;
			try{
				open();
			}catch(IOException e){
				errorFlag=true;
				e.printStackTrace();
				if(mRetryTimes!=0)retry=true;
			}
			// send runs only after open succeeds, and recv only after both succeed.
			if(!errorFlag){
				retry=false;
			try{
				send(data);
			}catch(IOException e){
				errorFlag=true;
				e.printStackTrace();
				if(mRetryTimes!=0)retry=true;
			}
			}
			
			if(!errorFlag){
				retry=false;
			try{
				recv(data);
			}catch(IOException e){
				e.printStackTrace();
				if(mRetryTimes!=0)retry=true;
			}
			}
		}
	}
	
	 public static boolean CheckNetwork(final Context context) {   
		boolean flag = false;   
		ConnectivityManager cwjManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
		// A null active network leaves flag false, which means no network.
		if (cwjManager.getActiveNetworkInfo() != null)    
		flag = cwjManager.getActiveNetworkInfo().isAvailable();   
		// The dialog is shown without waiting, so the method returns false before the user picks a
		// button.
		if(!flag){   
		AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("没有可用的网络").setMessage("请开启GPRS或WIFI网络连接");   
		b.setPositiveButton("确定", new DialogInterface.OnClickListener(){   
		@Override  
		public void onClick(DialogInterface dialog, int which){    
		Intent mIntent = new Intent("/");   
		ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");   
		mIntent.setComponent(comp);   
		mIntent.setAction("<span class=\"hilite\">android</span>.intent.action.VIEW");   
		context.startActivity(mIntent);   
		      }   
		}).setNeutralButton("取消",new DialogInterface.OnClickListener(){   
		       @Override  
		public void onClick(DialogInterface dialog, int which) {   
		        dialog.cancel();      
		        }   
		}).show();   
		         }   
		return flag;
		}  
}
