/*
 * Shows one group's owner and member list and offers footer actions to add members, manage them
 * (delete or re-invite by SMS), shield or unshield the group, rename it and delete it. init reads
 * the Group extra, then the header, content and footer hooks bind views. Each onResume reads the
 * locally stored version number and starts GetQuanDataTask, which compares it with the server's
 * version. It then either fetches members over the network and stores them, or parses the stored
 * copy; both paths end in fillActivityInfo. userList, waitingDialog, versionJs, position and gm
 * are shared between the UI thread and the tasks.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.ManageMemberAdapter;
import com.briritra.app.adapter.MemberListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.GroupMember;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 我的圈子.
 */
public class MyQuanActivity extends BaseActivity {

	/**
	 * Id of the shown group, taken from the Group extra in init; it builds the local version key
	 * "group-" + groupId and is sent as a string in every server call.
	 */
	private Integer groupId;

	/**
	 * Group name: used as the header title, copied onto each member, shown in the delete toast and
	 * handed to the rename screen.
	 */
	private String quanName;

	/**
	 * Version number read from the local database in onResume, or null when no row exists;
	 * GetQuanDataTask compares it with the server's number.
	 */
	private String versionNumber;

	private BriritraApplication appState;

	/**
	 * Performs every server call made by the tasks below; built in init from appState.
	 */
	private PengyouHttpOperate pho;

	private Button backButton;

	private TextView titleText;

	private Button nexStepButton;

	/**
	 * Holds only the most recent dialog from showWaitDialog; each call replaces it, and the tasks
	 * dismiss whatever it holds when they finish.
	 */
	private ProgressDialog waitingDialog;

	/**
	 * Opened and closed around each group of database calls rather than kept open.
	 */
	private DataBaseAdapter mdba;

	private TextView ownerNicknameView;

	private TextView groupCreateTime;

	private ImageView ownerAvatarView;

	private LinearLayout groupCreateView;

	private MemberListAdapter mla;

	/**
	 * Management-mode adapter over the same userList as mla; manageMemberView and
	 * DeleteQuanMemberTask swap it into memberListView.
	 */
	private ManageMemberAdapter mma;

	private ListView memberListView;

	private FrameLayout addMemberButton;

	private FrameLayout shieldButton;

	private FrameLayout manageMemberButton;

	private FrameLayout editGroupNameButton;

	private FrameLayout deleteGroupButton;

	private ImageView manageMemberImage;

	/**
	 * Serializable extra from the launching intent; its ask value "P" chooses unshield over
	 * shield.
	 */
	private Group group;

	/**
	 * Member written by GetReInviteInfoTask on the background thread and read again in its
	 * onPostExecute to address the SMS.
	 */
	private GroupMember gm;

	/**
	 * Raw list of non-owner GroupMember objects, recreated empty on every onResume; its indexes
	 * match the list rows, which the click listener and member deletion rely on.
	 */
	private ArrayList userList;
	
	/**
	 * Phone number from the "smsTarget" extra; only GetSmsMessageTask reads it.
	 */
	private String sendTarget;

	/** 服务器上的version信息,成员取到后才保存到本地 */
	private JSONObject versionJs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onCreateExcude() {

	}

	/**
	 * Queries the version table under "group-" + groupId (for example "group-12"). The loop keeps
	 * overwriting, so the last matching row's version_number wins. The result is null when there
	 * is no row. Exceptions are printed and do not propagate.
	 */
	private String getVersionNumber() {
		mdba.open();
		Cursor cursor = mdba.getVersionNumberByVersionName("group-" + groupId);
		String version = null;
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						version = cursor.getString(cursor
								.getColumnIndex("version_number"));
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			mdba.close();
		}
		return version;
	}

	@Override
	protected void getBundle() {

	}

	/**
	 * 填充活动信息。
	 * 
	 * @param users
	 * @throws JSONException
	 */
	private void fillActivityInfo(JSONArray users) throws JSONException {
		// Each member is tagged with the group name and the current user's nickname. A member
		// whose auth is "255" fills the owner header and is kept out of userList. For example,
		// three users with one "255" leave two list rows. Members are appended, so the empty list
		// from onResume keeps repeat loads from duplicating rows.
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = (JSONObject) users.get(i);
			final GroupMember gm = new GroupMember(user);
			gm.setGroupName(quanName);
			gm.setOwnerName(appState.getSharedate("nickname"));
			if (gm.getAuth().equals("255")) {
				fillOwnerInfo(gm);
			} else {
				userList.add(gm);
			}
		}
		mla = new MemberListAdapter(this, userList);
		memberListView.setAdapter(mla);
		memberListView.setOnItemClickListener(new memberListener());
	}

	/**
	 * Reads userList by the clicked position, which is valid only while the adapter was built from
	 * that same list.
	 */
	class memberListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GroupMember gm = (GroupMember) userList.get(position);
			goToMemberInfo(gm);

		}

	}

	/**
	 * Only the member's user id is passed, as "friendId"; the member screen has to look up the
	 * rest itself.
	 */
	private void goToMemberInfo(GroupMember gm) {
		Intent intent = new Intent(this, GroupMemberActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("friendId", gm.getUserId());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Fills the owner header with nickname and creation time. The avatar is fetched only when it
	 * is a non-empty string, and the view returned by getImageFromService is stored back into
	 * ownerAvatarView. Tapping the header opens the owner's member screen.
	 */
	private void fillOwnerInfo(final GroupMember gm) {
		ownerNicknameView.setText(gm.getNickName());
		String avatar = gm.getAvatar();
		String crateTime = gm.getTime();
		groupCreateTime.setText(crateTime);
		if (avatar != null && !avatar.equals("")) {
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			ownerAvatarView = appState.getImageFromService(avatar,
					ownerAvatarView, asyncImageLoader);
		}
		groupCreateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMemberInfo(gm);
			}
		});
	}

	/**
	 * Stores the whole member response under "group-" + groupId, so GetQuanMemberFromDbTask can
	 * later parse it and read its status and users keys.
	 */
	private void updateVersionValue(JSONObject js) throws JSONException {
		Log.d("httpjson", js.toString());
		String versionName = "group-" + groupId;
		String value = js.toString();
		mdba.open();
		mdba.updateVersionValue(versionName, value);
		mdba.close();
	}

	/**
	 * Takes version_name and version_number from the server's version JSON; version_number must be
	 * an integer there because of the cast. On any exception it waits one second on the calling
	 * thread and retries once. A second failure other than an interrupt is not caught here.
	 */
	private void updateVersionNumber(JSONObject js) throws JSONException {
		String versionName = (String) js.get("version_name");
		Integer versionNumber = (Integer) js.get("version_number");
		try {
			mdba.open();
			mdba.updateVersion(versionName, versionNumber.toString());
			mdba.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// 等待后重新执行一次
				TimeUnit.MILLISECONDS.sleep(1000);
				mdba.open();
				mdba.updateVersion(versionName, versionNumber.toString());
				mdba.close();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Reads the required "group" extra and the optional "smsTarget" extra. groupId and quanName
	 * are derived here, and fillHeader and the data tasks read them.
	 */
	@Override
	protected void init() {
		this.overridePendingTransition(R.anim.scale_in, R.anim.fade_out);
		appState = ((BriritraApplication) getApplication());
		pho = new PengyouHttpOperate(appState);
		mdba = new DataBaseAdapter(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		group = (Group) bundle.getSerializable("group");
		sendTarget = bundle.getString("smsTarget");
		Log.d("sms", "sendTarget="+sendTarget);
		Log.d("group args", "in  my" + group.toString());
		groupId = group.getGroupId();
		quanName = group.getGroupName();
	}

	@Override
	protected Activity getActivity() {

		return this;
	}

	/**
	 * Reloads on every resume, so returning from the add-member screen shows new members. The
	 * local version is read before the task starts so the comparison sees it. The wait dialog
	 * shown here is dismissed by whichever load path finishes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		userList = new ArrayList();
		versionNumber = getVersionNumber();
		showWaitDialog("加载中,请稍等。");
		new GetQuanDataTask().execute((Void[]) null);

	}

	/**
	 * Opens the group main screen with a custom transition; this activity is not finished, so it
	 * stays on the back stack.
	 */
	private void goToMainActivity() {
		Intent intent = new Intent(this, QuanMainActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.show_bottom, R.anim.scale_out);
	}

	/**
	 * Views are looked up on the activity, which works only because the inflated layout was
	 * already attached to contentView.
	 */
	@Override
	protected void fillContent(Context context, View contentView) {
		View content = LayoutInflater.from(context).inflate(
				R.layout.quan_member_list, null);
		((LinearLayout) contentView).addView(content);
		ownerNicknameView = ((TextView) findViewById(R.id.ownerNickname));
		groupCreateTime = ((TextView) findViewById(R.id.createTime));
		ownerAvatarView = (ImageView) findViewById(R.id.ownerAvatar);
		memberListView = (ListView) findViewById(R.id.memberList);
		groupCreateView = (LinearLayout) findViewById(R.id.groupCreate);
		contentView.setBackgroundColor(Color.WHITE);

	}

	/**
	 * Needs nexStepButton from fillHeader, because fillMemberListView at its end touches it. An
	 * ask of "P" shows the unshield label; null or any other value shows the shield label.
	 */
	@Override
	protected void fillFooter(Context context, View footerView) {
		final View contentView = LayoutInflater.from(context).inflate(
				R.layout.quan_edit_footer, null);
		((LinearLayout) footerView).addView(contentView);
		addMemberButton = (FrameLayout) findViewById(R.id.addMember);
		shieldButton = (FrameLayout) findViewById(R.id.shieldGroup);
		manageMemberButton = (FrameLayout) findViewById(R.id.manageMember);
		editGroupNameButton = (FrameLayout) findViewById(R.id.editQuanName);
		deleteGroupButton = (FrameLayout) findViewById(R.id.deleteQuan);
		TextView shieldText = (TextView) contentView
				.findViewById(R.id.shieldText);
		System.out.println("group  " + group.getAsk());
		if (group.getAsk() != null) {
			if (group.getAsk().equals("P")) {
				shieldText.setText("解除屏蔽");
			} else {
				shieldText.setText("屏蔽圈子");
			}
		} else {
			shieldText.setText("屏蔽圈子");
		}
		manageMemberImage = (ImageView) findViewById(R.id.manageMemberImage);
		addMemberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyQuanActivity.this,
						AddQuanActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group", group);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		manageMemberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				manageMemberView();
			}
		});
		shieldButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comparing from the literal also covers a null ask, which starts ShieldGroupTask.
				if ("P".equals(group.getAsk())) {
					new NotShieldGroupTask(MyQuanActivity.this).execute((Object[]) null);
				} else {
					new ShieldGroupTask(MyQuanActivity.this).execute((Object[]) null);
				}

			}
		});
		editGroupNameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyQuanActivity.this,
						AddQuanNameActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("groupId", groupId);
				bundle.putString("groupName", quanName);
				intent.putExtras(bundle);
				startActivity(intent);
				// This activity finishes after starting the rename screen, so back from there does
				// not return here.
				finish();
			}
		});
		deleteGroupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		fillMemberListView();

	}

	/**
	 * For the current user, drops the "group_C" update-cache entry and the "group_select" data
	 * cache, then inserts a fresh "group_C" entry with 1. userID must parse as an integer or
	 * Integer.valueOf throws.
	 */
	private void updateDataCache() {
		mdba.open();
		Integer userId = Integer.valueOf(appState.getSharedate("userID"));
		mdba.deleteUpdateCacheByKey(userId, "group_C");
		mdba.deleteDataCacheByKey(userId, "group_select");
		mdba.insertUpdateCache(userId, "group_C", 1, null);
		mdba.close();
	}

	/**
	 * Same cache reset as updateDataCache, plus removing the user's "message" update-cache entry;
	 * it runs after the group is deleted, shielded or unshielded.
	 */
	private void deleteUpdateDataCache() {
		mdba.open();
		Integer userId = Integer.valueOf(appState.getSharedate("userID"));
		mdba.deleteUpdateCacheByKey(userId, "group_C");
		mdba.deleteDataCacheByKey(userId, "group_select");
		mdba.insertUpdateCache(userId, "group_C", 1, null);
		mdba.deleteUpdateCacheByKey(userId, "message");
		mdba.close();
	}

	/**
	 * Same query as getVersionNumber but reads the value column, the JSON saved by
	 * updateVersionValue; the last row wins and null means none.
	 */
	private String getVersionValue(String versionName) {
		mdba.open();
		Cursor cursor = mdba.getVersionNumberByVersionName(versionName);
		String value = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("value"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		mdba.close();
		return value;
	}

	/**
	 * Confirming shows a new wait dialog and starts DeleteGroupTask; cancelling only closes the
	 * confirmation.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除");
		builder.setMessage("确定要删除这个圈子吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showWaitDialog("正在删除...");
				new DeleteGroupTask().execute((Void[]) null);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * deleteMemberFromGroup has already shown a wait dialog. Cancel dismisses it here, while
	 * confirm leaves the dismissal to DeleteQuanMemberTask.
	 */
	private void showDeleteMemberDialog(final GroupMember gm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除");
		builder.setMessage("确定要将" + gm.getNickName() + "从圈子中删除？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				new DeleteQuanMemberTask().execute(gm);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				waitingDialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Uses quanName as the title, so init must already have run.
	 */
	@Override
	protected void fillHeader(Context context, View headerView) {
		final View contentView = LayoutInflater.from(context).inflate(
				R.layout.two_button_header, null);
		((LinearLayout) headerView).addView(contentView);
		backButton = (Button) findViewById(R.id.leftButton);
		nexStepButton = (Button) findViewById(R.id.rightButton);
		nexStepButton.setText("圈博");
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(quanName);
	}

	/**
	 * Builds a fresh ProgressDialog each call; failures while showing are printed and leave the
	 * field holding the new, possibly unshown dialog.
	 */
	private void showWaitDialog(String content) {
		try {
			waitingDialog = new ProgressDialog(this);
			waitingDialog.setIcon(R.drawable.icon);
			waitingDialog.setMessage(content);
			waitingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores normal mode: the right button is visible and opens the post list for this group,
	 * back returns to the main screen, and the manage icon is unselected. It runs from fillFooter
	 * and from the management-mode back button.
	 */
	private void fillMemberListView() {
		nexStepButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMainActivity();
			}
		});
		nexStepButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyQuanActivity.this,
						QuanboListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group", group);
				System.out.println(group.getGroupName());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		manageMemberImage.setImageResource(R.drawable.manage_quan);

	}

	/**
	 * Row index saved by deleteMemberFromGroup; DeleteQuanMemberTask removes this index from
	 * userList, so the list must not change between the two.
	 */
	private int position;

	/**
	 * Shows the wait dialog first, records the row index, then asks for confirmation; the dialog
	 * is dismissed on cancel or when the delete task finishes.
	 */
	public void deleteMemberFromGroup(GroupMember gm, Integer position) {
		showWaitDialog("正在删除，请稍后。");
		this.position = position;
		showDeleteMemberDialog(gm);
	}

	/**
	 * The wait dialog shown here is dismissed on every branch of
	 * GetReInviteInfoTask.onPostExecute.
	 */
	public void getInviteMessage(GroupMember gm) {
		showWaitDialog("请稍后");
		new GetReInviteInfoTask().execute(gm);
	}

	/**
	 * 管理成员，主要包括删除、邀请等。
	 */
	private void manageMemberView() {
		mma = new ManageMemberAdapter(this, userList);
		memberListView.setAdapter(mma);
		manageMemberImage.setImageResource(R.drawable.manage_quan_select);
		nexStepButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				memberListView.setAdapter(new MemberListAdapter(
						MyQuanActivity.this, userList));
				fillMemberListView();
			}
		});
	}

	/**
	 * Opens the SMS composer with the text and the member's mobile filled in; the user still sends
	 * it.
	 */
	public void sendSms(GroupMember gm, String message) {
		Log.d("avatar", "mobile" + gm.getMobile());
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", message);
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", gm.getMobile());
		startActivity(sendIntent);
	}

	/**
	 * Same as the member overload, but takes a raw phone number.
	 */
	public void sendSms(String mobile, String message) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", message);
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", mobile);
		startActivity(sendIntent);
	}

	/**
	 * Deletes the group on the server for the current user. On status true it resets caches, shows
	 * a toast, opens the main screen and finishes. On false it shows the server's message; a null
	 * result or missing keys give the network-error toast.
	 */
	class DeleteGroupTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject js = null;
			try {
				js = pho.deleteGroupByGroupId(
						appState.getSharedate("userID"), groupId.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if (js != null) {
				try {
					boolean status = js.getBoolean("status");
					if (status == true) {
						// 更新本地的数据库
						deleteUpdateDataCache();
						Toast.makeText(MyQuanActivity.this,
								"删除圈子" + "\"" + quanName + "\"" + "成功。",
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(MyQuanActivity.this,
								QuanMainActivity.class);
						startActivity(intent);
						finish();
					} else {
						String message = js.getString("message");
						Toast.makeText(MyQuanActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MyQuanActivity.this,
							"网络异常,请重新尝试。", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			} else {
				Toast.makeText(MyQuanActivity.this, "网络异常,请重新尝试。",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts the add-member screen and finishes this activity from doInBackground; onPostExecute
	 * does nothing.
	 */
	class StartAddQuanTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			Intent intent = new Intent(MyQuanActivity.this,
					AddQuanActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("group", group);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Fetches the server version record for "group-" + groupId. The numbers are compared as
	 * strings because the local copy is stored via toString. For example, server 5 and local "5"
	 * read from the database, while server 5 and local null or "4" fetch from the network.
	 */
	class GetQuanDataTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject js = null;
			try {
				js = pho.getVersionByVersionName(
						"group-" + String.valueOf(groupId),
						appState.getSharedate("userID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			try {
				if (js != null) {
					Log.d("test", "http=" + js.get("version_number"));
					Log.d("test", "db =" + versionNumber);
					Integer httpVersionNumber = (Integer) js
							.get("version_number");
					String httpVersion = httpVersionNumber.toString();
					if (!httpVersion.equals(versionNumber)) {
						// 刷新数据
						versionJs = js;
						Log.d("test", "in if");
						new GetQuanMemberTask().execute((Void[]) null);
					} else {
						Log.d("test", "in else");
						new GetQuanMemberFromDbTask().execute((Void[]) null);
					}
				} else {
					try {
						waitingDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				waitingDialog.dismiss();
				Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Background exceptions are swallowed, so any failure arrives as null and shows the network
	 * toast. On success the version number is written before the value, then the list is filled.
	 */
	class GetQuanMemberTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject js = null;
			try {
				js = pho.getGroupMember(appState.getSharedate("userID"), groupId
						.toString());
			} catch (Exception e) {
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			try {
				waitingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (js != null) {
				try {
					boolean status = js.getBoolean("status");
					if (status == true) {
						// 更新成员数据
						updateVersionNumber(versionJs);
						updateVersionValue(js);
						JSONArray users = js.getJSONArray("users");
						fillActivityInfo(users);
					} else {
						String message = js.getString("message");
						Toast.makeText(MyQuanActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Any failure reading or parsing the stored value leaves js null, which shows the no-members
	 * toast instead of a network error.
	 */
	class GetQuanMemberFromDbTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... args) {
			JSONObject js = null;
			try {
				Log.i("test", "from db");
				String value = getVersionValue("group-"
						+ String.valueOf(groupId));
				js = new JSONObject(value);
			} catch (Exception e) {
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if (js != null) {
				try {
					boolean status = js.getBoolean("status");
					if (status == true) {
						// 填充成员数据
						JSONArray users = js.getJSONArray("users");
						fillActivityInfo(users);
					} else {
						String message = js.getString("message");
						Toast.makeText(MyQuanActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Log.d("test", "js =null");
				Toast.makeText(MyQuanActivity.this, "圈子未添加成员。",
						Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Removes the member on the server. On success it deletes userList[position]; because position
	 * is an int, remove works by index. It then rebuilds mma, resets the group caches and
	 * reattaches the adapter.
	 */
	class DeleteQuanMemberTask extends
			AsyncTask<GroupMember, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(GroupMember... members) {
			JSONObject js = null;
			try {
				GroupMember gm = members[0];
				js = pho.deleteMemberFromGroup(appState
						.getSharedate("userID"), groupId.toString(), gm
						.getUserId().toString());
			} catch (Exception e) {
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if (js != null) {
				try {
					boolean status = js.getBoolean("status");
					if (status == true) {

						userList.remove(position);
						mma = new ManageMemberAdapter(MyQuanActivity.this,
								userList);
						// 更新本地的数据库
						updateDataCache();
						memberListView.setAdapter(mma);
					} else {
						String message = js.getString("message");
						Toast.makeText(MyQuanActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(MyQuanActivity.this, "网络连接失败，请重新连接网络",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Requests the server's re-invite text for one member; on status true it opens the SMS
	 * composer addressed to that member with send_message.
	 */
	class GetReInviteInfoTask extends AsyncTask<GroupMember, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(GroupMember... members) {
			gm = members[0];
			JSONObject js = null;
			try {
				js = pho.getInviteMessage(appState.getSharedate("userID"),
						groupId.toString(), gm.getUserId().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			if (js != null) {
				Log.d("test", js.toString());
				try {
					if (js.getBoolean("status")) {
						sendSms(gm, js.getString("send_message"));
						waitingDialog.dismiss();
					} else {
						Toast.makeText(MyQuanActivity.this, "网络异常,请重新尝试。",
								Toast.LENGTH_SHORT).show();
						waitingDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyQuanActivity.this, "网络异常,请重新尝试。",
							Toast.LENGTH_SHORT).show();
					waitingDialog.dismiss();
				}
			} else {
				Toast.makeText(MyQuanActivity.this, "网络异常,请重新尝试。",
						Toast.LENGTH_SHORT).show();
				waitingDialog.dismiss();
			}
		}
	}

	/**
	 * onPreExecute shows the wait dialog and endTask dismisses it. doSuccess resets the caches,
	 * opens the main screen and finishes this activity.
	 */
	class ShieldGroupTask extends BriritraHttpAsyncTask {

		public ShieldGroupTask(Context context) {
			super(context);
		}

		@Override
		protected void endTask() {
			waitingDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			showWaitDialog("请稍后");
		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject js = null;
			try {
				js = pho.shieldGroup(appState.getSharedate("userID"), groupId
						.toString());
			} catch (Exception e) {
			}
			return js;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			deleteUpdateDataCache();
			Intent intent = new Intent(MyQuanActivity.this,
					QuanMainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Mirrors ShieldGroupTask but calls joinGroup to lift the shield.
	 */
	class NotShieldGroupTask extends BriritraHttpAsyncTask {

		public NotShieldGroupTask(Context context) {
			super(context);
		}

		@Override
		protected void endTask() {
			waitingDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			showWaitDialog("请稍后");
		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject js = null;
			try {
				js = pho
						.joinGroup(appState.getSharedate("userID"), groupId
								.toString());
			} catch (Exception e) {
			}
			return js;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			deleteUpdateDataCache();
			Intent intent = new Intent(MyQuanActivity.this,
					QuanMainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Fetches the group invite text and opens the SMS composer addressed to sendTarget; it shows
	 * no wait dialog.
	 */
	class GetSmsMessageTask extends BriritraHttpAsyncTask {
		
		public GetSmsMessageTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void endTask() {

		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject js = null;
			try {
				Log.d("sms", "in task");
				js = pho.getGroupInviteMessage(appState
						.getSharedate("userID"), groupId.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;

		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			Log.d("sms", js.toString());
			String sendMessage = js.getString("send_message");
			sendSms(sendTarget, sendMessage);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleImageCache();
	}

	/**
	 * For each listed member, looks up the avatar URL in the shared image cache. Only a still-live
	 * drawable is recycled and its entry removed; cleared references are left in place. The cache
	 * size is logged after each member.
	 */
	public void recycleImageCache() {
		for (int i = 0; i < userList.size(); i++) {
			GroupMember gm = (GroupMember) userList.get(i);
			String key = gm.getAvatar();
			SoftReference<Drawable> softReference = appState
					.getImageCache().get(key);
			if (softReference != null && softReference.get() != null) {
				Drawable drawable = softReference.get();
				appState.recycleDrawable(drawable);
				appState.getImageCache().remove(key);
			}

			Log.d("imagecache", "size=" + appState.getImageCache().size());
		}
	}

}
