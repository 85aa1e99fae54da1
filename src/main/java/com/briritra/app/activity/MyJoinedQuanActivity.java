/*
 * Shows a group the user has joined, with the owner in a header row, the other members in a list,
 * and buttons to shield, unshield or leave the group. Loading runs as chained async tasks. The
 * server's version for "group-<id>" is compared with the locally cached one. Then the member JSON
 * is either fetched from the network and cached with the new version, or read back from the local
 * cache. The shield, unshield and exit actions each reset the user's local group cache and return
 * to QuanMainActivity. Every network step shows a progress dialog that the step's onPostExecute
 * dismisses.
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

public class MyJoinedQuanActivity extends BaseActivity {
	private Button backButton;
	private Button nexStepButton;
	private Button shieldButton;
	private Button exitButton;
	private ListView memberListView;
	private LinearLayout groupCreateView;
	private TextView titleText;
	private TextView ownerNicknameView;
	private ImageView ownerAvatarView;
	private ProgressDialog waitingDialog;
	private PengyouHttpOperate pho;
	private BriritraApplication appState;
	private DataBaseAdapter mdba;
	private Group group;
	private String quanName;
	/**
	 * Taken from the Group extra in init; it forms the cache and version key "group-<id>", for
	 * example 42 gives "group-42".
	 */
	private Integer groupId;
	/**
	 * Holds only non-owner members, in server order, so list positions index it directly.
	 */
	private ArrayList userList;
	/**
	 * The group's ask value; "P" selects the unshield behaviour in fillFooter.
	 */
	private String type;
	/**
	 * Locally cached version string for this group, or null when nothing is cached yet.
	 */
	private String versionNumber;
	private JSONObject versionJs; //服务器上的版本信息,成员取到后才保存
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onCreateExcude(){
		// Both getVersionNumber and the task rely on mdba and groupId, so init must already have
		// run when this is called.
		this.versionNumber = getVersionNumber();
		this.showWaitDialog("加载中,请稍等。");
		// The dialog stays up across this task and the member task it starts; only the member
		// task, or a failure here, dismisses it.
		new GetQuanDataTask().execute((Void[]) null); //使用该线程访问网络
	}

	@Override
	protected void getBundle() {
		
	}

	@Override
	protected void init() {
		this.overridePendingTransition(R.anim.scale_in, R.anim.fade_out);
		this.appState = (BriritraApplication) getApplication();
		this.pho = new PengyouHttpOperate(appState);
		this.mdba = new DataBaseAdapter(this);
		Intent intent = this.getIntent();
		// Throws if the intent carries no extras, because the whole screen is built from this
		// Group.
		this.group = (Group) intent.getExtras().getSerializable("group");
		this.groupId = group.getGroupId();
		this.type = group.getAsk();
		this.quanName = group.getGroupName();
		this.userList = new ArrayList();
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		LayoutInflater li = LayoutInflater.from(context);		
		View v = li.inflate(R.layout.two_button_header, null);
		((LinearLayout)headerView).addView(v);
		backButton = (Button) findViewById(R.id.leftButton);
		nexStepButton = (Button) findViewById(R.id.rightButton);
		nexStepButton.setText("圈博");
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(quanName);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.show_bottom, R.anim.scale_out);
			}
		});	
		nexStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyJoinedQuanActivity.this, QuanboListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("group", group);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		LayoutInflater li = LayoutInflater.from(context);		
		View v = li.inflate(R.layout.quan_member_list, null);
		((LinearLayout)contentView).addView(v);
		this.ownerNicknameView = (TextView) findViewById(R.id.ownerNickname);
		this.ownerAvatarView = (ImageView) findViewById(R.id.ownerAvatar);
		this.memberListView = (ListView) findViewById(R.id.memberList);
		this.groupCreateView = (LinearLayout) findViewById(R.id.groupCreate);
		contentView.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void fillFooter(Context context, View footerView) {
		LayoutInflater li = LayoutInflater.from(context);		
		View v = li.inflate(R.layout.joined_quan_footer, null);
		((LinearLayout)footerView).addView(v);
		this.shieldButton = (Button) v.findViewById(R.id.shieldButton);
		this.exitButton = (Button) v.findViewById(R.id.exitButton);
		// Calling equals on type means a Group whose ask is null would fail here. The button then
		// toggles: "P" calls the unshield request, and any other value calls the shield request.
		if(this.type.equals("P")){ //已经屏蔽
			this.shieldButton.setText("解除屏蔽");
			this.shieldButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					doNotShield();
				}
			});
		}else{
			this.shieldButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doShield();
				}
			});		
		}
		
		this.exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doExit();
			}
		});	
	}
	
	// 单击成员打开其个人信息页面
	AdapterView.OnItemClickListener memberListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps straight into userList because the owner is never added to it, so
			// the adapter and the list share the same indices.
			GroupMember gm = (GroupMember) userList.get(position);
			goToMemberInfo(gm);
		}
	};
	
	private void updateDataCache() {
		this.mdba.open();
		// Integer.valueOf throws NumberFormatException if the stored user id is missing or not
		// numeric.
		Integer uid = Integer.valueOf(this.appState.getSharedate("userID"));
		this.mdba.deleteUpdateCacheByKey(uid, "group_C"); //删除本地记录当前所在界面状态的数据
		this.mdba.deleteDataCacheByKey(uid,"group_select");
		// A fresh "group_C" entry with value 1 is written for the user right after the old one is
		// removed.
		this.mdba.insertUpdateCache(uid, "group_C", 1, null);
		this.mdba.close();		
	}

	private void doShield() {
		this.showWaitDialog("请稍后");
		new ShieldGroupTask().execute((Void[]) null); //使用该线程访问网络
	}
	
	private void doNotShield() {
		this.showWaitDialog("请稍后");
		new NotShieldGroupTask().execute((Void[]) null); //使用该线程访问网络
	}
	
	private void doExit() {
		this.showWaitDialog("请稍后");
		new exitGroupTask().execute((Void[]) null); //使用该线程访问网络		
	}
	
	
	/**
	 * 更新缓存表中的json数据
	 * @throws JSONException 
	 */	
	private void updateVersionValue(JSONObject js) throws JSONException{
		Log.d("httpjson", js.toString());
		String versionName = "group-"+this.groupId;
		String value = js.toString();
		this.mdba.open();
		this.mdba.updateVersionValue(versionName,value);
		this.mdba.close();		
	}
	
	/**
	 * 更新版本号码缓存
	 */
	private void updateVersionNumber(JSONObject js, DataBaseAdapter mdba) throws JSONException{
		// The cast to Integer expects version_number to be an integral JSON number, and it fails
		// with ClassCastException for a string or a decimal.
		String versionName = (String) js.get("version_name");
		Integer versionNumber = (Integer) js.get("version_number");
		mdba.open();
		mdba.updateVersion(versionName, versionNumber.toString());
		mdba.close();
	}
	
	
	private void showWaitDialog(String content){
		// A new dialog replaces the field on each call, so later dismiss calls act only on the
		// most recently shown dialog.
		this.waitingDialog = new ProgressDialog(this);
		this.waitingDialog.setIcon(R.drawable.icon);// 设置提示的title的图标，默认是没有的，如果没有设置title的话只设置Icon是不会显示图标的
		this.waitingDialog.setMessage(content);
		this.waitingDialog.show();
	}
	
	/**
	 * 获取本地缓存的当前圈子版本号码
	 */
	private String getVersionNumber(){
		// Stays null when the cache has no row, and a null local version never equals the
		// server's, so the member list is then fetched from the network.
		String result = null;
		mdba.open();
		Cursor c = mdba.getVersionNumberByVersionName("group-"+this.groupId);
		try {
			if (c != null) {				
			    if(c.moveToFirst()){
			    	// If several rows match, the last one's value is kept.
			    	do {
						result = c.getString(c.getColumnIndex("version_number")); //获取本地版本号码
					} while (c.moveToNext());
			    }
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			c.close();
			mdba.close();
		}
		// The result is a string, for example "4", and it is compared as text with the server's
		// number after that number is turned into a string.
		return result;
	}
	
	/**
	 * Each call adds to userList and sets a new adapter, so calling it twice would list the
	 * members twice.
	 */
	private void fillActivityInfo(JSONArray users) throws JSONException{
		for(int i=0;i<users.length();i++){
			JSONObject user = (JSONObject)users.get(i);
			GroupMember gm = new GroupMember(user);
			// A member whose auth is "255" goes to the owner header instead of the list; if
			// several members have it, the last one processed fills the header.
			if(gm.getAuth().equals("255")){
				//群主特殊处理
				this.fillOwnerInfo(gm);
			}else{
				//非群主在列表中绘出。
				this.userList.add(gm);
			}
			
		}
		this.memberListView.setAdapter(new JoinedQuanMemberListAdapter(this,this.userList));
		this.memberListView.setOnItemClickListener(memberListener);
	}
	
	private void fillOwnerInfo(final GroupMember gm){
		this.ownerNicknameView.setText(gm.getNickName());
		if(gm.getAvatar().equals("")){}else{}
		String url = gm.getAvatar();	
		// A non-empty avatar URL is loaded asynchronously through the application's image loader;
		// otherwise the default avatar is shown.
		if (url != null && !url.equals("")) {
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			this.ownerAvatarView = appState.getImageFromService(url,ownerAvatarView,asyncImageLoader);
		} else {
			this.ownerAvatarView.setImageResource(R.drawable.default_avatar);//默认的头像
		}
		
		// Only the owner row gets this click target, because the owner is not in the list that
		// memberListener serves.
		this.groupCreateView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { //转到群主的个人信息页面
				goToMemberInfo(gm);
			}
		});
	}
	
	/**
	 * Reads the "value" column from the same version row that getVersionNumber uses, keeping the
	 * last matching row, and returns null when no row exists.
	 */
	private String getVersionValue(String versionName){
		String result = null;
		this.mdba.open();
		Cursor c = this.mdba.getVersionNumberByVersionName(versionName);
		if (c != null) {				
		    if(c.moveToFirst()){
		    	do {
					result = c.getString(c.getColumnIndex("value")); //获取本地缓存的json数据
				} while (c.moveToNext());
		    }
		    c.close();
		}
		mdba.close();
		return result;
	}
	
	private void goToMemberInfo(GroupMember gm){
		Intent intent = new Intent(MyJoinedQuanActivity.this,GroupMemberActivity.class);
		Bundle bundle = new Bundle();
		// Only the member's user id is passed on; GroupMemberActivity loads the rest.
		bundle.putInt("friendId",gm.getUserId());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleImageCache();
	}
	
	/**
	 * Only list members are walked, so the owner's avatar is not released here.
	 */
	public void recycleImageCache(){
		for(int i=0;i<this.userList.size();i++){
			GroupMember gm = (GroupMember)this.userList.get(i);
			String key = gm.getAvatar(); 
			// Each avatar URL is the key into the application-wide image cache.
			SoftReference<Drawable> softReference = appState.getImageCache().get(key);
			// A drawable is recycled and its entry removed only while the soft reference still
			// holds it; entries already cleared are left untouched.
			if(softReference!=null && softReference.get()!=null){
				Drawable d = softReference.get();
				appState.recycleDrawable(d);
				appState.getImageCache().remove(key);
				Log.d("imagecache","size="+appState.getImageCache().size());
			}
		}	
	}
	

	class GetQuanDataTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) { //重写的网络访问方式
			// 获取数据
			JSONObject js=null;
			try {
				// Any exception is swallowed and the result left null, which onPostExecute reports
				// as a connection failure.
				js = pho.getVersionByVersionName("group-"+String.valueOf(groupId),appState.getSharedate("userID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		};

		@Override
		protected void onPostExecute(JSONObject js) {
			try {
				if (js != null) {
					Log.d("test", "http="+js.get("version_number"));
					Log.d("test", "db ="+versionNumber);
					// For example, server 5 against a local "4" gives "5" versus "4", which
					// differ, so the response is kept in versionJs and the members are fetched
					// from the network. Server 5 against a local "5" reads the cached JSON
					// instead.
					Integer number = (Integer) js.get("version_number");
					String httpVersionNumber = number.toString();
					if(!(httpVersionNumber.equals(versionNumber))){ //版本号码不同，则从网络获取数据
						versionJs = js;
						Log.d("test", "in if");
						// The dialog is not dismissed on either branch here, because the chained
						// task dismisses it.
						new GetQuanMemberTask().execute((Void[]) null);
					}else{
						Log.d("test", "in else");
						//从数据获取数据
						new GetQuanMemberFromDbTask().execute((Void[]) null);
					}
				} else {
					waitingDialog.dismiss(); //关闭等待框
					Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				waitingDialog.dismiss(); //关闭等待框
				Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	
	class GetQuanMemberFromDbTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js=null;
			try{
				Log.i("test", "from db");
				String json = getVersionValue("group-"+String.valueOf(groupId));
				// If no cached value exists, new JSONObject(null) throws, and the empty catch
				// leaves js null, so the "no members" toast is shown.
				js = new JSONObject(json);
			}catch(Exception e){}
			return js;
		}
		
		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if(js!=null){
				try {
					// The cached value is the stored server response, so it is checked for status
					// the same way a live response is.
					if(js.getBoolean("status")){
						fillActivityInfo(js.getJSONArray("users"));
					}else{ //服务端返回错误信息。
						Toast.makeText(MyJoinedQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}				
			}else{
				Log.d("test", "js =null");
				//表示本地数据不存在
				Toast.makeText(MyJoinedQuanActivity.this, "圈子未添加成员。", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	// 获取群成员列表
	class GetQuanMemberTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js=null;
			try{
				// Exceptions, including network failures, are swallowed, which leaves js null and
				// shows the connection toast.
				js = pho.getGroupMember(appState.getSharedate("userID"), groupId.toString());
			}catch(Exception e){}
			return js;
		}
		
		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if(js!=null){
				try {
					if(js.getBoolean("status")){
						// The new version and the member JSON are both saved before the list is
						// drawn, so a later visit with the same server version reads them from the
						// database.
						appState.updateVersionNumber(versionJs,mdba);
						updateVersionValue(js);
						fillActivityInfo(js.getJSONArray("users"));
					}else{ //服务端返回错误信息。
						Toast.makeText(MyJoinedQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}				
			}else{
				Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	// 屏蔽群
	class ShieldGroupTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js=null;
			try{
				// Exceptions are swallowed, giving null and the connection-failure toast.
				js = pho.shieldGroup(appState.getSharedate("userID"), groupId.toString());
			}catch(Exception e){}
			return js;
		}
		
		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if(js!=null){
				try {
					if(js.getBoolean("status")){
						// The local cache is reset before QuanMainActivity starts, and this screen
						// finishes so back navigation does not return to an outdated group view.
						updateDataCache();
						Intent intent = new Intent(MyJoinedQuanActivity.this, QuanMainActivity.class);
						startActivity(intent);
						finish();
					}else{ //服务端返回错误信息。
						Toast.makeText(MyJoinedQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}				
			}else{
				Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// 取消屏蔽群
	class NotShieldGroupTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js=null;
			try{
				// Unshielding is requested through the join call for this user and group.
				js = pho.joinGroup(appState.getSharedate("userID"), groupId.toString());
			}catch(Exception e){}
			return js;
		}
		
		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if(js!=null){
				try {
					if(js.getBoolean("status")){
						// The same cache reset and return to QuanMainActivity as after shielding.
						updateDataCache();
						Intent intent = new Intent(MyJoinedQuanActivity.this, QuanMainActivity.class);
						startActivity(intent);
						finish();
					}else{ //服务端返回错误信息。
						Toast.makeText(MyJoinedQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}				
			}else{
				Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	// 退出群
	class exitGroupTask extends AsyncTask<Void, Void, JSONObject> {
	
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js=null;
			try{
				// Exceptions are swallowed, giving null and the connection-failure toast.
				js = pho.exitGroup(appState.getSharedate("userID"), groupId.toString());
			}catch(Exception e){}
			return js;
		}
		
		@Override
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if(js!=null){
				try {
					if(js.getBoolean("status")){
						// The intent is built before the cache reset, but the reset still runs
						// before the activity starts, so the order is the same as in the other two
						// actions.
						Intent intent = new Intent(MyJoinedQuanActivity.this, QuanMainActivity.class);
						updateDataCache();
						startActivity(intent);
						finish();
					}else{ //服务端返回错误信息。
						Toast.makeText(MyJoinedQuanActivity.this, js.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
				}				
			}else{
				Toast.makeText(MyJoinedQuanActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
			}
		}
	}

}
