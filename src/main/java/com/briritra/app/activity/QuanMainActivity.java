/*
 * Footer tab 2 page that hosts two child activities inside its content area through the
 * ActivityGroup's LocalActivityManager. The myQuan tab shows AllGroupActivity and the inviteMeQuan
 * tab shows InviteMeQuanListActivity, and the first is shown on create. The header's right button
 * opens FriendListActivity and the left button is hidden. While resumed, an UpdateGroupUiReciver
 * is registered on top of the base receivers, and showGroupUnread updates the two tab badges.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.service.UpdateGroupUiReciver;

/**
 * 圈子: 我的圈子 / 邀请我的
 */
public class QuanMainActivity extends BaseActivity {

	private BriritraApplication appState;
	private DataBaseAdapter mdba;
	private LinearLayout containerLinearLayout;
	private UpdateGroupUiReciver ugur;

	@Override
	protected void getBundle() {
	}

	@Override
	protected void init() {
		appState = (BriritraApplication) getApplicationContext();
		mdba = new DataBaseAdapter(this);
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		((LinearLayout) headerView).addView(LayoutInflater.from(context).inflate(R.layout.two_button_header, null));
		((TextView) findViewById(R.id.title)).setText("圈子");
		// INVISIBLE rather than GONE keeps the space the left button takes, so the header keeps
		// its two-button spacing.
		findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
		Button friendButton = (Button) findViewById(R.id.rightButton);
		friendButton.setText("圈友");
		friendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(QuanMainActivity.this, FriendListActivity.class));
			}
		});
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		((LinearLayout) contentView).addView(LayoutInflater.from(context).inflate(R.layout.quan_main, null),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Looked up only after the content layout is added; showTab relies on it, and
		// onCreateExcude calls showTab after fillContent has run.
		containerLinearLayout = (LinearLayout) findViewById(R.id.containerLinearLayout);
		findViewById(R.id.myQuan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTab("myQuan", AllGroupActivity.class);
			}
		});
		findViewById(R.id.inviteMeQuan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTab("inviteMeQuan", InviteMeQuanListActivity.class);
			}
		});
	}

	@Override
	protected void onCreateExcude() {
		super.showSelectedFooter(2);
		showTab("myQuan", AllGroupActivity.class);
	}

	/**
	 * Clears the container, starts the child activity under id through the local activity manager
	 * with REORDER_TO_FRONT added, and adds that activity's decor view so it fills the container.
	 */
	private void showTab(String id, Class<?> cls) {
		containerLinearLayout.removeAllViews();
		containerLinearLayout.addView(getLocalActivityManager()
				.startActivity(id, new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).getDecorView(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered after super.onResume on this class's own mdba, alongside the three base
		// receivers, and unregistered in onPause.
		ugur = new UpdateGroupUiReciver(this, appState, mdba);
		registerReceiver(ugur, new IntentFilter("briritra.update.group.ui.reciver"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(ugur);
	}

	public void showGroupUnread(int tab, boolean show, Integer count) {
		// A tab of 0 targets the myQuan badge and count; any other value targets the invite ones.
		// A null count keeps the number already shown.
		findViewById(tab == 0 ? R.id.myQuanShowUnread : R.id.inviteShowUnread).setVisibility(show ? View.VISIBLE : View.GONE);
		if (count != null)
			((TextView) findViewById(tab == 0 ? R.id.cUnreadCount : R.id.yUnreadCount)).setText(count.toString());
	}
}
