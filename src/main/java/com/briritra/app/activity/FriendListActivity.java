/*
 * Shows the signed-in user's friend list, loading it from a local cache or from the server, with
 * an A-Z side bar for jumping through it. onResume picks the source: it fetches over HTTP when the
 * update count stored under "quanyou" is missing or positive, or when the cached "friend" JSON
 * cannot be read, and otherwise parses the cache. The HTTP task writes the fresh array back to the
 * cache and resets that count to zero, so the next resume can use the database. Both paths end in
 * fillActivity, which builds the adapter and takes its letter index for the side bar and its
 * floating letter overlay.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.FriendListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.UserInfo;
import com.briritra.app.view.MyLetterListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表界面
 */
public class FriendListActivity extends Activity {
	private BriritraApplication appState;
	private DataBaseAdapter mdba;
	private ListView friendListView;
	private ArrayList friendList;
	private PengyouHttpOperate pho;
	private FriendListAdapter friendListAdapter;
	private ProgressDialog waitingDialog;

	private TextView overlay;// 对话框首字母文本框
	private MyLetterListView letterListView;// A-Z listview
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private String[] sections;// 存放存在的汉语拼音首字母
	private Handler handler;
	private OverlayThread overlayThread;// 隐藏首字母提示框

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_from_contact);
		
		System.out.println("add_from_contact");
		/** 从application取出全局状态 */
		appState = (BriritraApplication) getApplicationContext();
		this.pho = new PengyouHttpOperate(appState);
		
		/** 从layout装入 好友列表 */
		this.friendListView = (ListView)findViewById(R.id.contactList);
		friendListView.setOnItemClickListener(new OnFriendItemClickListener());
		
		/** 为数据库做准备 */
		mdba = new DataBaseAdapter(this);
		
		/** 初始化 A-Z 索引机制 */
		letterListView = (MyLetterListView)findViewById(R.id.MyLetterListView01);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The stored userID must parse as an integer, or Integer.valueOf throws here.
		Integer userId = Integer.valueOf(appState.getSharedate("userID"));
		Integer friendCount = appState.getCacheCountByKey(mdba,userId,"quanyou");
		boolean needUpdate = false; //是否需要重新从服务器端取好友
		
		if (friendCount == null) {
			Log.d("quanyou", "friendCount ==null");
			needUpdate = true;
		}
		// Only a count of zero or below keeps the cache path open: a count of 3 forces a fetch,
		// while 0 with readable cached JSON parses the cache.
		if(friendCount!=null&&friendCount>0) 
		{
			Log.d("quanyou", "friendCount >0");
			needUpdate = true;
		}
			
		
		// The cache is read even when a fetch is already decided, and its result is then unused.
		JSONArray json = getFrinedFromDb();
		if (json == null) {
			Log.d("quanyou", "json ==null");
			needUpdate = true;
		}
		if(needUpdate)
		{
			Log.d("quanyou", "in http");
			showWaitDialog("正在获取圈友，请耐心等待");
			new GetFriendFromHttpTask(this).execute((Object[]) null);
		}
		else
		{
			try {
				Log.d("quanyou", "in db");
				friendList = jsonToArray(json);
				fillActivity();
			} catch (JSONException e) {
				e.printStackTrace();
				// 从服务器上取圈友列表
				showWaitDialog("正在获取圈友，请耐心等待");
				new GetFriendFromHttpTask(this).execute((Object[]) null);
			}
		}
	}

	// 初始化汉语拼音首字母弹出提示框
	private void initOverlay() {
		// The overlay is added straight to the window manager rather than the layout, so it floats
		// above the list; it is not focusable or touchable, so it never takes touches from the
		// list or the side bar.
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
	}
	
	private void showWaitDialog(String content) {
		try {
			// Each call creates a new dialog and overwrites this field, and endTask dismisses
			// whichever dialog the field holds.
			waitingDialog = new ProgressDialog(this);
			waitingDialog.setIcon(R.drawable.icon);
			waitingDialog.setMessage(content);
			waitingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class GetFriendFromHttpTask extends BriritraHttpAsyncTask {

		public GetFriendFromHttpTask(Context context) {
			super(context);
		}

		@Override
		protected void endTask() {
			waitingDialog.dismiss();
		}

		@Override
		protected JSONObject doInBackGround(Object obj) {
			// Any exception from getFriend is caught, and null is returned.
			JSONObject json = null;
			try {
				json = pho.getFriend(appState.getSharedate("userID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void doSuccess(JSONObject json) throws JSONException {
			System.out.println(json.toString());
			// A reply without a "friends" array throws JSONException out of doSuccess before the
			// cache is touched.
			JSONArray friendsJson = json.getJSONArray("friends");
			updateDbFriendList(friendsJson);
			friendList = jsonToArray(friendsJson);
			fillActivity();
		}
	}
	
	/**
	 * Replaces the cached "friend" value by deleting and then inserting, and resets the "quanyou"
	 * update row to 0, which is the value onResume reads to choose the cache next time.
	 */
	public void updateDbFriendList(JSONArray js)
	{
		mdba.open();
		Integer userId = Integer.valueOf(appState.getSharedate("userID"));
		mdba.deleteDataCacheByKey(userId, "friend");
		mdba.insertCache(userId, "friend", js.toString());
		
		mdba.deleteUpdateCacheByKey(userId, "quanyou");
		mdba.insertUpdateCache(userId, "quanyou", 0, null);
		mdba.close();
	}
	
	/**
	 * Returns null when there is no row or the stored value is not a JSON array; if several rows
	 * match, the loop keeps the last one.
	 */
	public JSONArray getFrinedFromDb()
	{
		    JSONArray js = null;
			mdba.open();
			Integer userId = Integer.valueOf(appState.getSharedate("userID"));
			Cursor cursor = mdba.getCacheValueByKey(userId, "friend");
			Log.d("quanyou", "in db");
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						do {
							Log.d("quanyou", "in cursor");
							String value = cursor.getString(cursor.getColumnIndex("value"));
							js = new JSONArray(value);
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cursor and the database are closed here even when parsing throws.
					cursor.close();
					mdba.close();
				}
			} else {
				mdba.close();
			}
			return js;
	}
	
	/**
	 * Builds one UserInfo per element, in array order; a non-object element throws.
	 */
	private ArrayList jsonToArray(JSONArray friendsJson) throws JSONException 
	{
		ArrayList arr = new ArrayList(); 
		for(int i=0;i<friendsJson.length();i++) {
			JSONObject userJs = friendsJson.getJSONObject(i); 
			UserInfo userInfo = new UserInfo(userJs,true);
			arr.add(userInfo);
		}
		return arr;
	}
	
	public  void fillActivity() {
		// Both paths land here, so the adapter, and with it the letter index, is rebuilt from the
		// current friendList each time.
		friendListAdapter = new FriendListAdapter(this, friendList);
		friendListView.setAdapter(friendListAdapter);

		alphaIndexer = friendListAdapter.getAlphaIndexer();
		sections = friendListAdapter.getSections();
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no friends under them are ignored, so the list does not move for them.
			if (alphaIndexer != null && alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				friendListView.setSelection(position);
				// The list position is also used to index sections, so if "B" maps to 4, the list
				// jumps to row 4 and the overlay shows sections[4].
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling the pending hide before reposting restarts the 1.5-second timer, so
				// while the finger drags across letters the overlay stays visible until 1.5
				// seconds after the last change.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	/**
	 * It is a Runnable posted on the main-thread handler, not a separate thread.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	

	
	class OnFriendItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// The click position indexes friendList directly, which relies on the adapter showing
			// the list in the same order.
			UserInfo userinfo = (UserInfo) friendList.get(position);
			Intent intent = new Intent(FriendListActivity.this,
					GroupMemberActivity.class);
			Bundle bd = new Bundle();
			bd.putInt("friendId", userinfo.getId());
			intent.putExtras(bd);
			startActivity(intent);
		}
	}
	
}
