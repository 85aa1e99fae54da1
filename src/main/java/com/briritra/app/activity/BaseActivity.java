/*
 * Base screen for the app's pages. onCreate inflates a shared layout with header, content and
 * footer containers, then calls the subclass hooks in a fixed order: getBundle, init, fillHeader,
 * fillContent, fillFooter, onCreateExcude. That order lets subclasses read extras and set fields
 * before their views are built. Each of the five footer tabs starts its matching activity and
 * finishes this one, except the tab marked by showSelectedFooter. Three broadcast receivers exist
 * only between onResume and onPause, and they share the application object and a DataBaseAdapter
 * with this activity.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.service.ExitAppReciver;
import com.briritra.app.service.NewNotificationReceiver;
import com.briritra.app.service.ServiceToastShowReceiver;

/**
 * 所有页面的基类: 头部, 内容, 底部导航
 */
public abstract class BaseActivity extends ActivityGroup {

	/**
	 * Parallel arrays: index i of each names the same tab's view, its selection shadow and the
	 * activity it opens, so all three must keep the same order and length.
	 */
	private static final int[] FOOTER_TABS = { R.id.quanbo, R.id.publish, R.id.briritra, R.id.pengpeng, R.id.setting };
	private static final int[] FOOTER_SHADOWS = { R.id.quanbo_shadow, R.id.publish_shadow, R.id.briritra_shadow, R.id.pengpeng_shadow, R.id.setting_shadow };
	private static final Class<?>[] FOOTER_ACTIVITIES = { QuanboGroupList.class, SelectQuanActivity.class, QuanMainActivity.class, PengPengActivity.class, UserInfomationActivity.class };

	private BriritraApplication baseAppState;
	private DataBaseAdapter baseDba;
	private NewNotificationReceiver nnr;
	private ServiceToastShowReceiver stsr;
	private ExitAppReciver ear;
	/**
	 * Index of the current page's tab; it stays -1 until showSelectedFooter runs, and until then
	 * every tab click navigates.
	 */
	private int selectedFooter = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_layout);
		// The cast throws ClassCastException unless the application object is a
		// BriritraApplication.
		baseAppState = (BriritraApplication) getApplicationContext();
		baseDba = new DataBaseAdapter(this);
		// These hooks run before any fill method, so subclasses can read extras and create fields
		// that the fill methods use.
		getBundle();
		init();
		fillHeader(this, findViewById(R.id.header));
		fillContent(this, findViewById(R.id.content));
		// The tab ids looked up by fillFooter come from the footer layout it inflates itself, so
		// it does not depend on the header or content views.
		fillFooter(this, findViewById(R.id.footer));
		// The activity is registered with the application object only when the subclass returns a
		// non-null one.
		if (getActivity() != null)
			baseAppState.addActivity(getActivity());
		onCreateExcude();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// New receivers are created on every resume and unregistered in onPause, so broadcasts to
		// these three actions reach this page only while it is in the foreground.
		nnr = new NewNotificationReceiver(this, baseAppState, baseDba);
		registerReceiver(nnr, new IntentFilter("briritra.new.notification.reciver"));
		stsr = new ServiceToastShowReceiver(this, baseAppState, baseDba);
		registerReceiver(stsr, new IntentFilter("briritra.service.toast.show.reciver"));
		ear = new ExitAppReciver(this, baseAppState, baseDba);
		registerReceiver(ear, new IntentFilter("briritra.exit.app.reciver"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(nnr);
		unregisterReceiver(stsr);
		unregisterReceiver(ear);
	}

	protected abstract void getBundle();

	protected abstract void init();

	protected abstract Activity getActivity();

	protected abstract void onCreateExcude();

	protected void fillHeader(Context context, View headerView) {
	}

	protected void fillContent(Context context, View contentView) {
	}

	protected void fillFooter(Context context, View footerView) {
		// The footer layout is inflated without a parent and appended to the footer container, and
		// only after that can its tab ids be found through findViewById.
		View view = LayoutInflater.from(context).inflate(R.layout.common_footer, null);
		((LinearLayout) footerView).addView(view);
		for (int i = 0; i < FOOTER_TABS.length; i++) {
			// A final copy of i, because the anonymous listener can only capture final locals.
			final int index = i;
			findViewById(FOOTER_TABS[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking the current tab does nothing; any other tab opens its activity and
					// finishes this one, so the pages replace each other rather than stack.
					if (index != selectedFooter) {
						startActivity(new Intent(BaseActivity.this, FOOTER_ACTIVITIES[index]));
						finish();
					}
				}
			});
		}
	}

	/**
	 * Records index as the current tab and shows only its shadow: for example, 3 makes
	 * pengpeng_shadow visible and hides the other four. An index outside 0..4 hides all five.
	 */
	protected void showSelectedFooter(int index) {
		selectedFooter = index;
		for (int i = 0; i < FOOTER_SHADOWS.length; i++) {
			findViewById(FOOTER_SHADOWS[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
	}

	public void showUnread(int tab, boolean show, Integer count) {
		// A tab of 0 selects the quanbo badge views; any other value selects the briritra and
		// group ones.
		View unread = findViewById(tab == 0 ? R.id.quanboShowUnread : R.id.briritraShowUnread);
		TextView countText = (TextView) findViewById(tab == 0 ? R.id.quanboUnreadCount : R.id.groupUnreadCount);
		// Returns quietly when the badge view is not in the current layout.
		if (unread == null)
			return;
		unread.setVisibility(show ? View.VISIBLE : View.GONE);
		// A null count leaves the shown number unchanged, so the badge can be toggled without
		// resetting its text.
		if (count != null)
			countText.setText(count.toString());
	}

	public void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	public void exitApp() {
		// The application object's exitApp runs first. IndexMainActivity is then started with
		// CLEAR_TOP, which finishes any activities above an existing instance of it in the task.
		baseAppState.exitApp(this);
		Intent intent = new Intent(this, IndexMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
