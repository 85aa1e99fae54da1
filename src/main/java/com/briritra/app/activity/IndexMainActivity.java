/*
 * Entry screen. A stored userID other than "0" counts as signed in, so the screen goes straight to
 * QuanboGroupList and finishes. Otherwise it shows login and register buttons, and each one opens
 * its screen and finishes this one.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.register.RegisterOneActivity;

/**
 * 启动页: 登录或注册; 已登录则进入圈博
 */
public class IndexMainActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BriritraApplication appState = (BriritraApplication) getApplicationContext();
		// "0" is returned when no userID is stored, and it is treated as not signed in.
		String userID = appState.getSharedate("userID", "0");
		if (!userID.equals("0")) {
			startActivity(new Intent(this, QuanboGroupList.class));
			finish();
			// Returns before setContentView, so the login layout is never built for a signed-in
			// user.
			return;
		}
		setContentView(R.layout.index_main);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this, LoginActivity.class));
				finish();
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this, RegisterOneActivity.class));
				finish();
			}
		});
	}
}
