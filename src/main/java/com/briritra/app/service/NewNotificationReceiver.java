package com.briritra.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.activity.BaseActivity;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.pojo.GroupUpdateData;
import com.briritra.app.pojo.QuanboUpdateData;

/**
 * 圈博信息更新接收器
 * 1.显示unread数
 *
 */
public class NewNotificationReceiver extends BroadcastReceiver {

	private Context context;
	private BriritraApplication appState;
	private static final String mACTION="briritra.new.notification.reciver";
	private DataBaseAdapter mdba;
	private QuanboUpdateData qud;
	private GroupUpdateData gud;
	public NewNotificationReceiver(Context context,BriritraApplication appState,DataBaseAdapter mdba) {
		this.context=context;
		this.appState=appState;
		this.mdba=mdba;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		context = this.context;
		if(intent.getAction().equals(mACTION)){
			Log.d("recive","recive");
			Integer userId= Integer.valueOf(appState.getSharedate("userID"));
			Integer countGroup = appState.getCacheCountByKey(mdba,userId, "group");
			Integer groupUnread = appState.getCacheCountByKey(mdba,userId, "groupUnread");
			Integer message = appState.getCacheCountByKey(mdba,userId, "message");
			Integer quanboUnread = appState.getCacheCountByKey(mdba,userId, "quanboUnread");
			//判断unread 是否显示
			if(countGroup!=null&&countGroup>0&&groupUnread != null && groupUnread > 0){
				((BaseActivity)context).showUnread(2, true, groupUnread);
			}else{
				((BaseActivity)context).showUnread(2, false, groupUnread);
			}
			
			if(message!=null&&message>0&&quanboUnread != null && quanboUnread > 0){
				((BaseActivity)context).showUnread(0, true, quanboUnread);
				Log.d("unread", "in if in reciver");
			}else{
				((BaseActivity)context).showUnread(0, false, quanboUnread);
				Log.d("unread", "in else in reciver");
			}
		}

	}


	
}
