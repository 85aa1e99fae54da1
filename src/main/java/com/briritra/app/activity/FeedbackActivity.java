/*
 * Collects feedback text and an optional photo and submits them to the server on a background
 * task. Tapping send stores the trimmed text in comment and starts SubmitFeedbackTask, which calls
 * pho.feedback with the stored user ID, the comment and uploadFilePath. A camera or gallery image
 * is turned into a file the same way as on the post screen. Camera shots are cached in the
 * application's image cache and listed in recycleList so onDestroy recycles them. On success the
 * task shows a thank-you toast and closes the screen.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

	/**
	 * Request codes that onActivityResult matches to tell a camera capture from a gallery pick.
	 */
	private static final int CAMERA_WITH_DATA = 3023;

	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private EditText commonEditText;
	private Button sendButton, backButton;

	private BriritraApplication appState;

	private PengyouHttpOperate pho;

	private ImageView getImage;
	private ImageView showImage;
	private String uploadFilePath;
	private String comment;

	private HashMap<String, SoftReference<Drawable>> imageCache;
	/**
	 * Keys of the camera images this screen put into the shared cache; onDestroy recycles their
	 * drawables.
	 */
	private ArrayList recycleList;
	private LayoutInflater inflater;

	@Override
	protected void onCreateExcude() {

	}

	@Override
	protected void getBundle() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (int i = 0; i < recycleList.size(); i++) {
			SoftReference<Drawable> cache = imageCache.get(recycleList.get(i));
			appState.recycleDrawable(cache.get());
		}
	}

	protected void init() {
		// Creates the inflater that fillHeader and fillContent use, so init must run before either
		// of them.
		inflater = LayoutInflater.from(this);
		recycleList = new ArrayList();
		appState = (BriritraApplication) getApplicationContext();
		pho = new PengyouHttpOperate(appState);
	}

	@Override
	protected Activity getActivity() {
		return null;
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		View content = inflater.inflate(R.layout.feedback, null);
		((LinearLayout) contentView).addView(content);
		commonEditText = (EditText) content.findViewById(R.id.quanboEditText);

		getImage = (ImageView) content.findViewById(R.id.getImage);

		showImage = (ImageView) content.findViewById(R.id.showImage);

		getImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectDialog();
			}
		});
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		View contentView = inflater.inflate(R.layout.two_button_header, null);
		((LinearLayout) headerView).addView(contentView);
		backButton = (Button) findViewById(R.id.leftButton);
		sendButton = (Button) findViewById(R.id.rightButton);
		sendButton.setText("发送");
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("反馈信息");
		// 按钮监听
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed and sent with no emptiness check; uploadFilePath stays null
				// when no photo was chosen.
				comment = commonEditText.getText().toString().trim();
				Toast.makeText(getContext(), "正在提交", Toast.LENGTH_SHORT).show();
				new SubmitFeedbackTask(getContext()).execute((Object[]) null);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});
	}

	public Context getContext() {
		return this;
	}

	private void showSelectDialog() {

		new AlertDialog.Builder(getContext()).setTitle("选择图片").setItems(R.array.get_image_array, new DialogInterface.OnClickListener() {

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

	public void takePhoto() {

		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(it, CAMERA_WITH_DATA);
	}

	public static Intent getPhotoPickIntent() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_WITH_DATA:
				Bundle extras = data.getExtras();
				Bitmap photo = (Bitmap) extras.get("data");
				// Builds a time-based name such as "1000tmp", saves the thumbnail under the app
				// root path and recycles the bitmap, since only the saved file is used afterwards.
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
				imageCache.put(fileName, new SoftReference<Drawable>(drawable));
				// Tracking the key here is what lets onDestroy recycle this drawable.
				recycleList.add(fileName);
				break;

			case PHOTO_PICKED_WITH_DATA:

				Uri uri = data.getData();
				String filePath = getFilePathByUri(data.getData());
				// The gallery image is resolved to a path and compressed by the application; the
				// returned path is both shown and uploaded, and is not cached.
				uploadFilePath = appState.compressionImageFromFilePath(filePath);
				showImage.setImageDrawable(Drawable.createFromPath(uploadFilePath));

				break;

			}

			// Brings the keyboard back to the feedback box after returning from the camera or
			// gallery.
			if (commonEditText != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.showSoftInput(commonEditText, 0);

			}
		}
	}

	private String getFilePathByUri(Uri uri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// Reads the DATA column of the picked image. Returns null if that column is missing, and
		// the cursor is closed in every case.
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} finally {
			cursor.close();
		}
		return path;
	}

	class SubmitFeedbackTask extends BriritraHttpAsyncTask {

		public SubmitFeedbackTask(Context context) {
			super(context);
		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			// Runs on the background thread and reads comment and uploadFilePath as they were when
			// send was tapped. Any exception is printed and null is returned. The "5" is passed
			// through as given.
			JSONObject js = null;
			try {
				js = FeedbackActivity.this.pho.feedback(FeedbackActivity.this.appState.getSharedate("userID"), "5",
						FeedbackActivity.this.comment, FeedbackActivity.this.uploadFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			// Shows the thanks and closes the screen, so the user returns to the previous screen.
			Toast.makeText(FeedbackActivity.this.getContext(), "提交成功，感谢您对我们的产品进行评价", Toast.LENGTH_LONG).show();
			FeedbackActivity.this.finish();
		}

		@Override
		protected void endTask() {

		}

	}
}
