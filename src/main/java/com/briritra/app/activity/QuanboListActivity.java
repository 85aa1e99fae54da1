/*
 * Shows one group's messages as a paged list with pull-down refresh and a tap-to-load-more footer;
 * the group comes from a serialized Group extra. GetQuanboTask loads the first page. It compares
 * the server's version for the group with the locally stored one and reads the per-user database
 * cache only when they match. GetMoreQuanboTask loads later pages from the cache first and falls
 * back to the server. Both tasks share start and defaultLimit as the page window, plus flags that
 * tell onPostExecute whether to write the page back to the cache.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.QuanboListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuanboListActivity extends BaseActivity{
	private BriritraApplication appState;
	private LinearLayout reflashButton;
	private TextView titleText;
	private DataBaseAdapter mdba;
	private PengyouHttpOperate pho;
	/**
	 * Holds the Message objects behind the adapter; GetQuanboTask replaces it with a new list and
	 * GetMoreQuanboTask appends to it.
	 */
	private ArrayList messageList;
	private String quanName;
	private Group group;
	private View listViewHeader;
	private View listViewFooter;
	private Button editButton;
	private Button showMemberButton;
	private Integer groupId;
	private Display display;
	private String ask;
	private String versionNumber ;
	private ListView quanboListView;
	private QuanboListAdapter qla;
    private ProgressDialog waitingDialog;
    private Integer deltaY;
    private Integer mMotionY;
    /**
     * Every Message parsed by either task is also appended here, so it grows across refreshes.
     */
    private ArrayList<Object> allUsedSourceList = new ArrayList<Object>();
    /**
     * Index of the first visible list row, updated on every scroll; 0 means the header row is
     * showing.
     */
    private Integer  firstVisibleItem = 1;
    /**
     * Offset of the page being loaded; the background tasks read this field rather than taking a
     * parameter, so it must be set before a task starts.
     */
    private Integer start = 0;
    private Integer defaultLimit = 10;
    /**
     * False until showListView has added the header view, so code that touches listViewHeader
     * checks it first.
     */
    private Boolean isSetAdapter = false;
    /**
     * Set by the background half of each task to say whether the page came from the server and
     * must be written to the cache in onPostExecute.
     */
    private Boolean updateCache = true;
    private Boolean showMoreUpdateCache = true;
    private Integer scrollStatus;
    private View contentView;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    /**
     * Reads the stored version and starts the first load behind a wait dialog; getVersionNumber
     * needs mdba and groupId, which init assigns.
     */
    @Override
	protected void onCreateExcude() {
    	versionNumber = this.getVersionNumber();
    	super.showSelectedFooter(0);
    	showWaitDialog("正在加载圈博");
    	GetQuanboTask task = new GetQuanboTask();
    	task.execute((Void[]) null);
	}
    
    protected void getBundle(){
    	
    }
    
    
	
	/**
	 * Pulls the Group extra and derives the title, id and membership code from it; a missing
	 * "group" extra makes the getExtras call fail here.
	 */
	protected void init() {
		System.out.println("create quanbo");
		Intent quanboIntent = this.getIntent();
		group = (Group)quanboIntent.getExtras().getSerializable("group");
		quanName = group.getGroupName();
		System.out.println("quanbo" + quanName);
		groupId = group.getGroupId();
		ask = group.getAsk();
		appState = ((BriritraApplication)getApplicationContext());
		mdba = new DataBaseAdapter( this );
	    pho = new PengyouHttpOperate(appState);
	}
	protected  Activity getActivity(){
		return this;
	}
	
	/**
	 * The header buttons are found through the activity after the inflated layout is attached to
	 * headerView, so the attach must come first.
	 */
	protected void fillHeader(Context context,View headerView) {
		 View contentView = LayoutInflater.from(context).inflate(R.layout.two_button_header, null);
		 ((LinearLayout) headerView).addView(contentView);
		    editButton = (Button)findViewById(R.id.leftButton);
			editButton.setText("发布");
			editButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.publish_button));
			showMemberButton = (Button)findViewById(R.id.rightButton);
			showMemberButton.setText("成员");
			showMemberButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.show_member_button));
			titleText = (TextView)findViewById(R.id.title);
			
			// Titles longer than five characters are cut, for example "ABCDEFG" becomes
			// "ABCDE...".
			if(quanName.length() > 5){
				quanName = quanName.substring(0, 5) + "...";
			}
			titleText.setText(quanName);
			editButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Intent intent = new Intent(QuanboListActivity.this, EditQuanboActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("group", group);
					intent.putExtras(bundle);
					startActivity(intent);
					// This activity finishes after opening the editor, so returning from the
					// editor does not come back to this list.
					finish();
				}	
			});
			
			showMemberButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Only the codes "C" and "J" open a member screen; any other value of ask
					// leaves the click with no effect.
					if(ask.equals("C")){
						Intent intent = new Intent(QuanboListActivity.this,MyQuanActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("group", group);
						intent.putExtras(bundle);
						startActivity(intent);
					}else if(ask.equals("J")){
						Intent intent = new Intent(QuanboListActivity.this, MyJoinedQuanActivity.class);
						Bundle bundle = new Bundle();
						group.setAsk("J");
						bundle.putSerializable("group", group);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					
				}	
			});
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds the list area and wires the scroll, click, touch and long-click listeners that
	 * implement paging, refresh and deletion.
	 */
	protected void fillContent(Context context,View contentView) {
		this.contentView = LayoutInflater.from(context).inflate(R.layout.quanbo_content_list, null);
		((LinearLayout) contentView).addView(this.contentView);
		contentView.setBackgroundColor(this.getResources().getColor(R.drawable.white));
		reflashButton = (LinearLayout)this.contentView.findViewById(R.id.reflash);
		quanboListView = (ListView)this.contentView.findViewById(R.id.quanboContentList);
		
		quanboListView.setOnScrollListener(new quanboOnScrollListener());
		quanboListView.setOnItemClickListener(new QuanboItemOnClickListener());
		quanboListView.setOnTouchListener(new quanboOnTouchListenner());
		quanboListView.setOnItemLongClickListener(new QuanboItemOnLongClickListener());
		
		reflashButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				doReflash();
			}	
		});
	}
	
	protected void onPause() {
		super.onPause();
	}
	private void showWaitDialog(String msg) {
        try {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setIcon(R.drawable.icon);
            waitingDialog.setMessage(msg);
            waitingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Loads the first page of the feed and rebuilds the list from it.
	 */
	class GetQuanboTask extends AsyncTask<Void,Void,JSONObject>{
    	@Override
    	protected JSONObject doInBackground(Void... params) {
			JSONObject result;
    		JSONArray quanboList;
			try {
				
				// The version entry is named "quanbo-group-<groupId>". When no local version is
				// stored, versionNumber is null, so equals is false and the first load always goes
				// to the server.
				JSONObject versionJs = pho.getVersionByVersionName("quanbo-group-"+String.valueOf(groupId), appState.getSharedate("userID"));
				String httpVersion = ((Integer)versionJs.get("version_number")).toString();
				Log.d("test","versionNumber="+versionNumber);
				Log.d("test","httpVersion="+httpVersion);
				if(!httpVersion.equals(versionNumber)){
					appState.updateVersionData(versionJs, mdba);
					Log.d("test","quanboList from http");
					// A changed version means the cached pages may be stale, so the page comes
					// from the server and is marked for caching.
					result = pho.getMessage(appState.getSharedate("userID"), groupId.toString(), start.toString(), defaultLimit.toString());
					updateCache = true;
				}else{
					String quanboFromDb;
					Log.d("test1","quanboList from db");
					quanboFromDb = QuanboListActivity.this.getQuanboFromDb(start, defaultLimit);
					if(quanboFromDb == null){
					  Log.d("test1","null");
					  // 本页没有缓存：从服务器获取
					  updateCache = true;
					  // Returning early skips the result variable but still leaves updateCache
					  // true so the page gets cached.
					  return pho.getMessage(appState.getSharedate("userID"), groupId.toString(), start.toString(), defaultLimit.toString());
					}
					Log.d("test1",quanboFromDb);
					quanboList = new JSONArray(quanboFromDb);
					result = new JSONObject();
					// A cached page is wrapped in the same shape as a server reply, with
					// "messages" and "status", so onPostExecute handles both sources alike.
					result.put("messages", quanboList);
					result.put("status", true);
					updateCache = false;
					Log.d("test1",result.toString());
				}
				return result;
			} catch (Exception e) {
				return null;
			} 	
    	}

    	@Override
    	protected void onPostExecute(JSONObject result) { 
			try {
				if(result != null){
					 // A false status shows the server's "message" text; a true status rebuilds
					 // messageList from scratch, caches the page if needed, and redraws the list.
					 if(result.getBoolean("status")){
						 messageList = new ArrayList();
						 jsonArrayToMessageList(result.getJSONArray("messages"));
						 if(updateCache){
							 appState.updateQuanboMessageDataCache(groupId.toString(), result.getJSONArray("messages"), mdba, start, defaultLimit);
							 updateCache = false;
						 }
						 Log.d("test",result.toString());
						 showListView();
						 deleteUpdateCache();
						 waitingDialog.dismiss();
						 Log.d("imagecache","size="+appState.getImageCache().size() );
					 }else{
						 Toast.makeText(QuanboListActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
						 waitingDialog.dismiss();
					 }
				}else{
					Toast.makeText(QuanboListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_SHORT).show();
					// The header progress bar exists only after the first successful load, so it
					// is hidden only when isSetAdapter is true.
					if(isSetAdapter)
						listViewHeader.findViewById(R.id.rectangleProgressBar_header).setVisibility(View.GONE);
					waitingDialog.dismiss();
				}
			}catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(QuanboListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_SHORT).show();
				waitingDialog.dismiss();
			}
    	}
    }
	
	/**
	 * Appends rather than replaces, so the caller decides whether to start from an empty
	 * messageList; a malformed element throws and aborts the rest of the array.
	 */
	private void jsonArrayToMessageList(JSONArray jsArray) throws JSONException{
		for(int i=0;i<jsArray.length();i++){
			JSONObject quanboJs = jsArray.getJSONObject(i);
			Message message = new Message(quanboJs);
			Log.d("message",quanboJs.toString());
			messageList.add(message);
			allUsedSourceList.add(message);
		}
	}
	
	/**
	 * Loads the page at the already advanced start offset. Unlike GetQuanboTask, it does no
	 * version check: a cached page is used whenever one exists.
	 */
	class GetMoreQuanboTask extends AsyncTask<Void,Void,JSONObject>{
	    @Override
		protected JSONObject doInBackground(Void... params){
			JSONObject result;
			JSONArray quanboList;
			String quanboFromDb;
			try {
				Log.d("test1","quanboList from db");
				quanboFromDb = QuanboListActivity.this.getQuanboFromDb(start, defaultLimit);
				if(quanboFromDb == null){
					showMoreUpdateCache = true;
					result = pho.getMessage(appState.getSharedate("userID"), groupId.toString(), start.toString(), defaultLimit.toString());
					System.out.println("message ========"+result);
					Log.d("test2","get more from http");
				}else{
					Log.d("test1",quanboFromDb);
					quanboList = new JSONArray(quanboFromDb);
					result = new JSONObject();
					result.put("messages", quanboList);
					result.put("status", true);
					showMoreUpdateCache = false;
					Log.d("test1",result.toString());
					Log.d("test2","get more from db");
				}
				return result;
			} catch (Exception e) {
				return null;
			} 	
		}

		@Override
		protected void onPostExecute(JSONObject result) { 
			try {
				if(result != null){
					if(result.getBoolean("status")){
						jsonArrayToMessageList(result.getJSONArray("messages"));
						
						if(showMoreUpdateCache){
							appState.updateMoreQuanboMessageDataCache(groupId.toString(), result.getJSONArray("messages"), mdba, start, defaultLimit);
							showMoreUpdateCache = false;
						}
						showMoreView();
						// Dismisses the same waitingDialog that the first load or a delete
						// created.
						waitingDialog.dismiss();
					}else{
						Toast.makeText(QuanboListActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
						// Every failure path goes through showMoreFailed, which rolls start back
						// so the same page is requested again next time.
						showMoreFailed();
					}
				}else{
					Toast.makeText(QuanboListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_SHORT).show();
					showMoreFailed();
				}
			}catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(QuanboListActivity.this, "服务器端错误。", Toast.LENGTH_SHORT).show();
				showMoreFailed();
			}
		}
	}
	
	/**
	 * Looks up the cached page under the key "quanbo_<groupId>_<start>_<start+limit>" for the
	 * current user. For example, group 5 with start 10 and limit 10 gives "quanbo_5_10_20". It
	 * returns the "value" column of the last matching row, or null when there is none.
	 */
	private String getQuanboFromDb(Integer start,Integer limit){
		 Cursor cursor = null;
         String result  = null;
         
		try{
			
			mdba.open(); 
			Log.d("test1","in function");
			Integer end = start + limit;
			// A non-numeric stored userID throws NumberFormatException, which is caught, so the
			// method returns null and the caller fetches from the server.
			Integer userId = Integer.valueOf(appState.getSharedate("userID"));
			Log.d("test1", "select key="+"quanbo_"+groupId+"_"+start+"_"+end);
			cursor = mdba.getCacheValueByKey(userId, "quanbo_"+groupId+"_"+start+"_"+end);
			
			Log.d("debug", "1");
			if (cursor!=null && cursor.moveToFirst()){
				do {
					result = cursor.getString(cursor.getColumnIndex("value"));  
				}while(cursor.moveToNext());
			}
		}catch(NumberFormatException e){
			e.printStackTrace();	
		}finally{
			Log.d("loading memory","cursor close");
			if(cursor != null){
				cursor.close();
			}
			mdba.close();
		}
		
		return result;
	}
	
	/**
	 * Shows the appended rows. With start 10 and limit 10, a list of 17 messages is not 20, so the
	 * "more" footer is hidden.
	 */
	private void showMoreView(){
		qla.notifyDataSetChanged();
		listViewFooter.findViewById(R.id.rectangleProgressBar_footer).setVisibility(View.GONE);
		Integer end = start + defaultLimit;
		Log.d("test2","start+limit="+end);
		Log.d("test2","start+limit="+messageList.size());
		// a short page means there is nothing more to load
		if((start+defaultLimit) != messageList.size()){
			listViewFooter.findViewById(R.id.ask_for_more_footer).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the version_number of the last row stored under "quanbo-group-<groupId>", or null
	 * when there is no row.
	 */
	private String getVersionNumber(){
		mdba.open(); 
        Cursor cursor = mdba.getVersionNumberByVersionName("quanbo-group-"+groupId);
        String versionNumber = null;
        try {
                if (cursor != null){
                        if(cursor.moveToFirst()) {
                            do{
                            	 versionNumber = cursor.getString(cursor.getColumnIndex("version_number"));
                            }while(cursor.moveToNext());// move the cursor to next row
                        }
                 }
       	}catch (Exception e) {
       		e.printStackTrace();
       	}finally{
       		if(cursor != null){
       			cursor.close();
       		}
       		mdba.close();
       	}
		return versionNumber;
	}
	
	/**
	 * Reloads from the first page. The list is scrolled to the header so its progress bar shows
	 * while GetQuanboTask runs.
	 */
	private void doReflash(){
		Log.i("onscroll", "in reflash");
	    System.out.println("is recycle eeeeeeeeeeeee");
		start = 0;
		quanboListView.setSelection(0);
		// 第一次加载失败时列表还没有头部
		if(isSetAdapter){
			((TextView)listViewHeader.findViewById(R.id.ask_for_more_header)).setText("刷新");
			listViewHeader.findViewById(R.id.rectangleProgressBar_header).setVisibility(View.VISIBLE);
		}
		new GetQuanboTask().execute((Void[]) null);
	}
	
	/**
	 * Advances the window before the task starts because GetMoreQuanboTask reads start when it
	 * runs; for example, start moves from 0 to 10.
	 */
	private void showMore(){
		start = start+defaultLimit;
		listViewFooter.findViewById(R.id.rectangleProgressBar_footer).setVisibility(View.VISIBLE);
		new GetMoreQuanboTask().execute((Void[]) null);
	}
	
	// 加载失败：退回这一页，下次重新加载
	private void showMoreFailed(){
		start = start-defaultLimit;
		listViewFooter.findViewById(R.id.rectangleProgressBar_footer).setVisibility(View.GONE);
	}
	
	/**
	 * On the first call, inflates and adds the header and footer; on later calls, it only resets
	 * their text and visibility. Either way, a new adapter is set over the current messageList.
	 */
	private void showListView(){
		if(isSetAdapter){
			((TextView)listViewHeader.findViewById(R.id.ask_for_more_header)).setText("下拉后刷新");
			listViewHeader.findViewById(R.id.rectangleProgressBar_header).setVisibility(View.GONE);
			listViewFooter.findViewById(R.id.ask_for_more_footer).setVisibility(View.VISIBLE);
			
		}else{
			listViewHeader = View.inflate(this,R.layout.listview_header,null);
			listViewFooter = View.inflate(this,R.layout.listview_footer, null);
			//圈博的正常显示数量为defaultLimit*10 
			quanboListView.addHeaderView(listViewHeader);
			((TextView)listViewFooter.findViewById(R.id.ask_for_more_footer)).setText("显示更多");
			Integer end = start + defaultLimit;
			// The footer is added only when the first page came back full and the window ends at
			// 100 or less. For example, 10 messages with start 0 gives end 10, so the footer is
			// added.
			if(messageList.size() == end && end <= 100){
				quanboListView.addFooterView(listViewFooter);
			}
		}
		qla = new QuanboListAdapter(this, messageList,appState);	
		quanboListView.setAdapter(qla);
		qla.clearMemory();
		isSetAdapter = true;
		Log.d("onscroll","setSelection");
		// Selecting row 1 scrolls the header out of view, so the user has to drag it into view to
		// trigger a refresh.
		quanboListView.setSelectionFromTop(1,0);
		
	}
	
	/**
	 * Maps list positions to rows: 0 is the header, 1 to size are messages at index position-1,
	 * and size+1 is the footer. With 10 messages, position 11 loads more.
	 */
	class QuanboItemOnClickListener implements AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView adapterView, View view, int position,long id) {
			if(position == 0){
				
			}else if(position == messageList.size() + 1){
				Log.d("onscroll","showMore");
				showMore();
			}else{
					Message message = (Message)messageList.get(position-1);
					Intent intent = new Intent(QuanboListActivity.this,CommentListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("group", group);
					Log.d("group args", "to comment"+String.valueOf(group));
					bundle.putSerializable("message", message);
					intent.putExtras(bundle);
					startActivity(intent);
			}
		}	
	}
	
	class quanboOnScrollListener implements AbsListView.OnScrollListener{

		/**
		 * Only records the first visible row; the refresh decision waits until scrolling stops.
		 */
		public void onScroll(AbsListView view,int firstVisible,int visibleItemCount,int totalItemCount) {

			firstVisibleItem = firstVisible;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Log.d("onscroll","state"+scrollState);
			// Acts only when the header row is showing. A drag of more than 120 pixels refreshes;
			// a smaller downward drag snaps back to the first message; exactly 120 matches neither
			// branch.
			if(scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING){
				if(firstVisibleItem == 0){
					if(deltaY != null && deltaY > 120){
						Log.i("onscroll","in if");
						doReflash();
					}else if(deltaY != null && deltaY>0 && deltaY < 120){
						quanboListView.setSelectionFromTop(1,0);
						Log.i("onscroll","in else");
					} 
				}
			}
		}
	}
	
	class quanboOnTouchListenner implements View.OnTouchListener{

		/**
		 * Records the press position and the vertical drag distance for the scroll listener. It
		 * returns false so the list still handles the touch and scrolls normally.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			int y = (int)event.getY();
			switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	mMotionY = y;
			        break;
			    case MotionEvent.ACTION_MOVE:
			    	 // mMotionY stays null until the first press, so a move without a prior press
			    	 // leaves deltaY unchanged.
			    	 if(mMotionY != null)
		            deltaY = y - mMotionY;
			        break;
			    case MotionEvent.ACTION_UP:
			    	break;
			}
			return false;
		}		
	}
	
	 /**
	  * Deletes one message on the server, hides the wait dialog when done, and reloads the first
	  * page on success.
	  */
	 class DeleteQuanboTask extends BriritraHttpAsyncTask{
	    	private String messageId;
	    	public DeleteQuanboTask(Context context,String messageId) {
	    		super(context);
	    		this.messageId = messageId;
	    	}
			@Override
			protected void endTask() {
				waitingDialog.dismiss();
			}

			@Override
			protected JSONObject doInBackGround(Object object) {
				 JSONObject result = null;
				try{
					  // A failed request leaves result null, which this method returns after
					  // printing the stack trace.
					  result = pho.deleteMessage(appState.getSharedate("userID"), messageId,group.getGroupId().toString());
				}catch (Exception e) {
					e.printStackTrace();
				} 	
				return result;
			}
			@Override
			protected void doSuccess(JSONObject result) throws JSONException {
				doReflash();
			}  
	    }
		
		class QuanboItemOnLongClickListener implements AdapterView.OnItemLongClickListener{
			

			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Only message rows open the dialog; the header and footer are ignored. Returning
				// true consumes the long press in every case.
				if(position > 0 && position <= messageList.size())
					showConfirmDialog(position-1);
				return true;
			}
			
		}
		
		/**
		 * position is already an index into messageList, not a list row.
		 */
		private void showConfirmDialog(final Integer position){
			AlertDialog.Builder builder = new AlertDialog.Builder(QuanboListActivity.this);
    	    builder.setMessage("确定删除这条圈博？");
    	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                 dialog.cancel();
    	                 Message message = (Message)messageList.get(position);
    	                 showWaitDialog("正在删除请稍等。");
	    	             DeleteQuanboTask qTask = new DeleteQuanboTask(QuanboListActivity.this,message.getMessageId().toString());
    	                 qTask.execute((Object[]) null);
    	           }
    		});
    		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    	       		public void onClick(DialogInterface dialog, int id) {
    	                 dialog.cancel();
    	           }
    		});
    		builder.create().show();
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if(qla != null){
				qla.clearMemory();
				qla.recycleAllImageCache();
			}
		}
		
		public void onLowMemory() {
			super.onLowMemory();
			Log.d("lowMemory","here");	
		}
		
		/**
		 * Runs after each successful first-page load and removes the user's pending update entry
		 * keyed "message".
		 */
		private void deleteUpdateCache(){
			try {
				mdba.open(); 
				Integer userId = Integer.valueOf(appState.getSharedate("userID"));
				mdba.deleteUpdateCacheByKey(userId, "message");
				mdba.close();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}finally{
				
			}
		}
}
