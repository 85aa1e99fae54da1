/*
 * Footer tab 3 page that runs a PengPengMakeGroup session while in the foreground: every onResume
 * creates and starts a new session, and onPause destroys it. A successful connection opens
 * AddMemberSelectQuanActivity with the other user's id as the "friendId" extra. A failed
 * connection shows a toast with that user's nickname.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.PengPengMakeGroup;
import com.briritra.app.logic.PengpengCallBack;
import com.briritra.app.pojo.UserInfo;

/**
 * 碰碰: 摇一摇连接身边的朋友
 */
public class PengPengActivity extends BaseActivity {

	private BriritraApplication appState;
	private PengPengMakeGroup ppmg;

	@Override
	protected void getBundle() {
	}

	@Override
	protected void init() {
		// init runs inside BaseActivity.onCreate, before the first onResume, so appState is set
		// when the session starts.
		appState = (BriritraApplication) getApplicationContext();
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		((LinearLayout) headerView).addView(LayoutInflater.from(context).inflate(R.layout.no_button_header, null));
		((TextView) findViewById(R.id.title)).setText("碰碰");
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		((LinearLayout) contentView).addView(LayoutInflater.from(context).inflate(R.layout.pengpeng_content, null));
	}

	@Override
	protected void onCreateExcude() {
		super.showSelectedFooter(3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ppmg = PengPengMakeGroup.createPengPeng();
		ppmg.startPengPeng(appState, this, new PengpengCallBack() {

			@Override
			public void connectSuccess(UserInfo userInfo) {
				Intent intent = new Intent(PengPengActivity.this, AddMemberSelectQuanActivity.class);
				// The id is passed as a primitive int unboxed from the Integer that getId returns.
				intent.putExtra("friendId", userInfo.getId().intValue());
				startActivity(intent);
			}

			@Override
			public void connectFailed(UserInfo userInfo) {
				showToast("连接失败，" + userInfo.getNickname() + "没有确认连接");
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the session created in onResume; the next resume creates a new one.
		ppmg.destory();
	}
}
