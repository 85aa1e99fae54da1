/*
 * Shows a circle member's profile (photo, nickname, signature, gender, address, birthday,
 * occupation) and the circles the viewer shares with that member. fillContent reads friendId from
 * the intent, opens the shared waiting dialog and starts two loads at once. The profile comes from
 * the local cache when it is fresh enough; otherwise GetUserInformationFromHttpTask fetches it,
 * renders it through setUserInformation and writes it back to the cache with a timestamp.
 * GetSameGroupHttpTask fetches the shared circles. Both tasks dismiss the same waitingDialog, so
 * whichever finishes first closes it. setLayoutHeight grows the signature and shared-circle rows
 * by text length, using the scale that fillContent sets before either task starts.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends BaseActivity {

	private ImageView groupPhoto;
	private TextView groupNickname;
	private TextView groupSignature;
	private TextView groupGender;
	private TextView groupAddress;
	private TextView groupBirthday;
	private TextView groupOccupation;
	private Button backBtn;
	private ProgressDialog waitingDialog;
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	private LinearLayout sameGroupLayout;
	private TextView sameGroupTextView;
	private Integer friendId;
	private DataBaseAdapter mdba;
	private LinearLayout signnameLayout;
	private float scale;
	/**
	 * Reacts only to the back button, which fillHeader wires to this listener; any other view id
	 * is ignored.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == backBtn.getId()) {
				finish();
			}
		}
	};

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void getBundle() {
	}

	@Override
	protected void init() {
		appState = (BriritraApplication) getApplicationContext();
		mdba = new DataBaseAdapter(this);
		pho = new PengyouHttpOperate(appState);
	}

	@Override
	protected void onCreateExcude() {
	}

	@Override
	protected void onDestroy() {
		System.out.println("destroy");
		super.onDestroy();
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		View conView = LayoutInflater.from(context).inflate(
				R.layout.group_member_information, null);
		Intent intent = GroupMemberActivity.this.getIntent();
		// Assumes the launching intent carries extras with "friendId"; a missing int key reads as
		// 0.
		friendId = intent.getExtras().getInt("friendId");
		Log.i("lin", friendId + "friendId");
		groupPhoto = (ImageView) conView.findViewById(R.id.groupPhoto);
		groupNickname = (TextView) conView.findViewById(R.id.groupNickname);
		groupSignature = (TextView) conView.findViewById(R.id.groupSignature);
		groupGender = (TextView) conView.findViewById(R.id.groupGender);
		groupAddress = (TextView) conView.findViewById(R.id.groupAddress);
		groupBirthday = (TextView) conView.findViewById(R.id.groupBirthday);
		groupOccupation = (TextView) conView.findViewById(R.id.groupOccupation);
		signnameLayout = (LinearLayout) conView
				.findViewById(R.id.signNameLayout);
		sameGroupTextView = (TextView) conView
				.findViewById(R.id.sameGroupTextView);
		sameGroupLayout = (LinearLayout) conView
				.findViewById(R.id.sameGroupLayout);
		String userId = appState.getSharedate("userID");
		// scale relative to a 320px-wide reference screen
		scale = getWindowManager().getDefaultDisplay().getWidth() / 320f;
		System.out.println("scale======" + scale);
		// The viewer's own profile has no shared-circle row to show, but GetSameGroupHttpTask
		// below still runs and dismisses the dialog.
		if (userId.equals("" + friendId)) {
			sameGroupLayout.setVisibility(View.GONE);
		}
		showWaitDialog("正在加载圈博");
		// getMemberInformation rethrows a malformed cached profile as JSONException after closing
		// the cursor and database, so the error ends here and the same-circle task is not started.
		try {
			getMemberInformation(friendId);
			new GetSameGroupHttpTask(userId, "" + friendId).execute((Void[]) null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((LinearLayout) contentView).addView(conView);
	}

	/**
	 * For the viewer's own id this always fetches from the network. For anyone else it reads the
	 * "friend" cache row, parses its "value" as JSON and takes the timestamp from the "group_name"
	 * column, which GetUserInformationFromHttpTask fills with a "yyyy-MM-dd HH:mm:ss" string. The
	 * cache is used only when the JSON parsed and that timestamp contains a date; every other case
	 * falls back to the HTTP task.
	 */
	private void getMemberInformation(int friendId) throws JSONException {
		String userId = appState.getSharedate("userID");
		if ((friendId + "").equals(userId)) {
			new GetUserInformationFromHttpTask(
					appState.getSharedate("userID"), friendId + "").execute((Void[]) null);
		} else {
			mdba.open();
			JSONObject json = null;
			Cursor cs = mdba.getCacheValueByKey(friendId, "friend");
			String time = null;
			if (cs.moveToNext()) {
				time = cs.getString(cs.getColumnIndex("group_name"));
				String value = cs.getString(cs.getColumnIndex("value"));
				try {
					json = new JSONObject(value);
				} catch (JSONException e) {
					// Closes the cursor and database before rethrowing, because the close calls
					// further down are skipped once the exception leaves the method.
					cs.close();
					mdba.close();
					throw e;
				}
			}
			cs.close();
			if (time == null) {
				time = "";
			}
			// Matches a year-month-day pattern anywhere in the stored text, so a missing or empty
			// timestamp (normalised to "" above) goes straight to the network fetch.
			String reg = "[\\d]{4}\\-[\\d]{1,2}\\-[\\d]{1,2}";
			Pattern p = Pattern.compile(reg);
			Matcher m = p.matcher(time);
			if (json != null && m.find()) {
				System.out.println(json);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = sdf.parse(time);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// cached profile is reused only if less than a minute old
				if (new Date().getTime() - date.getTime() < 60 * 1000) {
					setUserInformation(json);
					// On a cache hit no task renders the profile, so the dialog is closed here;
					// GetSameGroupHttpTask will dismiss it again later.
					if (waitingDialog != null) {
						waitingDialog.dismiss();
					}
					System.out.println("time");
				} else {
					new GetUserInformationFromHttpTask(
							appState.getSharedate("userID"), friendId + "")
							.execute((Void[]) null);
				}
			} else {
				new GetUserInformationFromHttpTask(
						appState.getSharedate("userID"), friendId + "")
						.execute((Void[]) null);
			}
			mdba.close();
		}
	}

	/**
	 * Each call replaces the waitingDialog field, so only the most recently shown dialog can be
	 * dismissed by the tasks; a failure to show it is printed and does not stop loading.
	 */
	private void showWaitDialog(String content) {
		try {
			waitingDialog = new ProgressDialog(GroupMemberActivity.this);
			waitingDialog.setIcon(R.drawable.icon);
			waitingDialog.setMessage(content);
			waitingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.two_button_header, null);
		((LinearLayout) headerView).addView(contentView);

		// Looked up through the activity rather than the inflated header, which relies on the
		// header already being attached to the window by the base class.
		backBtn = (Button) findViewById(R.id.leftButton);

		Button rightBtn = (Button) findViewById(R.id.rightButton);
		rightBtn.setVisibility(View.INVISIBLE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("圈友信息");
		backBtn.setText("返回");
		backBtn.setOnClickListener(buttonListener);
	}

	@Override
	protected void fillFooter(Context context, View footerView) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.group_member_footer, null);
		((LinearLayout) footerView).addView(contentView);
		Button addMemberButton = (Button) contentView
				.findViewById(R.id.addMemberButton);
		// Passes the same friendId on to AddMemberSelectQuanActivity, so fillContent must already
		// have read it from the intent.
		addMemberButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(GroupMemberActivity.this,
						AddMemberSelectQuanActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("friendId", friendId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Each getString throws JSONException when its key is missing, which aborts the rest of the
	 * rendering and is turned into a failure toast by GetUserInformationFromHttpTask. A null json
	 * leaves every field as it was.
	 */
	public void setUserInformation(JSONObject json) throws JSONException {
		if (json != null) {
			groupNickname.setText(json.getString("nickname"));
			groupSignature.setText(json.getString("signature"));
			String signature = json.getString("signature");
			System.out.println("signature===" + signature);
			if (signature != null) {
				// Resizes the signature row before the text is set, so the row height matches the
				// line count chosen there.
				setLayoutHeight(groupSignature, signnameLayout, signature);
			}
			groupSignature.setText(signature);
			groupAddress.setText(json.getString("address"));
			String gender;
			// Any gender other than exactly "male" is shown as female, including an empty value.
			if (json.getString("gender").equals("male")) {
				gender = "男";
			} else {
				gender = "女";
			}
			groupGender.setText(gender);
			// An empty birthday keeps whatever text the view already had, and the all-zero
			// placeholder date is then blanked.
			if (!json.getString("birthday").equals("")) {
				groupBirthday.setText(json.getString("birthday"));
			}
			if (json.getString("birthday").equals("0000-00-00")) {
				groupBirthday.setText("");
			}
			if (!json.getString("occupation").equals("")) {

			}
			groupOccupation.setText(json.getString("occupation"));
			// getImageFromService returns the view to use, which replaces groupPhoto; any failure
			// is only printed, so a bad avatar never hides the rest of the profile.
			try {
				if (json.getString("avatar") != null
						&& !"".equals(json.getString("avatar"))) {
					AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
					groupPhoto = appState
							.getImageFromService(json.getString("avatar"),
									groupPhoto, asyncImageLoader);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the row height and line count from the text length, scaled by the screen width. With
	 * scale 1.5 (a 480px-wide screen): 20 characters gives 2 lines and a height of 90, 30 gives 3
	 * lines and 120, and 40 gives 4 lines and 150. Text of 12 characters or fewer leaves the
	 * layout untouched.
	 */
	public void setLayoutHeight(TextView textView,
			LinearLayout linearLayout, String text) {
		System.out.println("layoutWIdth"
				+ getWindowManager().getDefaultDisplay().getWidth());
		System.out.println("width=====" + linearLayout.getLayoutParams().height);
		if (text.length() > 12 && text.length() <= 24) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout
					.getLayoutParams();
			params.height = (int) (60 * scale);
			textView.setLines(2);

			linearLayout.setLayoutParams(params);
		} else {
			if (text.length() > 24 && text.length() <= 36) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout
						.getLayoutParams();
				params.height = (int) (80 * scale);
				textView.setLines(3);

				linearLayout.setLayoutParams(params);
			} else if (text.length() > 36) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout
						.getLayoutParams();
				params.height = (int) (100 * scale);
				textView.setLines(4);

				linearLayout.setLayoutParams(params);
			}
		}
		System.out.println("equal "
				+ (linearLayout == sameGroupLayout));
		System.out.println("equal "
				+ linearLayout.equals(sameGroupLayout));
		System.out.println("width=====" + linearLayout.getLayoutParams().height);
		// Reapplying the layout params above is what actually resizes the row.
		linearLayout.refreshDrawableState();
	}

	/**
	 * Fetches the circles shared by the viewer and friend_id, then fills the same-circle row.
	 */
	private class GetSameGroupHttpTask extends
			AsyncTask<Void, Void, JSONObject> {

		private String user_id;
		private String friend_id;

		public GetSameGroupHttpTask(String user_id, String friend_id) {
			this.user_id = user_id;
			this.friend_id = friend_id;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js = null;
			try {
				System.out.println("time1");
				// A network failure leaves js null, which onPostExecute reports as a connection
				// error.
				js = pho.getSameGroup(user_id, friend_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			try {
				if (js != null) {
					try {
						if (js.getBoolean("status")) {
							JSONArray jsonArray = js.getJSONArray("groups");
							String name = "";
							// Joins the circle names with commas and then drops the trailing
							// comma, so circles "A" and "B" become "A,B". An empty array gives ""
							// and leaves the row height unchanged.
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject groupJson = jsonArray.getJSONObject(i);
								name = name + groupJson.getString("groupname") + ",";
							}
							if (name.length() > 0) {
								name = name.substring(0, name.length() - 1);
								setLayoutHeight(sameGroupTextView,
										sameGroupLayout, name);
							}
							System.out.println("myheight:"
									+ sameGroupLayout.getLayoutParams().height);
							sameGroupTextView.setText(name);
							Log.d("test", js.toString());
						} else {
							Toast.makeText(GroupMemberActivity.this,
									js.getString("message"), Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(GroupMemberActivity.this, "网络连接失败，请检查网络后重新尝试。",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(GroupMemberActivity.this, "网络连接失败，请检查网络后重新尝试。",
							Toast.LENGTH_LONG).show();
				}
			} finally {
				if (waitingDialog != null) {
					waitingDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Fetches one member's profile, renders it, and refreshes the "friend" cache entry that
	 * getMemberInformation reads.
	 */
	private class GetUserInformationFromHttpTask extends
			AsyncTask<Void, Void, JSONObject> {

		private String user_id;
		private String friend_id;

		public GetUserInformationFromHttpTask(String user_id, String friend_id) {
			this.user_id = user_id;
			this.friend_id = friend_id;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js;
			try {
				System.out.println("time1");
				// A null response throws on the next line and is caught, so every failure reaches
				// onPostExecute as null.
				js = pho.getUserInformation(user_id, friend_id);
				// a response without "userinfo" is treated as a failure
				js.getJSONObject("userinfo");
				System.out.println("userinfo========" + js);
			} catch (Exception e) {
				e.printStackTrace();
				js = null;
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			try {
				JSONObject jsonObj = null;
				if (js != null) {
					try {
						if (js.getBoolean("status")) {
							Log.d("test", js.toString());
							jsonObj = js.getJSONObject("userinfo");
							setUserInformation(jsonObj);
						} else {
							Toast.makeText(GroupMemberActivity.this,
									js.getString("message"), Toast.LENGTH_LONG)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(GroupMemberActivity.this, "网络连接失败，请检查网络后重新尝试。",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(GroupMemberActivity.this, "网络连接失败，请检查网络后重新尝试。",
							Toast.LENGTH_LONG).show();
				}
				// jsonObj is set as soon as "userinfo" is read, so the profile is cached even when
				// setUserInformation threw on a missing field. The timestamp uses the same pattern
				// that getMemberInformation parses.
				if (jsonObj != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					String formattedDate = sdf.format(date);
					mdba.open();
					mdba.insertOrUpdateUserInfo(friend_id, "friend",
							jsonObj.toString(), formattedDate);
					mdba.close();
				}
			} finally {
				if (waitingDialog != null) {
					waitingDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Runs through BriritraHttpAsyncTask, showing the shared waiting dialog before the request and
	 * dismissing it in endTask.
	 */
	class AddFriendTask extends BriritraHttpAsyncTask {
		private Integer friendId;

		public AddFriendTask(Context context, Integer friendId) {
			super(context);
			this.friendId = friendId;
		}

		@Override
		protected void onPreExecute() {
			showWaitDialog("请稍后");
		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			return null;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
		}

		@Override
		protected void endTask() {
			// Relies on onPreExecute having created waitingDialog.
			waitingDialog.dismiss();
		}
	}
}
