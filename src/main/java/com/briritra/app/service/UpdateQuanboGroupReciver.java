package com.briritra.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briritra.app.logic.UpdateQuanboGroupCallback;

public class UpdateQuanboGroupReciver extends BroadcastReceiver {

	private Context context;
	private static final String mACTION="briritra.update.quanbogroup.reciver";
	private UpdateQuanboGroupCallback uqgc;
	public UpdateQuanboGroupReciver(Context context,UpdateQuanboGroupCallback uqgc) {
		this.context=context;
		this.uqgc=uqgc;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(mACTION)){
			uqgc.updateQuanboGroup();
		}

	}


	
}
