/*
 * Lets the user pick group members from two child activities, device contacts and existing
 * friends, which are hosted through the LocalActivityManager inside containerBody, and then
 * submits the picks to the server. The selection maps are read from whichever child is current,
 * both when switching tabs and when submitting, and are kept in sendContactList and
 * sendFriendList. AddMemberOperate.showCount keeps selectedCount, which gates submission together
 * with a 50-member cap. AsyncLoader posts contacts as a JSON array and friends as comma-joined
 * ids. On success it refreshes the local cache and, if contacts were included, fetches invite text
 * and opens the SMS composer before finishing.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AddMemberInterface;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.Group;
import com.briritra.app.service.AddMemberReciver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddQuanActivity extends BaseActivity {

	private Button backButton;
	private Button nexStepButton;
	private TextView titleText;
	private LinearLayout containerBody;

	private Button addFromContact;
	private Button addFromQuanFriend;
	/**
	 * Names the child whose view is currently in containerBody; selectActivity reads it before
	 * switching to know which child to snapshot.
	 */
	private String inWhere = "from_contact";
	private String inWitchView;

	/**
	 * Total reported through showCount; goToNextStep refuses to submit while it is below 1.
	 */
	private Integer selectedCount = 0;// 选中了多少人
	private Integer contactCount = 0;
	private Integer friendCount = 0;
	private String groupId;
	private String quanName;
	private Group group;

	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	private DataBaseAdapter mdba;

	//选择的列表
	private HashMap sendFriendList;//添加的人
	private HashMap sendContactList;//添加的人

	private Button addMemberButton;
	private ProgressDialog waitingDialog;

	private AddMemberReciver amr;//监听添加成员的广播

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 处理向联系人那里要数据
	 */
	public HashMap getSendContactInfo() {
		// Reads a fresh selection only when the contact child is the current one; otherwise it
		// returns the copy saved by selectActivity when the user left the contact tab. The cast
		// relies on inWitchView matching the child last started, which the click handlers
		// guarantee by setting it just before selectActivity.
		if (inWitchView.equals("from_contact")) {
			Log.d("friend", "in  from_contact");
			LocalActivityManager lam = this.getLocalActivityManager();
			AddQuanFromContactActivity aqfca = (AddQuanFromContactActivity) lam
					.getCurrentActivity();
			// This becomes null if the contact list has not finished loading, because
			// getContactList returns null while its adapter is unset.
			sendContactList = aqfca.getContactList();
		}
		Log.d("friend", "in from friend" + sendContactList);
		return sendContactList;

	}

	/**
	 * 向圈友那里要数据
	 */
	public HashMap getSendFriendInfo() {
		// Same pattern as getSendContactInfo: a live read from the friend child when it is
		// current, else the snapshot taken when leaving the friend tab.
		if (inWitchView.equals("from_friend")) {
			Log.d("friend", "in from friend");
			LocalActivityManager lam = this.getLocalActivityManager();
			AddQuanFromQuanFriendActivity aqffa =(AddQuanFromQuanFriendActivity) lam
					.getCurrentActivity();
			sendFriendList = aqffa.getFriendList();
			Log.d("friend", "in from friend" + sendFriendList);

		}
		return sendFriendList;

	}

	/**
	 * 调用另外一个子类Activity
	 * 
	 * @param which
	 *            : 子类Activity的名字
	 */
	private void selectActivity(String which) {
		// Switching tabs snapshots the outgoing child's selection first, because once the other
		// child is started getCurrentActivity points to it and the old map could no longer be
		// reached.
		if (which.equals("from_contact")) {
			// 选择通讯录列表
			Log.d("beni",System.currentTimeMillis() + "select on");
			addFromContact.setTextColor(Color.WHITE);
			addFromQuanFriend.setTextColor(Color.BLACK);
			addFromContact
					.setBackgroundResource(R.drawable.left_group_select_button);
			addFromQuanFriend
					.setBackgroundResource(R.drawable.right_group_button);

			containerBody.removeAllViews();
			Log.d("friend", "in witch=" + inWitchView);
			// inWhere still names the previous child at this point. On the first call from
			// onCreateExcude it holds its initial "from_contact", so no snapshot is attempted
			// before any child exists.
			if (inWhere.equals("from_friend")) {
				Log.d("friend", "in select contact");
				LocalActivityManager lam = this.getLocalActivityManager();
				AddQuanFromQuanFriendActivity aqffa = (AddQuanFromQuanFriendActivity) lam
						.getCurrentActivity();
				sendFriendList = aqffa.getFriendList();

			}
			// The child is started under the fixed id "from_contact", and its window's decor view
			// becomes the only view in containerBody.
			containerBody.addView(this.getLocalActivityManager()
					.startActivity(
							"from_contact",
							new Intent(this, AddQuanFromContactActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
					.getDecorView());
			// Updated only after the new child is running, so the next switch snapshots the right
			// one.
			inWhere = "from_contact";
			Log.d("beni",System.currentTimeMillis() + "select down");
		} else if (which.equals("from_friend")) {
			// 选择圈子列表
			addFromContact.setTextColor(Color.BLACK);
			addFromQuanFriend.setTextColor(Color.WHITE);
			addFromContact.setBackgroundResource(R.drawable.left_group_button);
			addFromQuanFriend
					.setBackgroundResource(R.drawable.right_group_select_button);

			containerBody.removeAllViews();
			Log.d("friend", "in witch=" + inWitchView);
			// Leaving the contact tab saves its selection so getSendContactInfo can still return
			// it while the friend tab is shown.
			if (inWhere.equals("from_contact")) {
				Log.d("friend", "in  from_contact");
				LocalActivityManager lam = this.getLocalActivityManager();
				AddQuanFromContactActivity aqfca = (AddQuanFromContactActivity) lam
						.getCurrentActivity();
				sendContactList = aqfca.getContactList();
			}
			containerBody.addView(this.getLocalActivityManager()
					.startActivity(
							"from_friend",
							new Intent(this,
									AddQuanFromQuanFriendActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
					.getDecorView());
			inWhere = "from_friend";
		}
	}

	@Override
	protected void fillHeader(Context context, View content) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.two_button_header, null);
		((LinearLayout) content).addView(contentView);
		backButton = (Button) findViewById(R.id.leftButton);
		nexStepButton = (Button) findViewById(R.id.rightButton);
		nexStepButton.setText("完成");
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("添加圈子成员");
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AddQuanActivity.this.finish();
			}
		});
		// The header's right button is hidden; submission is done from the footer's
		// addMemberButton instead.
		nexStepButton.setVisibility(View.GONE);
	}
	/**
	 * 完成本界面中的所有任务
	 */
	private void goToNextStep() {
		// These locals shadow the fields and hold the sizes of the maps actually read; they drive
		// the 50-member limit, while the minimum check uses selectedCount from the broadcast.
		Integer friendCount = 0;
		Integer contactCount = 0;

		HashMap sendMap = new HashMap();

		HashMap addList = this.getSendContactInfo();
		String mobileList = "";
		ArrayList sendData = new ArrayList();
		if(addList != null){
			// Each value is a map holding "mobile" and "nickname". The mobiles are also joined
			// with a trailing ";", so "111" and "222" give "111;222;", which later serves as the
			// SMS address.
			contactCount = addList.size();
			// 遍历hash表
			Iterator entries = addList.entrySet().iterator();
			while (entries.hasNext()) {
				HashMap val = (HashMap) ((Map.Entry) entries.next()).getValue();
				mobileList = mobileList + val.get("mobile") + ";";
				JSONObject data = new JSONObject();
				try {
					data.put("mobile", val.get("mobile"));
					data.put("nickname", val.get("nickname"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendData.add(data);
			}
		}
		String friendId = null;
		HashMap addFriendList = this.getSendFriendInfo();
		if(addFriendList != null){
			friendCount = addFriendList.size();
			// 遍历hash表
			Iterator entries = addFriendList.entrySet().iterator();
			// Friend values are Integer ids joined by commas, e.g. 5 and 9 give "5,9". friendId
			// stays null when no friends are selected.
			int i = 0;
			while (entries.hasNext()) {
				Integer val = (Integer) ((Map.Entry) entries.next()).getValue();
				Log.d("friend", "val" + i);
				if (i == 0) {
					friendId = val.toString();
				} else {
					friendId = friendId + "," + val.toString();
				}
				i++;
			}
		}
		JSONArray js = new JSONArray(sendData);
		Log.d("test",js.toString());
		sendMap.put("json", js);
		sendMap.put("friendId",friendId);
		if(selectedCount<1){
			Toast.makeText(this,"请选择要添加的成员",Toast.LENGTH_LONG).show();
		}else if(friendCount+contactCount>50){
			Toast.makeText(this,"一个圈子最多添加50个成员",Toast.LENGTH_LONG).show();
		}else{
		//有联系人时需要发送短信通知
		if (sendData.size() > 0) {
			new AsyncLoader(true, mobileList).execute(sendMap);
		} else {
			new AsyncLoader(false, mobileList).execute(sendMap);
		}
		// The non-cancelable dialog is closed either by AsyncLoader on failure or no-SMS success,
		// or by GetSmsMessageTask.endTask.
		showWaitDialog("请稍等");
		}
	}

	private void showWaitDialog(String content) {
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage(content);
		waitingDialog.setCancelable(false);
		waitingDialog.show();
	}

	@Override
	protected void fillFooter(Context context, View footer) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.add_member_footer, null);
		((LinearLayout) footer).addView(contentView);
		addMemberButton = (Button) contentView
				.findViewById(R.id.addMemberButton);
		addMemberButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToNextStep();
			}

		});
	}

	@Override
	protected void fillContent(Context context, View content) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.add_quan_main, null);
		((LinearLayout) content).addView(contentView);
		addFromContact = (Button) findViewById(R.id.addFromContact);
		addFromQuanFriend = (Button) findViewById(R.id.addFromQuanFriend);
		addFromContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inWitchView = "from_contact";
				selectActivity(inWitchView);
			}
		});
		addFromQuanFriend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				inWitchView = "from_friend";
				selectActivity(inWitchView);
			}
		});

		containerBody = (LinearLayout) findViewById(R.id.containerBody);

	}

	@Override
	protected void onCreateExcude() {
		Log.d("beni",System.currentTimeMillis() + "excude on");
		inWitchView = "from_contact";
		selectActivity(inWitchView);
		Log.d("beni",System.currentTimeMillis() + "excude down");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in init.
		unregisterReceiver(amr);
		Log.d("finish", "addquan");
	}

	/**
	 * 获得buddle
	 */
	@Override
	protected void getBundle() {
		// 获得群组的ID
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Two extras layouts are accepted: a serialized Group, or separate "quanName" and
		// "groupId" strings.
		group = (Group) bundle.getSerializable("group");
		if(group != null){
			//provider bundle
			groupId = group.getGroupId().toString();
			quanName = group.getGroupName();
		}else{
			//normal bundle
			quanName = bundle.getString("quanName");
			bundle.putString("quanName", quanName);
			groupId = bundle.getString("groupId");
		}
		
	}

	/**
	 * 初始化
	 */
	@Override
	protected void init() {
		appState = ((BriritraApplication) getApplicationContext());
		pho = new PengyouHttpOperate(appState);
		mdba = new DataBaseAdapter(this);
		// These start out empty so the getters return a map even before any tab switch has stored
		// a snapshot.
		sendFriendList = new HashMap();
		sendContactList = new HashMap();

		// 动态注册广播
		amr = new AddMemberReciver(this, new AddMemberOperate());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("briritra.add.member.reciver");
		this.registerReceiver(amr, intentFilter);
		Log.d("beni",System.currentTimeMillis() + "in it");
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	private void updateDataCache() {
		mdba.open();
		// userID is stored as a string; a non-numeric value would throw NumberFormatException
		// here.
		Integer userId = Integer.valueOf(appState
				.getSharedate("userID"));
		// Clears this user's "group_C" update marker and "group_select" cached data, then writes a
		// fresh "group_C" entry with value 1.
		mdba.deleteUpdateCacheByKey(userId, "group_C");
		mdba.deleteDataCacheByKey(userId, "group_select");
		mdba.insertUpdateCache(userId, "group_C", 1,
				null);
		mdba.close();
	}

	/**
	 * 发送短信
	 * 
	 * @param mobile
	 * @param message
	 */
	public void sendSms(String mobile, String message) {
		// Opens the messaging app with the body prefilled; the address may hold several numbers
		// separated by ";". This activity finishes right after launching it.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", message);
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", mobile);
		this.startActivity(sendIntent);
		this.finish();
	}

	/**
	 * 获得短信内容
	 * 
	 */
	class GetSmsMessageTask extends BriritraHttpAsyncTask {

		private String sendTarget;

		public GetSmsMessageTask(Context context, String sendTarget) {
			super(context);
			this.sendTarget = sendTarget;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void endTask() {
			// Dismisses the dialog opened in goToNextStep, which AsyncLoader leaves showing when
			// it starts this task.
			waitingDialog.dismiss();
		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject r = null;
			try {

				Log.d("sms", "in task");
				// Any exception is printed and leaves r null.
				r = pho.getGroupInviteMessage(
						appState.getSharedate("userID"),
						groupId.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return r;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			Log.d("sms", js.toString());
			// The response must carry "send_message"; otherwise getString throws JSONException.
			String sendMessage = js.getString("send_message");
			sendSms(sendTarget, sendMessage);
		}
	}

	class AddMemberOperate implements AddMemberInterface {

		@Override
		public void addMember(Integer memberId) {

		}

		@Override
		public void minusMember(Integer memberId) {

		}

		@Override
		public void showCount(Integer contactCount, Integer frendCount) {
			// A null argument keeps the previous count for that source, so each child can report
			// only its own. Example: contacts 3 stored earlier, then showCount(null, 2) gives 3 +
			// 2 = 5.
			if (contactCount != null) {
				AddQuanActivity.this.contactCount = contactCount;
			}
			if (frendCount != null) {
				AddQuanActivity.this.friendCount = frendCount;
			}
			selectedCount = AddQuanActivity.this.contactCount
					+ AddQuanActivity.this.friendCount;
			addMemberButton.setText("选择了" + String.valueOf(selectedCount) + "个成员");
		}
	}

	class AsyncLoader extends AsyncTask<HashMap, Void, JSONObject> {
		private Boolean sendSms;
		private String mobileList;

		public AsyncLoader(Boolean sendSms, String mobileList) {
			this.sendSms = sendSms;
			this.mobileList = mobileList;
		}

		@Override
		protected JSONObject doInBackground(HashMap... params) {
			JSONObject js = null;
			try {

				String userID = appState
						.getSharedate("userID");
				// 处理圈友uid
				String friendId = (String) params[0].get("friendId");
				JSONArray json = (JSONArray) params[0].get("json");
				// Friends go as a comma-separated id string (possibly null) and contacts as the
				// JSON array text.
				js = pho.setGroupUser(userID, groupId, friendId,json.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			// A null result means the request threw or returned nothing.
			if (js == null) {// 错误处理 网络错误
				Toast.makeText(AddQuanActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
				waitingDialog.dismiss();
			} else {
				try {
					if (js.getBoolean("status")) {
						// 更新数据

						updateDataCache();
						// 发短信
						if (sendSms) {
							new GetSmsMessageTask(AddQuanActivity.this,
									mobileList).execute((Object[]) null);
							Toast.makeText(AddQuanActivity.this, "发送短信通知,等待确认。",
									Toast.LENGTH_LONG).show();
						} else {
							waitingDialog.dismiss();
							AddQuanActivity.this.finish();
						}
					} else {
						// 取消提示框
						waitingDialog.dismiss();
						appState.showDialog(AddQuanActivity.this, "错误",
								js.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(AddQuanActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG)
							.show();
					waitingDialog.dismiss();
				}
			}
		}
	}
}
