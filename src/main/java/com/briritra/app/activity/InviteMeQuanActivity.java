/*
 * Shows a group the user has been invited to, with its owner and members, and lets the user join
 * or decline. Loading compares the locally stored version number for "group-<groupId>" with the
 * server's, which GetQuanDataTask fetches. On a mismatch GetQuanMemberTask downloads the members
 * and saves both the version number and the raw reply; otherwise GetQuanMemberFromDbTask reparses
 * the saved reply. Both paths end in fillActivityInfo, which puts the owner in the header and
 * everyone else in the list. Join and decline each call the server, flag cache keys for refresh
 * and move on to QuanMainActivity. One waitingDialog field is shared, and the last task of each
 * chain dismisses it.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.JoinedQuanMemberListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.GroupMember;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteMeQuanActivity extends BaseActivity
{
	private String quanName;
	private int position;

	/** 本地保存的version信息 */
	private String versionNumber;
	private Button notJoinButton;
	private Button joinButton;
	private Button backButton;
	private Button nexStepButton;
	private TextView titleText;

	/**
	 * Serialized Group taken from the starting intent; its id and name drive every request and the
	 * header title.
	 */
	private Group group;
	/**
	 * Dialog most recently shown by showWaitDialog; each chain's final onPostExecute dismisses
	 * whichever one this field holds.
	 */
	private ProgressDialog waitingDialog;
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	private DataBaseAdapter mdba;
	private LinearLayout groupCreateView;
	private ListView memberListView;
	private TextView ownerNicknameView;
	private ImageView ownerAvatarView;
	/** 圈子编号 */
	private Integer groupId;
	/**
	 * Non-owner GroupMember objects in reply order; the list adapter, MemberOnClickListener and
	 * recycleImageCache all index into it.
	 */
	private ArrayList userList;
	/** 服务器上的version信息,成员取到后才保存到本地 */
	private JSONObject versionJs;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected void onCreateExcude()
	{
		// Read before the server check so GetQuanDataTask can compare against it; null when no
		// local row exists, which never equals the server string and so forces a download.
		this.versionNumber = this.getVersionNumber();
		this.showWaitDialog("加载中,请稍等。");
		new GetQuanDataTask().execute((Void[]) null);

	}

	@Override
	protected void getBundle()
	{

	}

	@Override
	protected void init()
	{
		this.overridePendingTransition(R.anim.scale_in, R.anim.fade_out);
		this.appState = (BriritraApplication)getApplication();
		this.pho = new PengyouHttpOperate(this.appState);
		this.mdba = new DataBaseAdapter(this);
		Intent intent = this.getIntent();
		// The starting intent must carry a serialized Group under "group"; its id builds the
		// version name and every server request.
		this.group = (Group)intent.getExtras().getSerializable("group");
		Log.d("group args", "inviteMeQuan" + group.toString());
		this.groupId = group.getGroupId();
		this.quanName = group.getGroupName();
		this.userList = new ArrayList();

	}

	@Override
	protected Activity getActivity()
	{
		return this;
	}

	@Override
	protected void fillHeader(Context context, View headerView)
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.two_button_header, null);
		((LinearLayout)headerView).addView(contentView);
		this.backButton = (Button)this.findViewById(R.id.leftButton);
		this.nexStepButton = (Button)this.findViewById(R.id.rightButton);
		// The right header button is hidden, so back is the only usable header button.
		this.nexStepButton.setVisibility(View.GONE);
		this.nexStepButton.setText("圈博");
		this.titleText = (TextView)this.findViewById(R.id.title);
		this.titleText.setText(quanName);
		this.backButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				InviteMeQuanActivity.this.finish();
				// Exit animation mirrors the scale_in/fade_out pair applied in init.
				InviteMeQuanActivity.this.overridePendingTransition(R.anim.show_bottom, R.anim.scale_out);
			}});	
	}

	@Override
	protected void fillContent(Context context, View contentView)
	{
		View content = LayoutInflater.from(context).inflate(R.layout.quan_member_list, null);
		((LinearLayout)contentView).addView(content);
		this.ownerNicknameView = (TextView)findViewById(R.id.ownerNickname);
		this.ownerAvatarView = (ImageView)findViewById(R.id.ownerAvatar);
		this.memberListView = (ListView)findViewById(R.id.memberList);
		this.groupCreateView = (LinearLayout)findViewById(R.id.groupCreate);
		this.memberListView.setOnItemClickListener(new MemberOnClickListener());
		contentView.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void fillFooter(Context context, View footerView)
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.invite_quan_footer, null);
		((LinearLayout)footerView).addView(contentView);
		this.joinButton=(Button)contentView.findViewById(R.id.joinButton);
		this.notJoinButton = (Button)contentView.findViewById(R.id.notJoinButton);
		this.joinButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				doJoin();
			}});
		this.notJoinButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				doNotJoin();
			}});
	}

	/** 获取圈子version数据的AsyncTask */
	class GetQuanDataTask extends AsyncTask<Void, Void, JSONObject>
	{
		/**
		 * Fetches the server's version record; any exception becomes null, which onPostExecute
		 * reports as a network failure.
		 */
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject js;

			try
			{
				// Version names are "group-" plus the id, e.g. "group-42" for groupId 42, the same
				// key the local rows use.
				js = pho.getVersionByVersionName("group-" + String.valueOf(groupId),
						appState.getSharedate("userID"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				js = null;
			}
			return js;
		}

		protected void onPostExecute(JSONObject js)
		{
			try
			{
				if(js != null)
				{
					Log.d("test", "http=" + js.get("version_number"));
					Log.d("test", "db =" + versionNumber);
					// Compared as text with the local value, e.g. server 3 against local "3" uses
					// the cached members, while local "2" or no local row triggers a download.
					Integer httpVersionNumber = (Integer)js.get("version_number");
					String httpVersion = httpVersionNumber.toString();

					// The waiting dialog stays up on both branches; the follow-up task dismisses
					// it.
					if(!httpVersion.equals(versionNumber))
					{
						// Kept so the version number is saved only after the members arrive; a
						// failed download then leaves the old local version and the next load
						// retries the server.
						versionJs = js;
						Log.d("test", "in if");
						new GetQuanMemberTask().execute((Void[]) null);
					}
					else
					{
						Log.d("test", "in else");
						new GetQuanMemberFromDbTask().execute((Void[]) null);
					}
				}
				else
				{
					waitingDialog.dismiss();
					Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}
			}
			catch(JSONException e)
			{
				waitingDialog.dismiss();
				Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}

	class GetQuanMemberFromDbTask extends AsyncTask<Void, Void, JSONObject>
	{

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject js = null;

			try
			{
				Log.i("test", "from db");
				// Reads back the member reply saved by updateVersionValue; a missing or unparsable
				// value hits the swallowed exception and leaves js null, shown below as an empty
				// group.
				String value = getVersionValue("group-" + String.valueOf(groupId));
				js = new JSONObject(value);
			}
			catch(Exception e)
			{}

			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js)
		{
			// Dismissed first so the dialog closes on every outcome, including an empty cache.
			waitingDialog.dismiss();
			if(js != null)
			{
				boolean status = false;
				try
				{
					status = js.getBoolean("status");

					if(status)
					{
						// The saved reply has the same shape as a fresh one, so the same status
						// and "users" handling applies.
						fillActivityInfo(js.getJSONArray("users"));
					}
					else
					{
						Toast.makeText(InviteMeQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				// 数据库中没有数据,显示出圈子范围内没有人
				Log.d("test", "js =null");
				Toast.makeText(InviteMeQuanActivity.this, "圈子未添加成员。", Toast.LENGTH_LONG).show();
			}

		}

	}

	/** 获取圈子成员信息的AsyncTask */
	class GetQuanMemberTask extends AsyncTask<Void, Void, JSONObject>
	{
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject js = null;
			try
			{
				// Exceptions are swallowed; any failure ends in the network toast below.
				js = pho.getGroupMember(appState.getSharedate("userID"), groupId.toString());
			}
			catch(Exception e)
			{}

			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js)
		{
			waitingDialog.dismiss();
			if(js != null)
			{
				boolean status = false;
				try
				{
					status = js.getBoolean("status");

					if(status)
					{
						// Both writes happen only after a true status, so the stored version and
						// value always describe a successful download.
						updateVersionNumber(versionJs);
						updateVersionValue(js);
						JSONArray users = js.getJSONArray("users");
						fillActivityInfo(users);

					}
					else
					{
						Toast.makeText(InviteMeQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				// 数据连接出现问题
				Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();

			}

		}

	}

	/** 加入圈子 */
	private void doJoin()
	{
		// A new dialog replaces the field; JoinGroupTask dismisses it when it ends.
		showWaitDialog("请稍后");
		new JoinGroupTask().execute((Void[]) null);
	}

	/** 不加入圈子 */
	private void doNotJoin()
	{
		showWaitDialog("请稍后");
		new NotJoinGroupTask().execute((Void[]) null);
	}

	class JoinGroupTask extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject js = null;
			try
			{
				js = pho.joinGroup(appState.getSharedate("userID"), groupId.toString());
			}
			catch(Exception e)
			{}

			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js)
		{
			boolean status = false;

			waitingDialog.dismiss();
			if(js != null)
			{
				try
				{
					status = js.getBoolean("status");
					if(status)
					{
						// Joining flags both group_C and group_Y for refresh, while declining
						// flags only group_Y.
						updateDataCache("group_C");
						updateDataCache("group_Y");
						Intent intent = new Intent(InviteMeQuanActivity.this, QuanMainActivity.class);
						startActivity(intent);
						// Finishing drops this screen, so back from QuanMainActivity does not
						// return to the invitation.
						InviteMeQuanActivity.this.finish();
					}
					else
					{
						Toast.makeText(InviteMeQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();

				}
			}
			else
			{
				Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}

	class NotJoinGroupTask extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject js = null;
			try
			{
				js = pho.doNotJoinGroup(appState.getSharedate("userID"), groupId.toString());
			}
			catch(Exception e)
			{}
			return js;
		}
		protected void onPostExecute(JSONObject js)
		{
			boolean status = false;

			waitingDialog.dismiss();
			if(js != null)
			{
				try
				{
					status = js.getBoolean("status");
					if(status)
					{
						updateDataCache("group_Y");
						Intent intent = new Intent(InviteMeQuanActivity.this, QuanMainActivity.class);
						startActivity(intent);
						InviteMeQuanActivity.this.finish();
					}
					else
					{
						Toast.makeText(InviteMeQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();

				}
			}
			else
			{
				Toast.makeText(InviteMeQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}

	}

	/** 加入或不加入圈子后更新数据缓存标记 */
	private void updateDataCache(String key)
	{
		// The delete before the insert keeps the flag for this user and key from being written
		// twice; the database is opened and closed around each call.
		this.mdba.open();
		Integer userId = Integer.valueOf(this.appState.getSharedate("userID"));
		mdba.deleteUpdateCacheByKey(userId, key);
		mdba.insertUpdateCache(userId, key, 1, null);
		this.mdba.close();
	}

	/** 更新本地保存的version值 */
	private void updateVersionValue(JSONObject js) throws JSONException
	{
		Log.d("httpjson", js.toString());
		// Same version name that GetQuanMemberFromDbTask reads back; the whole reply, status
		// included, is stored as text.
		String versionName = "group-" + this.groupId;
		String value = js.toString();
		this.mdba.open();
		this.mdba.updateVersionValue(versionName, value);
		this.mdba.close();
	}

	/** 更新本地保存的version号 */
	private void updateVersionNumber(JSONObject js) throws JSONException
	{
		// The name comes from the server record, so later lookups find it only if it matches
		// "group-<groupId>".
		String versionName = (String)js.get("version_name");
		Integer versionNumber = (Integer)js.get("version_number");
		this.mdba.open();
		this.mdba.updateVersion(versionName, versionNumber.toString());
		this.mdba.close();
	}

	private void showWaitDialog(String content)
	{
		// Each call builds a new dialog and overwrites the field; an earlier dialog still showing
		// is no longer referenced here.
		this.waitingDialog = new ProgressDialog(this);
		this.waitingDialog.setIcon(R.drawable.icon);
		this.waitingDialog.setMessage(content);
		this.waitingDialog.show();
	}

	/** 获取versionNumber值 */
	private String getVersionNumber()
	{
		this.mdba.open();
		Cursor cursor;
		String version = null;
		cursor = mdba.getVersionNumberByVersionName("group-" + this.groupId);

		try
		{
			// If several rows match, the loop leaves the last row's version_number.
			if(cursor != null && cursor.moveToFirst())
			{
				do
				{
					int versionIdInt = cursor.getColumnIndex("version_number");
					version = cursor.getString(versionIdInt);

				}
				while(cursor.moveToNext());
			}
			this.mdba.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Returns null on error, which GetQuanDataTask treats as no local version; the finally
			// block still closes the cursor.
			return null;
		}
		finally
		{
			cursor.close();
		}
		return version;
	}

	private void fillActivityInfo(JSONArray users) throws JSONException
	{
		for(int i = 0; i < users.length(); i++)
		{
			JSONObject user = (JSONObject)users.get(i);
			GroupMember gm = new GroupMember(user);
			// Auth "255" marks the owner, shown in the header rather than the list; the others are
			// appended in reply order, so list positions match userList indices.
			if(gm.getAuth().equals("255"))
			{
				// 填充圈主的信息
				fillOwnerInfo(gm);
			}
			else
			{
				userList.add(gm);
			}
		}
		memberListView.setAdapter(new JoinedQuanMemberListAdapter(InviteMeQuanActivity.this, userList));
	}

	private void fillOwnerInfo(final GroupMember gm)
	{
		this.ownerNicknameView.setText(gm.getNickName());
		if(gm.getAvatar().equals(""))
		{

		}
		String avatar = gm.getAvatar();
		Log.d("test11", "avatar" + avatar);
		if(avatar != null && !avatar.equals(""))
		{
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			// The view returned by getImageFromService replaces the owner avatar field.
			this.ownerAvatarView = appState.getImageFromService(avatar, ownerAvatarView, asyncImageLoader);
		}
		else
		{
			this.ownerAvatarView.setImageResource(R.drawable.default_avatar);
		}

		// Tapping the owner's header row opens the same member screen as tapping a list row.
		this.groupCreateView.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				goToMemberInfo(gm);
			}
		});
	}

	/** 获取本地数据库中的value值 */
	private String getVersionValue(String versionName)
	{
		String value = null;
		this.mdba.open();
		// Reads the same row as getVersionNumber but takes the "value" column; the last matching
		// row wins, and null means nothing is stored.
		Cursor cursor = this.mdba.getVersionNumberByVersionName(versionName);
		if(cursor != null && cursor.moveToFirst())
		{
			do
			{
				int valueIdInt = cursor.getColumnIndex("value");
				value = cursor.getString(valueIdInt);

			}
			while(cursor.moveToNext());
		}
		if(cursor != null)
		{
			cursor.close();
		}
		this.mdba.close();
		return value;
	}

	// 查看圈子成员信息
	class MemberOnClickListener implements AdapterView.OnItemClickListener
	{

		public void onItemClick(AdapterView<?> adapter, View v, int positon, long id)
		{
			// The position indexes userList directly, the list the adapter was built from.
			GroupMember gm = (GroupMember)userList.get(positon);
			goToMemberInfo(gm);
		}

	}

	private void goToMemberInfo(GroupMember gm)
	{
		Intent intent = new Intent(this, GroupMemberActivity.class);
		Bundle bundle = new Bundle();
		// GroupMemberActivity receives only the member's user id, under "friendId".
		bundle.putInt("friendId", gm.getUserId());
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	// 关闭activity时，将imageCache中的图片数据释放掉
	protected void onDestroy()
	{
		super.onDestroy();
		recycleImageCache();
	}

	public void recycleImageCache()
	{
		// Only list members are walked. For each avatar whose soft reference still holds a
		// drawable, the drawable is recycled and its key removed from the shared cache. Cleared
		// references stay in the map.
		for(int i = 0; i < userList.size(); i++)
		{
			GroupMember gm = (GroupMember)userList.get(i);
			String key = gm.getAvatar();
			SoftReference<Drawable> softReference = this.appState.getImageCache().get(key);

			if(softReference != null)
			{
				if(softReference.get() != null)
				{
					Drawable drawable = softReference.get();
					this.appState.recycleDrawable(drawable);
					this.appState.getImageCache().remove(key);
					Log.d("imagecache", "size=" + this.appState.getImageCache().size());
				}
			}

		}

	}

}
