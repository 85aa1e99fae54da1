/*
 * Lets the user write either a post for a group or a comment on a message, with an optional photo
 * and inline emoticons, and hands the result to a background service. init reads the group,
 * messageId and type from the launching intent. fillHeader and fillContent build the title, the
 * send and back buttons, the text box with its 140-character counter, the emoticon grid and the
 * image picker. A camera or gallery image is written to a file whose path is kept in
 * uploadFilePath. goToNextStep packs the text, type and that path into a QuanboMessageData, starts
 * SendQuanboService and returns to the group's list. Camera images go into the application's
 * shared image cache and are recycled in onDestroy.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.ImageAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.FileUtil;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.QuanboMessageData;
import com.briritra.app.service.SendQuanboService;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditQuanboActivity extends BaseActivity {
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick;
	 * showSelectDialog passes them to startActivityForResult.
	 */
	private static final int CAMERA_WITH_DATA = 3023;

	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private BriritraApplication appState;
	private EditText quanboEditText;
	private TextView textLengthLimit;
	private TextView titleText;
	private Button sendButton, backButton;
	private String textContent;
	private ProgressDialog waitingDialog;
	private DataBaseAdapter mdba;
	private String uploadFilePath;
	private ImageView getImage, showImage, showEmotion;
	View middleView;
	private LinearLayout emotionLayout;
	private GridView emotionView;
	List<Map<String, String>> images;
	/**
	 * Shared image cache taken from the application on the first camera result; its keys here are
	 * the generated temp file names.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;
	/**
	 * File names of the camera images this screen put into imageCache, so onDestroy recycles only
	 * those drawables.
	 */
	private ArrayList recycleList;
	private Group group;
	private Integer groupId;
	private Integer messageId;
	/**
	 * "quanbo" posts to a group and "comment" replies to messageId; for any other value passed in,
	 * goToNextStep validates the text but sends nothing.
	 */
	private String type = "quanbo";

	private PengyouHttpOperate pho;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each tracked key is looked up again in the shared cache, and its drawable is handed to
		// the application for recycling once the screen is destroyed.
		for (int i = 0; i < recycleList.size(); i++) {
			SoftReference<Drawable> cache = imageCache.get(recycleList.get(i));
			appState.recycleDrawable(cache.get());
		}
	}

	/**
	 * Bundle.getInt yields 0 when no messageId extra was sent, so a post launch carries messageId
	 * 0. groupId stays null when no group was passed, and that keeps the post branch of
	 * goToNextStep from running.
	 */
	protected void init() {
		appState = (BriritraApplication) getApplicationContext();
		pho = new PengyouHttpOperate(appState);
		mdba = new DataBaseAdapter(this);
		recycleList = new ArrayList();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			group = (Group) bundle.getSerializable("group");
			if (group != null) {
				groupId = group.getGroupId();
			}
			messageId = bundle.getInt("messageId");

			// The default "quanbo" is replaced only when the launcher supplied a type extra.
			if (bundle.getString("type") != null) {
				type = bundle.getString("type");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void onCreateExcude() {
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	protected void getBundle() {
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		LayoutInflater factory = LayoutInflater.from(context);
		View contentView = factory.inflate(R.layout.two_button_header, null);
		((LinearLayout) headerView).addView(contentView);

		backButton = (Button) findViewById(R.id.leftButton);
		sendButton = (Button) findViewById(R.id.rightButton);
		sendButton.setText("发送");
		titleText = (TextView) findViewById(R.id.title);
		// Depends on init having set type, so init must run before the header is filled.
		if (type.equals("quanbo")) {
			titleText.setText("编辑圈博");
		} else {
			titleText.setText("发表评论");
		}

		// 按钮监听
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToNextStep();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		ViewGroup.LayoutParams params = headerView.getLayoutParams();
		float rate = getResources().getDisplayMetrics().density;
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		// Converts 50 density-independent pixels to pixels, e.g. density 1.5 gives (int) 75.0 = 75
		// px.
		params.height = (int) (50.0 * rate);
		headerView.setLayoutParams(params);
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		LayoutInflater factory = LayoutInflater.from(context);
		// Kept so fillFooter can stretch the content area, which means fillContent must run before
		// fillFooter.
		middleView = contentView;
		View content = factory.inflate(R.layout.edit_quanbo_content, null);
		((LinearLayout) contentView).addView(content);
		quanboEditText = (EditText) content.findViewById(R.id.quanboEditText);
		textLengthLimit = (TextView) content.findViewById(R.id.textLengthLimit);

		getImage = (ImageView) content.findViewById(R.id.getImage);

		showImage = (ImageView) content.findViewById(R.id.showImage);
		showEmotion = (ImageView) content.findViewById(R.id.showEmotion);
		emotionView = (GridView) content.findViewById(R.id.emotionview);

		emotionLayout = (LinearLayout) content.findViewById(R.id.emotionLayout);
		this.bindEmotionView();

		showEmotion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening the emoticon panel also hides the soft keyboard so the grid is not
				// covered; tapping the text box hides the panel again.
				emotionLayout.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// 键盘消失
				imm.hideSoftInputFromWindow(quanboEditText.getWindowToken(), 0);

			}

		});

		getImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectDialog();

			}
		});

		quanboEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the characters left out of 140, e.g. 25 typed shows 115. The text box
				// itself is not capped here, so the count can drop below zero.
				Integer length = 140 - s.length();
				textLengthLimit.setText(length.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		quanboEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emotionLayout.setVisibility(View.GONE);
			}
		});
	}

	public void takePhoto() {

		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(it, CAMERA_WITH_DATA);
	}

	private void showSelectDialog() {

		new AlertDialog.Builder(EditQuanboActivity.this).setTitle("选择图片").setItems(R.array.get_image_array, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Resources res = getResources();
				String[] items = res.getStringArray(R.array.get_image_array);

				// which is the index into get_image_array: 0 opens the camera, 1 opens the gallery
				// picker, and any other index does nothing.
				if (which == 0) {

					takePhoto();

				} else if (which == 1) {

					Intent intent = getPhotoPickIntent();
					startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);

				}

			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}

	public static Intent getPhotoPickIntent() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		return intent;
	}

	private String getFilePathByUri(Uri uri) {

		String path = null;
		// Asks the content resolver for the DATA column of the picked image. Returns null when
		// that column is missing (getColumnIndexOrThrow throws) or the cursor has no row, and
		// closes the cursor in every case.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				path = cursor.getString(column_index);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} finally {
			cursor.close();
		}
		return path;
	}

	private void goToNextStep() {
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 键盘消失
		imm.hideSoftInputFromWindow(quanboEditText.getWindowToken(), 0);
		// Empty text shows a warning dialog and sends nothing; text that is only whitespace
		// passes, because it is not trimmed.
		textContent = quanboEditText.getText().toString();
		if (textContent == null || textContent.equals("")) {
			appState.showDialog(this, "不能发送", "请输入内容");
		} else {

			// 发送圈博

			QuanboMessageData qmd = new QuanboMessageData(textContent);
			qmd.setType(type);

			// The image path is attached only when onActivityResult has stored a photo.
			if (uploadFilePath != null) {

				qmd.setImagePath(uploadFilePath);
			}

			// Both branches start the service and go straight back to the group's list with the
			// same group, so the upload continues after this screen finishes.
			if (type.equals("comment")) {
				sendComment(messageId, qmd);
				Intent intent = new Intent(EditQuanboActivity.this, QuanboListActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("group", group);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			} else if (groupId != null && type.equals("quanbo")) {

				sendMessage(groupId, qmd);
				Intent intent = new Intent(EditQuanboActivity.this, QuanboListActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("group", group);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				Bundle extras = data.getExtras();
				Bitmap photo = (Bitmap) extras.get("data");
				// Builds the file name from the time, e.g. 1000 ms gives "1000tmp". The thumbnail
				// bitmap from the "data" extra is saved under the app root path and then recycled,
				// since only the saved file is used after this.
				String fileName = System.currentTimeMillis() + "tmp";
				uploadFilePath = appState.saveMyBitmap(fileName, photo, BriritraApplication.getROOTPATH());
				if (photo != null && !photo.isRecycled()) {

					photo.recycle();
					photo = null;
				}

				Log.d("filePath", uploadFilePath);

				Drawable drawable = Drawable.createFromPath(uploadFilePath);
				// 将图片放入soft reference缓存
				imageCache = appState.getImageCache();
				showImage.setImageDrawable(drawable);
				// Adding the key to recycleList lets onDestroy recycle this drawable later.
				imageCache.put(fileName, new SoftReference<Drawable>(drawable));
				recycleList.add(fileName);
				break;

			case PHOTO_PICKED_WITH_DATA:

				Uri uri = data.getData();
				// The picked URI is resolved to a file path and compressed by the application; the
				// returned path is both displayed and later uploaded. This image is not put in the
				// cache or tracked for recycling.
				String filePath = getFilePathByUri(data.getData());
				uploadFilePath = appState.compressionImageFromFilePath(filePath);
				showImage.setImageDrawable(Drawable.createFromPath(uploadFilePath));

				break;

			}

			// After the camera or gallery returns, the keyboard is toggled and requested for the
			// text box so the user can keep typing.
			if (quanboEditText != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.showSoftInput(quanboEditText, 0);

				System.out.println("fire in the hole");

			}
		}
	}

	/**
	 * 发送圈博时调用
	 * 
	 * @param groupId
	 * @param qmd
	 */
	private void sendMessage(Integer groupId, QuanboMessageData qmd) {

		// The group id travels in the message data as a string, and SendQuanboService does the
		// actual sending.
		qmd.setGroupId(groupId.toString());

		Intent intent = new Intent(this, SendQuanboService.class);
		intent.putExtra("quanboMessageData", qmd);
		startService(intent);
	}

	/**
	 * 发布评论时调用
	 * 
	 * @param messageId
	 * @param qmd
	 */
	private void sendComment(Integer messageId, QuanboMessageData qmd) {

		// Uses the messageId read in init, which is 0 when the launcher did not send one.
		qmd.setMessageId(messageId);

		Intent intent = new Intent(this, SendQuanboService.class);
		intent.putExtra("quanboMessageData", qmd);
		startService(intent);
	}

	/**
	 * 绑定emotion
	 */

	public void bindEmotionView() {

		AssetManager am = getAssets();

		try {
			// FileUtil turns emotion.txt from the assets into a list of maps, and each map's
			// "name" is the text inserted on a tap. Any failure, such as a missing asset, is
			// printed and leaves the grid without an adapter.
			InputStream in = am.open("emotion.txt");

			FileUtil fileUtil = new FileUtil();
			images = fileUtil.getImageList(in);

			in.close();

			ImageAdapter adapter = new ImageAdapter(this, images);
			this.emotionView.setAdapter(adapter);

			// 设置点击事件
			this.emotionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Map<String, String> map = images.get(position);

					String keyStr = quanboEditText.getText().toString();
					int keyStrLenth = keyStr.length();
					// An emoticon is inserted only if the text stays within 140 characters, e.g.
					// 137 characters plus a 4-character name makes 141, so the tap is ignored.
					if (keyStrLenth + map.get("name").length() <= 140) {
						FileUtil spannableStr = new FileUtil();
						SpannableString ss = spannableStr.strToImage(map.get("name"), EditQuanboActivity.this);
						// The name is turned into an image span and inserted at the cursor
						// position instead of being appended.
						int cursor = quanboEditText.getSelectionStart();
						quanboEditText.getText().insert(cursor, ss);
					}

				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void fillFooter(Context context, View footerView) {
		// Hides the footer and stretches the content area set in fillContent to fill the space
		// left.
		footerView.setVisibility(View.GONE);
		ViewGroup.LayoutParams params = this.middleView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		params.height = ViewGroup.LayoutParams.FILL_PARENT;
		this.middleView.setLayoutParams(params);
	}
}
