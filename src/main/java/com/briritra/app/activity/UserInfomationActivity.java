/*
 * Footer tab 4 settings page. fillContent inflates the settings layout and wires rows to the edit,
 * notification, identity and feedback screens. It also wires a sensitivity dialog and a logout
 * button that broadcasts the exit-app action, which BaseActivity's ExitAppReciver listens for
 * while a page is resumed. Every onResume runs GetUserInfoTask in the background: it calls
 * getRomateUserInformation, then reads the cached "userInfo" record and fills in name, phone and
 * avatar on the UI thread.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;

import org.json.JSONObject;

/**
 * 设置: 个人资料, 提醒, 邀请入圈, 碰碰灵敏度, 反馈, 退出登录
 */
public class UserInfomationActivity extends BaseActivity {

	private BriritraApplication appState;
	private DataBaseAdapter mdba;
	/**
	 * The inflated settings layout; row lookups go through it, and GetUserInfoTask reads it again
	 * after each resume.
	 */
	private View view;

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
		((LinearLayout) headerView).addView(LayoutInflater.from(context).inflate(R.layout.no_button_header, null));
		((TextView) findViewById(R.id.title)).setText("设置");
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		view = LayoutInflater.from(context).inflate(R.layout.user_infomation, null);
		((LinearLayout) contentView).addView(view);
		startOnClick(R.id.editInfomationBtn, UserInfomationEditActivity.class);
		startOnClick(R.id.notificationLayout, NotificationSettingActivity.class);
		startOnClick(R.id.identityLayout, IdentityCheckActivity.class);
		startOnClick(R.id.feedbackLayout, FeedbackActivity.class);
		view.findViewById(R.id.sensitityLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSensitivityDialog();
			}
		});
		view.findViewById(R.id.exitLoginBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("briritra.exit.app.reciver");
				intent.putExtra("content", "exit");
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * Binds a row in the settings layout to a plain start of cls; this activity is not finished,
	 * so Back returns here.
	 */
	private void startOnClick(int id, final Class<?> cls) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserInfomationActivity.this, cls));
			}
		});
	}

	private void showSensitivityDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.sensitivity_item_dialog, null);
		SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sensitivity_dialog_seekbar);
		// The stored value is a string, with "5" used when none is saved, and it must parse as an
		// int.
		seekBar.setProgress(Integer.parseInt(appState.getSharedate("sensitivity", "5")));
		// The listener is attached after the initial setProgress, so loading the saved value does
		// not write it back; later moves are saved at once, with no confirm step.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				appState.editSharedate("sensitivity", String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// show() builds and displays the dialog; the reference is final so the close button's
		// listener can dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("碰碰灵敏度").setView(dialogView).show();
		dialogView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onCreateExcude() {
		super.showSelectedFooter(4);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the profile is reloaded each time the page returns to the
		// foreground.
		new GetUserInfoTask().execute((Void[]) null);
	}

	/**
	 * The result of getRomateUserInformation is not used; the task returns whatever
	 * getCachedUserInfo reads from the database afterwards.
	 */
	private class GetUserInfoTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			String userId = appState.getSharedate("userID");
			appState.getRomateUserInformation(mdba, userId);
			return getCachedUserInfo(appState, mdba);
		}

		@Override
		protected void onPostExecute(JSONObject userInfo) {
			((TextView) view.findViewById(R.id.userPhoneText)).setText(appState.getSharedate("mobile", ""));
			if (userInfo == null)
				return;
			((TextView) view.findViewById(R.id.userNameText)).setText(userInfo.optString("nickname"));
			String avatar = userInfo.optString("avatar");
			// optString gives an empty string when avatar is absent, and that skips the image
			// load.
			if (!avatar.equals(""))
				appState.getImageFromService(avatar, (ImageView) view.findViewById(R.id.userPhotoImg), new AsyncImageLoader());
		}
	}

	/**
	 * 本地缓存的个人资料
	 */
	static synchronized JSONObject getCachedUserInfo(BriritraApplication appState, DataBaseAdapter mdba) {
		// Synchronized on the class, so calls from different tasks open, read and close the
		// database one at a time.
		try {
			mdba.open();
			Cursor cursor = mdba.getCacheValueByKey(Integer.valueOf(appState.getSharedate("userID")), "userInfo");
			try {
				if (cursor != null && cursor.moveToFirst())
					return new JSONObject(cursor.getString(cursor.getColumnIndex("value")));
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The adapter is closed on every path, including a parse failure or a non-numeric
			// userID; both land in the catch and the method returns null.
			mdba.close();
		}
		// Null means no cached row, an unparseable value, or any exception.
		return null;
	}
}
