package com.briritra.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.briritra.app.BriritraApplication;
import com.briritra.app.activity.BaseActivity;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.pojo.GroupUpdateData;
import com.briritra.app.pojo.QuanboUpdateData;

public class ServiceToastShowReceiver extends BroadcastReceiver {

	private Context context;
	private BriritraApplication appState;
	private static final String mACTION="briritra.service.toast.show.reciver";
	private DataBaseAdapter mdba;
	private QuanboUpdateData qud;
	private GroupUpdateData gud;
	public ServiceToastShowReceiver(Context context,BriritraApplication appState,DataBaseAdapter mdba) {
		this.context=context;
		this.appState=appState;
		this.mdba=mdba;
		Log.d("service", "in service toast create");
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		context = this.context;
		if(intent.getAction().equals(mACTION)){
			Bundle bundle = intent.getExtras();
			Log.d("service", "in service toast");
			String content = bundle.getString("content");
			((BaseActivity)context).showToast(content);
		}
	}


	
}
