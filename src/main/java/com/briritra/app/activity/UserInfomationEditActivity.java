/*
 * Lets the signed-in user edit their profile one field at a time. The views are filled from the
 * profile JSON returned by UserInfomationActivity.getCachedUserInfo. Each change is sent to
 * SendInformationService straight away, as a UserInfo that holds the user id and the one changed
 * value. Text fields open InformationInputActivity and come back through onActivityResult with
 * result code 10, the birthday uses a date picker, gender uses two buttons, and the photo comes
 * from the camera or a gallery pick. Save failures broadcast by the service appear as toasts only
 * between onResume and onPause, while the receiver is registered.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.pojo.UserInfo;
import com.briritra.app.service.SendInformationService;

import org.json.JSONObject;

/**
 * 编辑个人资料
 */
public class UserInfomationEditActivity extends BaseActivity {

	/**
	 * Request codes for the two photo sources. onActivityResult compares only against
	 * CAMERA_WITH_DATA, so any other RESULT_OK result takes the gallery branch.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private BriritraApplication appState;
	private DataBaseAdapter mdba;
	/**
	 * The inflated edit layout that every view lookup goes through. fillContent must set it before
	 * inputOnClick, genderOnClick or onActivityResult run.
	 */
	private View view;

	/** SendInformationService's refusal or failure of a save, shown while the editor is on screen. */
	private BroadcastReceiver saveFailedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The service puts the message in the "error" extra.
			showToast(intent.getStringExtra("error"));
		}
	};

	@Override
	protected void getBundle() {
	}

	@Override
	protected void init() {
		// fillContent reads appState and mdba, so both must be set before the content is filled.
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
		((TextView) findViewById(R.id.title)).setText("编辑资料");
		// Only the left button is used, and it just finishes the screen, because each change was
		// already sent when it was made.
		findViewById(R.id.rightButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		view = LayoutInflater.from(context).inflate(R.layout.user_infomation_edit, null);
		((LinearLayout) contentView).addView(view);
		// With no cached profile an empty object is used, so each optString below yields an empty
		// string and the views start blank.
		JSONObject userInfo = UserInfomationActivity.getCachedUserInfo(appState, mdba);
		if (userInfo == null)
			userInfo = new JSONObject();
		// The JSON key read here and the key handed to the input screen differ (for example
		// "nickname" against "userName"). onActivityResult maps the returned key back to its view.
		inputOnClick(R.id.userNameLayout, R.id.userNameText, "昵称", "userName", userInfo.optString("nickname"));
		inputOnClick(R.id.userAddressLayout, R.id.userAddressText, "地址", "address", userInfo.optString("address"));
		inputOnClick(R.id.userProfessLayout, R.id.professionText, "职业", "profession", userInfo.optString("occupation"));
		inputOnClick(R.id.signNameLayout, R.id.signNameInput, "签名", "signname", userInfo.optString("signature"));
		((TextView) view.findViewById(R.id.birthdayInput)).setText(userInfo.optString("birthday"));
		String avatar = userInfo.optString("avatar");
		// The avatar is fetched only when the profile names one.
		if (!avatar.equals(""))
			appState.getImageFromService(avatar, (ImageView) view.findViewById(R.id.userPhotoImage), new AsyncImageLoader());
		genderOnClick(R.id.maleBtn, "male");
		genderOnClick(R.id.femaleBtn, "female");
		view.findViewById(R.id.userBirthdayLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker always opens at 1 January 1990, not at the stored birthday. A chosen
				// date is shown and sent at once.
				new DatePickerDialog(UserInfomationEditActivity.this, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker picker, int year, int month, int day) {
						// DatePicker months start at 0, hence month + 1. Picking 5 March 1992
						// arrives as month 2 and becomes 1992-03-05.
						String birthday = String.format("%04d-%02d-%02d", year, month + 1, day);
						((TextView) view.findViewById(R.id.birthdayInput)).setText(birthday);
						UserInfo ui = newUserInfo();
						ui.setBirthday(birthday);
						sendUserInfo(ui);
					}
				}, 1990, 0, 1).show();
			}
		});
		view.findViewById(R.id.editPhotoLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(UserInfomationEditActivity.this).setTitle("选择图片")
						.setItems(R.array.get_image_array, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 of get_image_array starts the camera, and any other item
								// opens the photo picker.
								if (which == 0) {
									startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_WITH_DATA);
								} else {
									startActivityForResult(EditQuanboActivity.getPhotoPickIntent(), PHOTO_PICKED_WITH_DATA);
								}
							}
						}).show();
			}
		});
	}

	/**
	 * Shows value in the text view and makes the row open InformationInputActivity. The intent
	 * carries the label, the key that onActivityResult reads back, and the view's text at click
	 * time, so a field edited earlier reopens with its latest text.
	 */
	private void inputOnClick(int layoutId, int textId, final String tag, final String key, String value) {
		final TextView text = (TextView) view.findViewById(textId);
		text.setText(value);
		view.findViewById(layoutId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfomationEditActivity.this, InformationInputActivity.class);
				intent.putExtra("value", text.getText().toString());
				intent.putExtra("tag", tag);
				intent.putExtra("key", key);
				startActivityForResult(intent, 0);
			}
		});
	}

	private void genderOnClick(int id, final String gender) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each gender button sends a save at once; nothing on this screen marks which one
				// is chosen.
				UserInfo ui = newUserInfo();
				ui.setGender(gender);
				sendUserInfo(ui);
			}
		});
	}

	private UserInfo newUserInfo() {
		UserInfo ui = new UserInfo();
		// The stored userID must be a decimal string, because a missing or non-numeric value makes
		// parseInt throw. The object holds only the id until the caller sets one field, so each
		// save carries a single change.
		ui.setId(Integer.parseInt(appState.getSharedate("userID")));
		return ui;
	}

	/**
	 * The service does the upload, and failures come back through saveFailedReceiver.
	 */
	private void sendUserInfo(UserInfo ui) {
		Intent intent = new Intent(this, SendInformationService.class);
		intent.putExtra("userInformation", ui);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 10 comes from the text input screen. The new text sits under an extra whose
		// name is given by the "key" extra; for example, key "address" means the text is read from
		// the "address" extra and shown in userAddressText.
		if (resultCode == 10) {
			String key = data.getExtras().getString("key");
			String value = data.getExtras().getString(key);
			// Any key other than the first three falls through to the signature view.
			int textId = key.equals("userName") ? R.id.userNameText : key.equals("address") ? R.id.userAddressText
					: key.equals("profession") ? R.id.professionText : R.id.signNameInput;
			// A missing value leaves the current text as it was.
			if (value != null)
				((TextView) view.findViewById(textId)).setText(value);
		} else if (resultCode == RESULT_OK) {
			String path;
			if (requestCode == CAMERA_WITH_DATA) {
				// The camera's "data" extra is a Bitmap. It is saved under the root path with a
				// name built from the current time, so each shot gets a new file.
				path = appState.saveMyBitmap(System.currentTimeMillis() + "tmp", (Bitmap) data.getExtras().get("data"), BriritraApplication.getROOTPATH());
			} else {
				// A gallery pick arrives as a Uri. It is turned into a file path, and the path of
				// a compressed copy is used.
				path = appState.compressionImageFromFilePath(appState.getFilePathByUri(data.getData(), this));
			}
			((ImageView) view.findViewById(R.id.userPhotoImage)).setImageDrawable(Drawable.createFromPath(path));
			UserInfo ui = newUserInfo();
			ui.setImagePath(path);
			sendUserInfo(ui);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps the pair balanced. A failure
		// broadcast while the editor is paused is not shown.
		registerReceiver(saveFailedReceiver, new IntentFilter("com.briritra.broadcast.information"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(saveFailedReceiver);
	}

	@Override
	protected void onCreateExcude() {
	}
}
