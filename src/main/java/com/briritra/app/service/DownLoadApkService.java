/*
 * Downloads an APK from the URL in the start intent and then installs it. onCreate sets up the
 * application state before any start command. onStartCommand launches an AsyncTask that saves the
 * file under the application root path in the background. On the main thread, the task then
 * installs the file or broadcasts a failure message, and stops the service.
 */
package com.briritra.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.logic.FileUtil;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.QuanboMessageData;

public class DownLoadApkService extends Service {
	private String url;
	private BriritraApplication appState;
	private QuanboMessageData qmd;
	private String fileName;
	private PengyouHttpOperate pho;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
    	Log.d("test11", "update");
    	if(intent == null){//被系统杀掉后重启时没有intent，也就没有下载地址
    		stopSelf();
    		return START_NOT_STICKY;
    	}
    	// The file name is fixed, and the install step below builds the same path from it.
    	fileName = "briritra_test.apk";
    	url = intent.getExtras().getString("url");
        new DownloadApkTask().execute((Void[]) null);
        Log.d("service", "in start command url = " + url);
        this.showToast("正在下载，请稍后");
        return super.onStartCommand(intent, flags, startId);  
    }
  	 
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("test11", "create");
		this.appState = (BriritraApplication) this.getApplicationContext();
		this.pho = new PengyouHttpOperate(appState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("service", "destory");
	}
	
	private void showToast(String content){
		// The message travels in the "content" extra of an intent with this action.
		Intent reciverIntent = new Intent("briritra.service.toast.show.reciver");
		Bundle bundle = new Bundle();
		bundle.putString("content", content);
		reciverIntent.putExtras(bundle);
		this.sendBroadcast(reciverIntent);
	}
	
	
	class DownloadApkTask extends AsyncTask<Void , Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays null if the download throws, and onPostExecute treats null as failure.
			Boolean rs = null;
			try {
				FileUtil fileUtil=new FileUtil();
				rs = fileUtil.downLoadFile(url,BriritraApplication.getROOTPATH(),fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The install path is the root path string with the file name appended directly.
			if(result != null && result){
				Log.d("service",BriritraApplication.getROOTPATH()+DownLoadApkService.this.fileName);
				appState.installApk(BriritraApplication.getROOTPATH()+DownLoadApkService.this.fileName);
			}else{
				DownLoadApkService.this.showToast("更新失败，请重新尝试");
			}
			// Runs on both success and failure, so the service ends after each download.
			stopSelf();
		}
	}
}
