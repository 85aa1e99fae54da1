/*
 * Polls the server for update and unread counts on a background thread while the service runs,
 * stores them in the local update cache and tells the UI to refresh. onStart launches one polling
 * thread, guarded by inLoop. On each pass, when a session id is stored, the thread fetches
 * initialization info and hands it to updateCache. updateCache replaces cache rows key by key
 * through the open/close helpers, and may post a system notification when the app is not in the
 * foreground. After each pass two broadcasts go out and the thread sleeps for an interval chosen
 * by isAppOnForeground, until onDestroy clears needLoop.
 */
package com.briritra.app.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.activity.QuanboGroupList;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取初始化信息
 * 1.获取更新的信息
 * 2.获取unread
 *
 */
public class GetNewNotificationService extends Service {
	/**
	 * Database adapter used by the cache helpers; each helper opens it, does one operation and
	 * closes it again.
	 */
	private DataBaseAdapter mdba;
	/**
	 * Reassigned from the stored userID before each group of cache writes in updateCache.
	 */
	private Integer userId;
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	/**
	 * Read by the polling thread and cleared by onDestroy on the main thread; volatile so the
	 * thread sees the change.
	 */
	private volatile Boolean needLoop = true;
	/**
	 * Set before the thread starts, so a repeated onStart does not launch a second polling thread;
	 * onDestroy resets it.
	 */
	private volatile Boolean inLoop = false;
	private ActivityManager activityManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Started, not bound: returning null refuses binding.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		appState=(BriritraApplication)getApplicationContext();
		mdba=new DataBaseAdapter(this);
		// Kept for isAppOnForeground, which each pass uses to choose the sleep interval and
		// whether to notify.
		activityManager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);
		Log.d("session", "service oncreate");
		
	}
	

	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	    
		// poll the server in the background
		Log.d("service", "in loop");
		// onStart runs on every startService call, so this check keeps one polling thread per
		// service instance.
		if(!inLoop){
			inLoop=true;
			pho = new PengyouHttpOperate(appState);
			new Thread(new Runnable() {
				public void run() {
					while (needLoop) {
						try {
							inLoop=true;
							Log.d("service", "loop = "+String.valueOf(inLoop));
							Log.v("session", "in loop"+pho.getAPIDOMAIN());
							// With no session id stored the fetch is skipped, but the broadcasts
							// and the sleep still happen.
							if (!appState.getSharedate("sessionId", "").equals("")) {
								
									// get initialization info
									JSONObject js = pho.getInitializationInfo(appState.getSharedate("userID"));
									updateCache(js);
								
							}
						} catch (JSONException e1) {
							// JSON errors and any other failure are printed and swallowed, so one
							// bad response does not end the polling.
							e1.printStackTrace();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						//发送广播更细UI
						Intent intent = new Intent("briritra.update.group.ui.reciver");
						sendBroadcast(intent);
						//通知更新unread
						intent = new Intent("briritra.new.notification.reciver");
						sendBroadcast(intent);
						
						try {
							//in forground
							if(isAppOnForeground()){
								// Foreground passes sleep for the application's sleep time;
								// background passes use the user's notifiSpacing setting.
								TimeUnit.SECONDS.sleep(appState.getSLEEPTIME());
								Log.d("service","in front");
							}
							//in background
							else{
								// The setting is stored as text in whole seconds, default "120",
								// i.e. two minutes between background polls; a parse error is not
								// covered by this try's catch.
								Integer spacingTime = Integer.valueOf(appState.getSharedate("notifiSpacing", "120")) ;
								TimeUnit.SECONDS.sleep(spacingTime);
								Log.d("service","in background");
							}

						} catch (InterruptedException e) {
							// An interrupt only cuts the sleep short; the loop carries on while
							// needLoop is true.
							e.printStackTrace();
						}
					}
				}
			}).start();
		}else{
			Log.d("service", "in loop else");
		}
	}
	
	/**
	 * Expects status, a message object with optional update and unread, and a group object with
	 * update plus C and Y objects that each hold update and unread. Missing group keys throw
	 * JSONException to the caller. Each category with a positive update count gets its cache rows
	 * replaced.
	 */
	private void updateCache(JSONObject js) throws JSONException  {
		// A false status leaves the cache untouched.
		if(js.getBoolean("status")){
			JSONObject messageJson=js.getJSONObject("message");
			Integer update = 0;
			Integer quanyouUpdate = 0;
			Integer quanboUnread = 0;
			// update and unread in message default to 0 when absent, unlike the group fields,
			// which getInt requires.
			if(messageJson.has("update")){
				update = messageJson.getInt("update");
			}
			if(messageJson.has("unread")){
				quanboUnread = messageJson.getInt("unread");
			}
			JSONObject categoryJson=js.getJSONObject("group");
			JSONObject CJson= categoryJson.getJSONObject("C");
			JSONObject YJson= categoryJson.getJSONObject("Y");
			Integer countC = 0;
			Integer countY = 0;
			Integer unreadC = 0;
			Integer unreadY = 0;
			//quanquan
			countY=YJson.getInt("update");
			//member
			countC=CJson.getInt("update");
			//Y unread
			unreadY = YJson.getInt("unread");
			//C unread
			unreadC=CJson.getInt("unread");
			//all
			Integer groupUpdate=categoryJson.getInt("update");
			// The C unread row and its notification are refreshed only when C also reports
			// updates; e.g. update 0 with unread 3 writes nothing.
			if(countC!=null&&countC>0){
				// A non-numeric userID throws here and is caught below, so only this block is
				// skipped.
				userId=Integer.valueOf(appState.getSharedate("userID"));
				try {
					//先删掉原纪录，再插入更新纪录
					this.deleteCache(userId, "group_C");
					this.deleteDataCache(userId, "group_select");
					this.insertCache(userId,"group_C",countC,null);
					
					//先删掉原纪录，再插入更新纪录
					this.deleteCache(userId, "unread_C");
					this.insertCache(userId,"unread_C",unreadC,null);
					//显示quanplus notification view
					if(!isAppOnForeground()){
						if(unreadC!=null&&unreadC>0){
							String isBriritraNotifiOpen = appState.getSharedate("notifiBriritra", "true");
							if(isBriritraNotifiOpen.equals("true")){
								Intent intent=new Intent(this, QuanMainActivity.class);
								notificationMessage("您的圈子中有成员变化", intent);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(countY!=null&&countY>0){
				userId=Integer.valueOf(appState.getSharedate("userID"));
				try {
					//先删掉原纪录，再插入更新纪录
					this.deleteCache(userId, "group_Y");
					this.insertCache(userId,"group_Y",countY,null);
					
					//先删掉原纪录，再插入更新纪录
					this.deleteCache(userId, "unread_Y");
					//更新unread_Y
					this.insertCache(userId,"unread_Y",unreadY,null);
					//显示quanplus notification view
					if(!isAppOnForeground()){
						if(unreadY!=null&&unreadY>0){
							String isBriritraNotifiOpen = appState.getSharedate("notifiBriritra", "true");
							if(isBriritraNotifiOpen.equals("true")){
								Intent intent = new Intent(this, QuanMainActivity.class);
								notificationMessage("您被邀请加入圈子", intent);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// groupUnread sums both categories, e.g. unreadC 2 and unreadY 3 store 5, even when
			// one of them had no update and was not cached above.
			if(groupUpdate != null && groupUpdate > 0){
				try{
					userId=Integer.valueOf(appState.getSharedate("userID"));
					//更改group
					this.deleteCache(userId, "group");
					this.insertCache(userId, "group", groupUpdate, null);
					
					//更新uread
					this.deleteCache(userId, "groupUnread");
					this.insertCache(userId, "groupUnread", unreadC+unreadY, null);
					
					Log.d("groupunread", "service="+(unreadC+unreadY));
				}catch(Exception e) {  
					e.printStackTrace();
				}
			}
										
			if(update!=null&&update>0){
				try {
					userId=Integer.valueOf(appState.getSharedate("userID"));
					//先删掉原纪录，再插入更新纪录
					this.deleteCache(userId, "message");
					this.insertCache(userId,"message",update,null);
					
					//先删掉原纪录，再插入更新纪录
					this.deleteCache(userId, "quanboUnread");
					this.insertCache(userId,"quanboUnread",quanboUnread,null);
					
					//通知更新圈博列表
					Intent reciver = new Intent("briritra.update.quanbogroup.reciver");
					sendBroadcast(reciver);
					if(!isAppOnForeground()){
						if(quanboUnread>0){
							String notifiQuanbo = appState.getSharedate("notifiQuanbo","true");
							if(notifiQuanbo.equals("true")){
								Intent intent = new Intent(this, QuanboGroupList.class);
								notificationMessage("您有新的圈博", intent);
							}
						}
					}


				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(quanyouUpdate!=null&&quanyouUpdate>0){
				try {
					Log.d("quanyou",""+quanyouUpdate+"quanyouUPdate");
					userId=Integer.valueOf(appState.getSharedate("userID"));
					this.deleteCache(userId, "quanyou");
					this.insertCache(userId,"quanyou",quanyouUpdate,null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			
		}

		
	}
	//缓存中添加信息
		private void insertCache(Integer userId,String key,Integer count,String value){
			// Each helper opens and closes the adapter around a single call, so no connection is
			// held between cache operations.
			mdba.open();
			mdba.insertUpdateCache(userId,key,count,value);
			mdba.close();
		}
		//缓存中删除更新纪录
		private void deleteCache(Integer userId,String key){
			mdba.open();
			mdba.deleteUpdateCacheByKey(userId,key);
			mdba.close();
		}
		//缓存中删除数据纪录
		private void deleteDataCache(Integer userId,String key){
			mdba.open();
			mdba.deleteDataCacheByKey(userId,key);
			mdba.close();
		}
	
	
	/** 
	 * 程序是否在前台运行 
	 */  
	private boolean isAppOnForeground() {  
	    // Returns a list of application processes that are running on the device  

	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
	    // A null process list is treated as background.
	    if (appProcesses == null)  
	        return false;  

	    // Compared with the process name, which must equal this package exactly and have
	    // foreground importance.
	    final String packageName = "com.briritra.app";  
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
	        // The name of the process that this object is associated with.  
	        if (appProcess.processName.equals(packageName)  
	                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
	            return true;  
	        }  
	    }  
	    return false;  
	} 
	/**
	 * Posts an auto-cancel notification that opens the given activity; every call uses
	 * notification id 0, so a new one replaces the previous one.
	 */
	public void notificationMessage(String content,Intent intent){
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = content;
		// Sound is added only when the voice setting is "true", its default.
		if(appState.getSharedate("voice", "true").equals("true")){
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,0);
		notification.setLatestEventInfo(this, "圈加", content, contentIntent);
		notificationManager.notify(0, notification);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loop stops at its next check, after the current fetch and sleep finish; the thread
		// is not interrupted.
		needLoop = false;
		inLoop = false;
		Log.d("session", "service destory");
	}
}
