/*
 * Uploads a user's edited profile, passed as a serialized UserInfo extra, on a background
 * AsyncTask. On success it fetches the profile back and stores it locally as the userInfo record.
 * When a picture was sent, it also downloads the new avatar into the image folder. A rejected
 * request or any exception is reported through an error broadcast.
 */
package com.briritra.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.FileUtil;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.UserInfo;

import org.json.JSONObject;

public class SendInformationService extends Service  {
	private PengyouHttpOperate pho;
	private BriritraApplication appState;
	private static final String INFORMATION_SAVE="com.briritra.action.imformationEdit";
	/**
	 * Action of the error broadcast; its error extra holds the server message or a network failure
	 * text.
	 */
	private static final String ERROR_MSG="com.briritra.broadcast.information";
	/**
	 * Latest request's data; each start replaces it, so each task copies it when created.
	 */
	private UserInfo userInfo;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appState=(BriritraApplication)this.getApplication();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("service", "destory");
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pho = new PengyouHttpOperate(appState);
		Log.d("service", "in start command");
		if(intent!=null){
			 userInfo= (UserInfo)intent.getSerializableExtra("userInformation");
		}
		// With a null intent the previous userInfo stays and is sent again; an intent without the
		// extra sets it to null, and nothing is sent.
		if(userInfo!=null){
			new SendUserInfoTask().execute((Void[]) null);
		}else{
			Log.d("service", "qmd = null");
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 保存图片
	 */
	public void saveFile(String filename) throws Exception{
		// The local file name is the avatar name plus .jpg; the download happens only when the
		// image folder exists and the file is not already there.
		String filepath=appState.getIMAGE_PATH()+filename+".jpg";
		String urlpath=BriritraApplication.getIMAGESERVICEURL()+filename;
		FileUtil futil=new FileUtil();
		if(futil.pathIsExists(appState.getIMAGE_PATH())){
			if(!futil.fileIsExists(filepath)){
				futil.saveFileFromHttp(urlpath, filepath);
			}
		}
	}
	
	
	private class SendUserInfoTask extends AsyncTask<Void,Void,Boolean>{
		// this request's own edits, taken when it is made: a next request changes the service's field
		private UserInfo userInfo = SendInformationService.this.userInfo;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String rs=pho.sendUserInformation(userInfo.getId(), userInfo.getNickname(), userInfo.getSignature(), 
						userInfo.getGender(), userInfo.getBirthday(), userInfo.getOccupation(), userInfo.getImagePath(), userInfo.getAddress());
				JSONObject json = new JSONObject(rs);
				System.out.println("saveState========="+json);
				// On success the server's copy of the profile, not the sent one, is what gets
				// cached.
				if(json.getBoolean("status")){
					String userId =appState.getSharedate("userID");
					JSONObject js= pho.getUserInformation(userId, null);
					JSONObject jsonObj = js.getJSONObject("userinfo");
					System.out.println("romate===="+jsonObj);
					DataBaseAdapter dba=new DataBaseAdapter(getApplicationContext());
					dba.open();
					dba.insertOrUpdateUserInfo(userId, "userInfo", jsonObj.toString(), null);
					dba.close();
					// The avatar is fetched only when a picture was part of the edit.
					if(userInfo.getImagePath()!=null){
						SendInformationService.this.saveFile(jsonObj.getString("avatar"));
					}
				} else{
					Intent intent=new Intent();
					intent.putExtra("error", json.getString("message"));
					intent.setAction(ERROR_MSG);
					sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("error====>"+e.toString());
				Intent intent=new Intent();
				intent.putExtra("error", "网络连接失败，请检查网络后重新尝试。");
				intent.setAction(ERROR_MSG);
				sendBroadcast(intent);
			}
			System.out.println("Service 执行完了");
			// The result is always null; failures are reported only through the broadcast, and
			// success sends none.
			return null;
		}
		
	}
	
	

}
