package com.briritra.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.pojo.GroupUpdateData;
import com.briritra.app.pojo.QuanboUpdateData;

public class UpdateGroupUiReciver extends BroadcastReceiver {

	private Context context;
	private BriritraApplication appState;
	private static final String mACTION="briritra.update.group.ui.reciver";
	private DataBaseAdapter mdba;
	private QuanboUpdateData qud;
	private GroupUpdateData gud;
	public UpdateGroupUiReciver(Context context,BriritraApplication appState,DataBaseAdapter mdba) {
		this.context=context;
		this.appState=appState;
		this.mdba=mdba;
		Log.d("recive group", "create");
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		context = this.context;
		if(intent.getAction().equals(mACTION)){
			Log.d("recive group","recive");
			Integer userId= Integer.valueOf(appState.getSharedate("userID"));
			if(userId==null){
				return;
			}
			Integer groupC = appState.getCacheCountByKey(mdba, userId, "group_C");
			Integer UnreadC = appState.getCacheCountByKey(mdba, userId, "unread_C");
			Integer UnreadY = appState.getCacheCountByKey(mdba, userId, "unread_Y");
			Integer groupY = appState.getCacheCountByKey(mdba, userId, "group_Y");
			//判断unread 是否显示
			if(groupC!=null&&groupC>0&&UnreadC!=null&&UnreadC>0){
				((QuanMainActivity)context).showGroupUnread(0,true,UnreadC);
				Log.d("recive group", "in C if");
			}else{

				((QuanMainActivity)context).showGroupUnread(0,false,UnreadC);
				Log.d("recive group", "in C else");
			}
			if(groupY!=null&&groupY>0&&UnreadY!=null&&UnreadY>0){
				((QuanMainActivity)context).showGroupUnread(2, true,UnreadY);
				Log.d("recive group", "in Y if");
			}else{
				((QuanMainActivity)context).showGroupUnread(2, false,UnreadY);
				Log.d("recive group", "in Y else");
			}
			
		}

	}


	
}
