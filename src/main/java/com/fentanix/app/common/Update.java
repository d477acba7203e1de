/*
 * Downloads an APK update in the background while a non-cancelable dialog shows progress, then
 * hands the finished file to the package installer. download checks MyApp's downloads directory
 * and starts an AsyncTask. On the UI thread, onPreExecute builds the dialog. The worker streams
 * the response into a .tmp file and renames it to .apk at end of stream, while onProgressUpdate
 * turns byte counts into KB and a percentage. onPostExecute dismisses the dialog and either toasts
 * a failure or calls install. The cancel button and the worker loop share the isCancel flag, which
 * the loop checks before each read.
 */
package com.fentanix.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentanix.app.MyApp;
import com.fentanix.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Update {
	Context context;
	private MyApp myApp;

	public Update(Context context,MyApp myApp){
		this.context = context;
		this.myApp = myApp;
	}
	
	public void download(String url,String version) {
		final String path = myApp.getPath("downloads");
		// Without a downloads directory, a toast asks for an SD card and no task is started.
		if(path == null){
			Toast.makeText(context, "请确认已插入SD卡", Toast.LENGTH_LONG).show();
			return;
		}
		new AsyncTask<String, Integer, Void>() {
			private AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			private ProgressBar updateProgressBar;
			private TextView updateText;
			// isCancel is set on the UI thread by the dialog button and polled by the worker,
			// while isFailed is set only by the worker when an exception occurs.
			private Boolean isCancel = false;
			private Boolean isFailed = false;
			private AlertDialog progressDialog;
			private String tmpFile;
			private String apkFile;
			
			@Override
			protected Void doInBackground(String... params) {
				//APK下载地址
				String url = params[0];
				String version = params[1];
				// Both names embed the version, so version "2.1" downloads into
				// fentanix.app-2.1.tmp and is renamed to fentanix.app-2.1.apk.
				tmpFile = path + "/fentanix.app-"+version+".tmp";
				apkFile = path + "/fentanix.app-"+version+".apk";
				FileOutputStream fos = null;
				InputStream is = null;
				HttpURLConnection conn = null;
				
				try {
					File tmpFileHandle = new File(tmpFile);
					File apkFileHandel = new File(apkFile);
					//下载文件
		            fos = new FileOutputStream(tmpFileHandle);
		            URL newUrl = new URL(url);
		            conn = (HttpURLConnection) newUrl.openConnection();
		            conn.connect();
					//获取文件大小
		            int length = conn.getContentLength();
					//获取文件流
		            is = conn.getInputStream();
		            //设置下载所需变量等
		            int count = 0;
		            byte buf[] = new byte[1024];
		            //循环读取并发布进度，直到读完或取消
		            while (true) {
		                // Cancel is checked once per 1024-byte read, so the loop stops within one
		                // buffer; the .tmp file is then left as is and never renamed.
		                if(isCancel != true){
			            	int numRead = is.read(buf);
			                // read returns -1 at end of stream, which takes the else branch that
			                // renames the file and ends the loop.
			                if(numRead > 0){
				                fos.write(buf, 0, numRead);
				                count += numRead;
				                publishProgress(count,length);
			                }else{
			                	//下载完成后将临时文件改名为APK
			                	if(tmpFileHandle.renameTo(apkFileHandel)){
			                		
			                	}
			                	break;
			                }
		                }else{
		                	break;
		                }
		            }
				} catch(Exception e) {
					e.printStackTrace();
					// Any exception marks the download failed, so onPostExecute shows the error
					// toast instead of installing.
					isFailed = true;
				} finally {
					try {
						if(fos != null) fos.close();
						if(is != null) is.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
					if(conn != null) conn.disconnect();
				}
				
				return null;
				
			}

			//更新下载进度
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Bytes become KB before the ratio is taken, e.g. 524288 of 1048576 bytes gives
				// 512 and 1024, a 50 percent bar and the text "512KB/1024KB".
				int size = values[0]/1024;
				int length = values[1]/1024;
				int percent = (int) (((float)size/(float)length)*100);
				updateProgressBar.setProgress(percent);
				updateText.setText(size+"KB/"+length+"KB");
			}
			
			@Override
			protected void onPreExecute() {
				//设置进度对话框属性
				alertDialog.setCancelable(false);
				alertDialog.setTitle("正在下载新版本");
				
				//添加进度条和说明信息
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				View myView = layoutInflater.inflate(R.layout.update_progress, null);
				updateProgressBar = (ProgressBar) myView.findViewById(R.id.update_progress);
				updateText = (TextView) myView.findViewById(R.id.update_text);
				alertDialog.setView(myView);
				
				//添加取消按钮
				alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						isCancel = true;
					}
				});
				
				// The dialog returned by show() is kept so that onPostExecute can dismiss it.
				progressDialog = alertDialog.show();
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				if(isFailed){
					Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_LONG).show();
				}else if(isCancel != true){
					install(apkFile);
				}
			}

		}.execute(url,version);
		
	}

	private void install(String apkFile) {
		File apkFileHandel = new File(apkFile);
		if(apkFileHandel.isFile()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkFileHandel.toString()),"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
}
