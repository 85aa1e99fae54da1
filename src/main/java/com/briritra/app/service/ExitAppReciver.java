/*
 * Listens for the "briritra.exit.app.reciver" broadcast and tells the activity stored at
 * construction to close the app through BaseActivity.exitApp. The database adapter and application
 * state are kept in fields, but onReceive uses only the stored context.
 */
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

public class ExitAppReciver extends BroadcastReceiver {
	private Context context;
	private BriritraApplication appState;
	private DataBaseAdapter mdba;
	private QuanboUpdateData qud;
	private GroupUpdateData gud;
	private static final String mACTION="briritra.exit.app.reciver";
	
	
	public ExitAppReciver(Context context,BriritraApplication appState,DataBaseAdapter dba){
		this.context = context;
		this.appState = appState;
		this.mdba = dba;
		Log.d("exit","in service exit create");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Overwriting the parameter makes the cast below use the construction-time context, so
		// that context must be a BaseActivity or the cast fails.
		context = this.context;
		// Intents with any other action are ignored.
		if (intent.getAction().equals(mACTION)) {
			Bundle bundle = intent.getExtras();
			Log.d("service","in service exit");
			bundle.getString("content");
			((BaseActivity)context).exitApp();
		}
	}
	
}
