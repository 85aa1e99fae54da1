/*
 * Sends a new quanbo post or a comment, passed as a serialized QuanboMessageData extra, on a
 * background AsyncTask. The type field picks which request is made. A rejected request or an
 * exception is shown through a toast broadcast. Each start is stopped by its own start id, once
 * its task finishes or when there is nothing to send.
 */
package com.briritra.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.QuanboMessageData;

import org.json.JSONObject;

public class SendQuanboService extends Service {
	private BriritraApplication appState;
	private QuanboMessageData qmd;
	private PengyouHttpOperate pho;
	/**
	 * Latest start id, copied by each task so that stopSelf gets the id of its own request.
	 */
	private int startId;

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pho = new PengyouHttpOperate(appState);
		this.startId = startId;
		Log.d("service", "in start command");
		if(intent!=null){
			qmd = (QuanboMessageData)intent.getSerializableExtra("quanboMessageData");
		}
		// With a null intent the previous qmd stays and is sent again.
		if(qmd!=null){
			new SendQuanboDataTask().execute((Void[]) null);
		}else{
			Log.d("service", "qmd = null");
			// stopSelf with an id stops the service only if this is the latest start, so requests
			// still running keep it alive.
			stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appState=(BriritraApplication)getApplicationContext();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("service", "destory");
	}

	/**
	 * 显示toast
	 */
	private void showToast(String content){
		// The text travels in the content extra of this broadcast for a receiver to display.
		Intent reciverIntent = new Intent("briritra.service.toast.show.reciver");
		Bundle bundle = new Bundle();
		bundle.putString("content", content);
		reciverIntent.putExtras(bundle);
		sendBroadcast(reciverIntent);
	}
	
	class SendQuanboDataTask extends AsyncTask<Void,Void,Boolean>{
		// this request's own message and start id, taken when it is made: a next request changes the service's fields
		private QuanboMessageData qmd = SendQuanboService.this.qmd;
		private int startId = SendQuanboService.this.startId;

		@Override
		protected Boolean doInBackground(Void... params) {
			String rs;
			try {
				// Any type other than "comment" is sent as a new post to the group; a comment goes
				// to the message id instead.
				if(!qmd.getType().equals("comment")){
					rs = pho.sendQuanboMessage(appState.getSharedate("userID"), qmd.getGroupId(), qmd.getTextContent(), qmd.getImagePath());
					Log.d("service", "message"+rs);

				}else{
					rs = pho.sendComment(appState.getSharedate("userID"), qmd.getMessageId().toString(), qmd.getTextContent(), qmd.getImagePath());
					Log.d("service", "comment"+rs);
				}
				JSONObject json = new JSONObject(rs);//没有回复（网络失败）时抛出异常
				if(!json.getBoolean("status")){
					showToast(json.getString("message"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				showToast("网络连接失败，请检查网络后重新尝试。");
			}
			// Reached after both success and failure, so each task always stops its own start.
			stopSelf(startId);
			return null;
		}
	}

}
