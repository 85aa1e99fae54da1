/*
 * A screen for picking one of the user's own circles to add a friend to, where the friend's id
 * comes from the launching intent. On every resume it reads the user's cached circle JSON from the
 * local database, keeps only entries whose ask flag is "C", and shows them in a list. If nothing
 * is cached or nothing survives the filter, a dialog offers to create a circle. The right header
 * button takes the adapter's selected circle, shows a progress dialog and runs an HTTP task that
 * adds the friend; the task dismisses the dialog when it ends and closes the screen on success.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.PengSelectQuanAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加朋友选择所要加入的圈子
 *
 */
public class AddMemberSelectQuanActivity extends BaseActivity{
	private TextView titleText;
	private Button backButton, nexStepButton;
	
	private Group group;
	/**
	 * Rebuilt empty on each resume and then appended to by the JSON-to-array helpers; the same
	 * list object is handed to the adapter.
	 */
	private ArrayList selectGroupList;
	
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	/**
	 * The launching intent must carry extras; if the "friendId" key is absent, getInt returns 0.
	 */
	private Integer friendId;
	private UserInfo userInfo;
	
	private DataBaseAdapter mdba;
	private PengSelectQuanAdapter selectedQuanAdapter;
	private ListView groupListView;
	/**
	 * Created by showWaitDialog and dismissed by the task's endTask, so it must exist before the
	 * task is executed.
	 */
	private ProgressDialog waitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	protected void onCreateExcude(){
		super.showSelectedFooter(3);
	}

	@Override
	protected void getBundle() {
		
	}

	@Override
	protected void init() {
		appState = (BriritraApplication)getApplicationContext();
		pho = new PengyouHttpOperate(appState);
		mdba = new DataBaseAdapter(this);
		
		Intent intent = this.getIntent();
		friendId = intent.getExtras().getInt("friendId");
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void fillHeader(Context context, View header) {
		 View headerLayout = LayoutInflater.from(context).inflate(R.layout.two_button_header, null);
        ((LinearLayout)header).addView(headerLayout);
        titleText = (TextView)findViewById(R.id.title);
        titleText.setText("选择添加圈子");
        backButton = (Button)findViewById(R.id.leftButton);
        nexStepButton = (Button)findViewById(R.id.rightButton);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	finish();
            }
        });
        nexStepButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	goToNextStep();
			 }
		});
	}

	@Override
	protected void fillContent(Context context, View content) {
		View contentLayout = LayoutInflater.from(context).inflate(R.layout.select_group, null);
        ((LinearLayout)content).addView(contentLayout);
        // Looked up inside the inflated content layout, not on the activity, so the id resolves
        // before the layout joins the window.
        groupListView = (ListView)contentLayout.findViewById(R.id.selectGroupList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh list is needed because showSelectGroupView only appends; reusing the old one
		// after returning from the create-circle screen would duplicate entries.
		selectGroupList = new ArrayList<Group>();
		Log.d("pengpeng", "onresume");
		showSelectGroupView();
    }

	
	private void showWaitDialog( String content ) {
		try{
	    	waitingDialog = new ProgressDialog(this);
	    	waitingDialog.setIcon(R.drawable.icon);
	    	waitingDialog.setMessage(content);
			waitingDialog.show();
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void showSelectGroupView(){
	   try{
		   JSONArray groupSelect = getGroupJsonFromDb("group_A");
		   if( groupSelect != null){
			   myGroupJsonToArray(groupSelect);
			   selectedQuanAdapter = new PengSelectQuanAdapter(this, selectGroupList);
			   groupListView.setAdapter(selectedQuanAdapter);
			   Log.d("pengpeng", "in function");
			   Log.d("pengpeng", "list" + selectGroupList.toString());
			   System.out.println("in hereeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
				// The cache can hold circles yet none of them owned by the user, for example only
				// "J" entries, which still leaves the list empty and triggers the prompt.
				if( null == selectGroupList || selectGroupList.size() < 1 ){
					showConfirmDialog();
				}
			   Log.d("test", "from db");
		   } else {
			   // No cache row for the user, so the same prompt appears.
			   showConfirmDialog();
		   }
	   }catch(JSONException e){
		   e.printStackTrace();
	   }
   }
	
	/**
	 * Appends only circles whose ask flag is "J".
	 */
	private void joinedGroupJsonToArray(JSONArray js)throws JSONException{
		for( int i = 0 ; i < js.length() ; i ++ ){
			JSONObject groupJson = js.getJSONObject(i);
			Group group = new Group(groupJson);
			if(group.getAsk().equals("J")){
				selectGroupList.add(group);
			}
		} 
	}
	
	/**
	 * Appends every circle without filtering.
	 */
	private void groupJsonToArray(JSONArray js)throws JSONException{
		for( int i = 0 ; i < js.length() ; i ++ ){
			JSONObject groupJson = js.getJSONObject(i);
			Group group = new Group(groupJson);
			selectGroupList.add(group);
		}
	}
	
	// 只保留自己创建的圈子（ask 为 "C"）
	private void myGroupJsonToArray(JSONArray js)throws JSONException{
		for( int i = 0 ; i < js.length() ; i ++ ){
			JSONObject groupJson = js.getJSONObject(i);
			Group group = new Group(groupJson);
			if(group.getAsk().equals("C")){
				selectGroupList.add(group);
			}
		}
	}
	
	/**
	 * Opens the database, reads the cache rows for the numeric user id under "group_A", and closes
	 * the cursor and database in the finally block. It returns null when there is no row.
	 */
	private JSONArray getGroupJsonFromDb( String key )throws JSONException{
		JSONArray data = null;
		mdba.open();
		Cursor rs = mdba.getCacheValueByKey(Integer.valueOf(appState.getSharedate("userID")), "group_A");
		try{
			if( null != rs ){
				if( rs.moveToFirst() ){
					do {
						String value = rs.getString(rs.getColumnIndex("value"));
						Log.d("test", value);
						// Each row overwrites data, so with several rows the last one parsed wins.
						data = new JSONArray(value);
					} while (rs.moveToNext());	
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if( null != rs ){
				rs.close();
			}
			mdba.close(); 
		}
		return data;
	}
	
	private void goToNextStep(){
		// The adapter is null when no cache was found, and getSelectedGroup may also yield null,
		// so both cases fall through to the toast.
		Group group = selectedQuanAdapter == null ? null : selectedQuanAdapter.getSelectedGroup();
		if( group != null ){
			showWaitDialog("正在添加，请稍后。");
			// The progress dialog shown just above is dismissed by this task's endTask.
			new AddMemeberToGroupTask(this,group).execute((Object[]) null);
		} else {
			Toast.makeText(this, "请选择一个需要添加的圈子", Toast.LENGTH_LONG).show();
		}
	}

	/**添加朋友到圈子
	 * 
	 *
	 */
	class AddMemeberToGroupTask extends BriritraHttpAsyncTask{
		private Group group;
		public AddMemeberToGroupTask(Context context , Group group){
			super(context);
			this.group = group;
		}
	
		@Override
		protected void endTask() {
			// Runs at the end of the task, so the dialog from goToNextStep is closed.
			waitingDialog.dismiss();
			
		}
		@Override
		protected JSONObject doInBackGround(Object object) {
			JSONObject js = null;
			try {
				// Sends the current user id, the chosen circle's id, the friend id and an empty
				// last argument. Any exception is printed and null is returned.
				js = pho.setGroupUser(appState.getSharedate("userID"), group.getGroupId().toString(), friendId.toString(), "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void doSuccess(JSONObject js) throws JSONException {
			// Confirms with the circle's name and closes the screen.
			Toast.makeText(AddMemberSelectQuanActivity.this, "已加入\"" + group.getGroupName() + "\"圈", Toast.LENGTH_SHORT).show();
			AddMemberSelectQuanActivity.this.finish();
		}
		
	}
	
	/**
	 * Choosing create opens AddQuanNameActivity and leaves this screen alive, so onResume reloads
	 * the circles on return. Choosing later closes this screen.
	 */
	private void showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你还未创建任何圈子");
		builder.setPositiveButton("立即创建", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent( AddMemberSelectQuanActivity.this , AddQuanNameActivity.class );
					AddMemberSelectQuanActivity.this.startActivity(intent);
					dialog.cancel();
				}
		});
		builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AddMemberSelectQuanActivity.this.finish();
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
}
