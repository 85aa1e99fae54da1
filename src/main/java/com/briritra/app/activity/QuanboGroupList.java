/*
 * Shows the current user's list of groups, taken either from a local database cache or from the
 * server, and opens a group's detail screen when a row is tapped. In onResume, a cached "message"
 * count of zero or less means the list is read from the "quanboGroup" cache row; otherwise it is
 * fetched over HTTP. A successful fetch rewrites that cache, resets the count to 0 and broadcasts
 * a notification intent. A broadcast receiver registered in onResume and unregistered in onPause
 * can trigger a refetch, gated by needUpdate. At most once a day, onResume also asks the server
 * for the latest version and offers a download when it differs.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.QuanboGroupListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.CrashHandler;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.logic.UpdateQuanboGroupCallback;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.QuanboGroup;
import com.briritra.app.service.DownLoadApkService;
import com.briritra.app.service.UpdateQuanboGroupReciver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanboGroupList extends BaseActivity {

	private BriritraApplication appState;
	private ArrayList<QuanboGroup> quanboGroupList;
	private ListView quanboGroupListView;
	private PengyouHttpOperate pho;
	/**
	 * Cleared when an HTTP load starts and set back to true in every completion branch of
	 * GetGroupListFromHttpTask, so receiver-triggered reloads are skipped while a fetch is in
	 * flight.
	 */
	private Boolean needUpdate = true;
	/**
	 * Cached "message" count read in onResume; null or a positive value sends the load to the
	 * server.
	 */
	private Integer count;
	private ProgressDialog waitingDialog;
	/**
	 * A new receiver is created and registered on each resume; onPause unregisters it, so
	 * registrations pair one to one.
	 */
	private UpdateQuanboGroupReciver uqgr;
	private DataBaseAdapter mdba;
	private Integer groupCount;
	private Integer groupId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected void onCreateExcude() {
		appState.getRomateUserInformation(mdba, appState.getSharedate("userID"));
		super.showSelectedFooter(0);
	}

	/**
	 * Sets the shared fields every other method uses, and installs a process-wide
	 * uncaught-exception handler, not just one for this activity.
	 */
	protected void init() {
		appState = (BriritraApplication) getApplicationContext();
		mdba =  new DataBaseAdapter(this);
		pho = new PengyouHttpOperate(appState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(appState));
	}
	
	private void initReciver(){
		uqgr = new UpdateQuanboGroupReciver(this, new UpdateQuanboAction());
		IntentFilter filter = new IntentFilter();
		filter.addAction("briritra.update.quanbogroup.reciver");
		registerReceiver(uqgr, filter);
	}

	/**
	 * Resets the list before the task runs, because jsonArrayToGroupList appends and would
	 * otherwise add to earlier entries.
	 */
	private synchronized void showQuanboFromHttp(){
		needUpdate = false;
		showWaitDialog("请稍等");
		quanboGroupList = new ArrayList<QuanboGroup>();
		new GetGroupListFromHttpTask().execute((Void[]) null);
	}
	
	protected void getBundle() {
	}

	protected Activity getActivity() {
		return this;
	}

	protected void fillHeader(Context ctx, View parent) {
		View headerView = LayoutInflater.from(ctx).inflate(
				R.layout.no_button_header, null);
		((LinearLayout)parent).addView(headerView);
		TextView titleView = (TextView)headerView.findViewById(R.id.title);
		titleView.setText("圈博");
	}

	@Override
	protected void fillContent(Context ctx, View parent) {
		View contenView = LayoutInflater.from(ctx).inflate(R.layout.quanbo_group_list, null);
		parent.setBackgroundColor(0xfff4f4f4);
		((LinearLayout)parent).addView(contenView);
		quanboGroupListView = (ListView)contenView.findViewById(R.id.quanboGroupList);
		quanboGroupListView.setOnItemClickListener(new QuanboGroupItemOnClickListener());
	}
	
	protected void onResume() {
		super.onResume();
		initReciver();
		// Integer.valueOf throws NumberFormatException here if the stored userID is not numeric.
		Integer userId = Integer.valueOf(appState.getSharedate("userID"));
		//根据数据缓存和消息数缓存判断是否需要重新加载数据
		count = appState.getCacheCountByKey(mdba, userId, "message");
		// For example, a count of 0 reads the database cache, while a count of 3 or a null count
		// goes to the server.
		if(count != null && count <= 0){
			Log.d("test", "from db");
			//从缓存获取新数据
			showWaitDialog("请稍等");
			quanboGroupList = new ArrayList<QuanboGroup>();
			new GetQuanListFromDbTask().execute((Void[]) null);
		}else{
			Log.d("test", "from http");
			//从服务器获取新数据
			showQuanboFromHttp();
		}
		
		
		
		//检测版本是否需要更新
		Long def = 0l;
		// With no stored updateTime the default 0 makes the difference the whole epoch time, which
		// exceeds a day, so the first resume always checks.
		Long updateTime = appState.getSharedate("updateTime", def);
		Long rs = System.currentTimeMillis() - updateTime;
		if(rs > DateUtils.DAY_IN_MILLIS){
			new GetVersionToUpgradeTask(this).execute((Object[]) null);
			Log.d("update", "update");
		}else{
			Log.d("update", "not update");
		}
				
	}
	/**
	 * 从数据库获取圈博单位数据
	 * @throws JSONException 
	 * @throws NumberFormatException 
	 */
	private void getAllQuanboGroupList() throws JSONException
	{
		// Runs on the AsyncTask worker thread; each cursor row's "value" column holds a JSON array
		// whose entries are appended to quanboGroupList.
		mdba.open();
		Cursor rs = null;
		rs = mdba.getCacheValueByKey(Integer.valueOf(appState.getSharedate("userID")), "quanboGroup");
		if(rs != null)
		{
			try {
				if(rs.moveToFirst()){
					do {
						String value = rs.getString(rs.getColumnIndex("value"));
						Log.d("test", value);
						JSONArray data = new JSONArray(value);
						if(data.length()==0){
							Intent intent = new Intent(QuanboGroupList.this, CreateQuanboActivity.class);
							startActivity(intent);
							// finish() does not stop this method: the loop and the task still go
							// on and set the adapter.
							QuanboGroupList.this.finish();
						}
						jsonArrayToGroupList(data);
					} while (rs.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Only JSONException is rethrown, making the task report failure; any other
				// exception is printed and swallowed, and the list keeps whatever was parsed.
				if(e instanceof JSONException) throw (JSONException) e;
			}finally{
				rs.close();
				mdba.close();
			}
			return;
		}
		// Reached only when no cursor was returned; the database opened above is still closed.
		if(rs != null) rs.close();
		mdba.close();
	}
	
	/**
	 * Does not clear quanboGroupList; every caller replaces it with an empty list first.
	 */
	private void jsonArrayToGroupList(JSONArray data) throws JSONException{
		System.out.println("data");
				//把jsonArray里的对象转成group，并加入quanboGroupList
				for (int i = 0; i < data.length(); i++) {
					JSONObject quanboJson = data.getJSONObject(i);
					QuanboGroup quanboGroup = new QuanboGroup(quanboJson);
					Log.d("notifi", quanboGroup.getGroup().toString());
					quanboGroupList.add(quanboGroup);
				}
	}
	
	/**
	 * 更新数据缓存和消息数缓存
	 * @param quanboGroup
	 */
	private void updateMyGroupCache(JSONArray quanboGroup)
	{
		// Replaces the cached list, drops the "group_select" cache and stores a message count of
		// 0, so the next onResume loads from the database instead of the server.
		try {
			mdba.open();
			Integer userId = Integer.valueOf(appState.getSharedate("userID"));
			mdba.deleteDataCacheByKey(userId, "quanboGroup");
			mdba.insertCache(userId, "quanboGroup", quanboGroup.toString());
			mdba.deleteUpdateCacheByKey(userId, "message");
			mdba.deleteDataCacheByKey(userId, "group_select");
			mdba.insertUpdateCache(userId, "message", 0, null);
			mdba.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Sent even when the userID parse fails and no cache was written.
		Intent intent  = new Intent("briritra.new.notification.reciver");
		sendBroadcast(intent);
	}
	
	/**
	 * 显示等待窗口
	 * @param content
	 */
	private void showWaitDialog(String content){
		try {
			// Each call replaces the field, so a later dismiss acts only on the most recent
			// dialog.
			waitingDialog = new ProgressDialog(this);
			waitingDialog.setIcon(R.drawable.icon);
			waitingDialog.setMessage(content);
			waitingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	class GetQuanListFromDbTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// True only when reading the cache threw no JSONException; onPostExecute uses it to
			// choose between setting the adapter and showing an error toast.
			Boolean rs = false;
			try {
				getAllQuanboGroupList();
				rs = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rs;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				quanboGroupListView.setAdapter(new QuanboGroupListAdapter(QuanboGroupList.this , quanboGroupList));
			}else{
				Toast.makeText(QuanboGroupList.this, "抱歉，程序发生错误，请清除数据后再进入。", Toast.LENGTH_LONG).show();
			}
			waitingDialog.dismiss();
		}
	}
	
	class GetGroupListFromHttpTask extends AsyncTask<Void, Void, JSONObject>{
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js = null;
			try {
				// Any exception leaves js null, which onPostExecute handles as a network failure.
				js = pho.getQuanboGroupList(appState.getSharedate("userID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if(result!=null){
				try {
					// A false "status" shows the server's "message" text instead of a list.
					if(result.getBoolean("status")){
						JSONArray quanboGroup;
						Log.d("test",result.toString());
						updateUnread();
						quanboGroup = result.getJSONArray("quanbo");
						if(quanboGroup.length()==0){
							// The activity finishes, but this branch still caches the empty array
							// and sets an empty adapter.
							Intent intent = new Intent(QuanboGroupList.this, CreateQuanboActivity.class);
							startActivity(intent);
							QuanboGroupList.this.finish();
						}
						// The cache is written before parsing, so a JSONException while parsing
						// leaves the new cache in place and still shows the network-failure toast.
						updateMyGroupCache(quanboGroup);
						jsonArrayToGroupList(quanboGroup);
						System.out.println("quanbolist==="+quanboGroupList);
						quanboGroupListView.setAdapter(new QuanboGroupListAdapter(QuanboGroupList.this , quanboGroupList));
						waitingDialog.dismiss();
						needUpdate = true;
					}else{
						Toast.makeText(QuanboGroupList.this, result.getString("message"), Toast.LENGTH_LONG).show();
						waitingDialog.dismiss();
						needUpdate = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					waitingDialog.dismiss();
					Toast.makeText(QuanboGroupList.this,"网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
					needUpdate = true;
				}
			}else{
				waitingDialog.dismiss();
				needUpdate = true;
				Toast.makeText(QuanboGroupList.this,"网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
			}
		}
	}
	class GetVersionToUpgradeTask extends BriritraHttpAsyncTask{

		@Override
		protected void endTask() {
			// Stores the current time as updateTime, which onResume compares against to limit
			// version checks to one per day.
			appState.editSharedate("updateTime", System.currentTimeMillis());
		}

		public GetVersionToUpgradeTask(Context context) {
			super(context);
		}

		@Override
		protected void doFailed(JSONObject js) throws JSONException {
			Log.d("test", "class failed" + js.toString());
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			String version = js.getString("version");
			// Any version string that differs from the installed one, older or newer, triggers the
			// dialog.
			if(!(version.equals(appState.getVersion()))){
				showUpdateDilog(js.getString("confirm"), js.getString("url"));
			}
		}

		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject js = null;
			try {
				js = pho.getVerison(appState.getVersion());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}
		
	}
	
	/**
	 * The confirm button starts DownLoadApkService with the download url under the "url" extra;
	 * either button closes the dialog.
	 */
	public void showUpdateDilog(String confrim , final String url){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("已经有最新的版本");
		builder.setMessage(confrim);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(QuanboGroupList.this,DownLoadApkService.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				intent.putExtras(bundle);
				startService(intent);
				dialog.cancel();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	class QuanboGroupItemOnClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long id) {
			// The position indexes quanboGroupList, so it relies on the adapter having been built
			// from this same list.
			QuanboGroup quanboGroup = quanboGroupList.get(position);
			Group group = quanboGroup.getGroup();
			Intent intent = new Intent(QuanboGroupList.this, QuanboListActivity.class);
			Bundle bundle = new Bundle();
			Integer userId = Integer.valueOf(appState.getSharedate("userID"));
			// Marks the group "J" when the current user is not its owner and "C" when they are,
			// before passing it to QuanboListActivity.
			if(userId != quanboGroup.getGroup().getOwnerId())
				group.setAsk("J");
			else
				group.setAsk("C");
			bundle.putSerializable("group", group);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
	}
	
	/**
	 * 圈博更新Action类
	 */
	class UpdateQuanboAction implements UpdateQuanboGroupCallback{

		@Override
		public void updateQuanboGroup() {
			// Invoked through the receiver; skipped while an HTTP load is running, because
			// showQuanboFromHttp clears needUpdate.
			if(needUpdate)
				showQuanboFromHttp();
		}
		
		
	}
	
	private void updateUnread(){
		// Called after a successful server response, before the list is cached and shown.
		super.showUnread(0, false,null);
		Log.d("unread", "in not show unread");
	}
	
	protected void onPause() {
		super.onPause();
		// Pairs with the registerReceiver in onResume; without it, the next resume would register
		// a second receiver on top of the first.
		unregisterReceiver(uqgr);
	}

	
	protected void onDestroy() {
		super.onDestroy();
	}

	
}
