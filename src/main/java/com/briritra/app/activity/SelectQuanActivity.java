/*
 * Lets the user pick one of their groups before writing a new post, then opens EditQuanboActivity
 * with the chosen Group in a bundle under "group". Each onResume clears the list and reloads it: a
 * cached JSON array stored under the key "group_select" is read from the local database first, and
 * only when no usable cached value exists is the list fetched over HTTP in a background task,
 * which then writes the result back to the cache. An empty group list, from either source, sends
 * the user to CreateQuanboActivity and finishes this screen. Both paths fill selectGroupList and
 * rebuild the adapter from it, so list positions and adapter rows stay aligned.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.SelectQuanAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectQuanActivity extends BaseActivity {
    private BriritraApplication appState;
    private PengyouHttpOperate pho;
	private Button nexStepButton;
    private Button backButton;
    private TextView titleText;
    private DataBaseAdapter mdba;
    private ListView groupListView;
    /**
     * Raw list of Group objects shared by the loaders, the adapter and the item click listener; it
     * is replaced with a new list on every resume.
     */
    private ArrayList selectGroupList;
    private SelectQuanAdapter selectedQuanAdapter;
    private Group group;
    private String action;
    private ProgressDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    protected void onCreateExcude(){
    	super.showSelectedFooter(1);
    }
    protected void getBundle()
    {

    }
    protected void init()
    {
        appState = (BriritraApplication) getApplicationContext();
        pho = new PengyouHttpOperate(appState);
        mdba = new DataBaseAdapter(this);
        
        

    }
    protected Activity getActivity(){
    	return this;
    }
    protected void fillHeader(Context mcontext, View header){
        View selectGroupHeaderView = LayoutInflater.from(mcontext).inflate(R.layout.two_button_header, null);
        ((LinearLayout) header).addView(selectGroupHeaderView);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText("发布新圈博");
        backButton = (Button) findViewById(R.id.leftButton);
        nexStepButton = (Button) findViewById(R.id.rightButton);
        // Both header buttons start hidden, so the next-step listener below only runs if some
        // other code makes the right button visible; tapping a list item is the other route to the
        // edit screen.
        backButton.setVisibility(View.INVISIBLE);
        nexStepButton.setVisibility(View.INVISIBLE);

        nexStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToNextStep();
            }

        });
}
    protected void fillContent(Context mcontext, View content){
        View selectGroupView = LayoutInflater.from(mcontext).inflate(R.layout.select_group, null);
        ((LinearLayout) content).addView(selectGroupView);
        groupListView = (ListView) selectGroupView.findViewById(R.id.selectGroupList);
        groupListView.setOnItemClickListener(new GroupListOnClickListener());
        
    }
    protected void onResume(){
        //每次返回当前view都重新取数据
        super.onResume();
    	selectGroupList = new ArrayList();
    	// This relies on groupListView having already been set by fillContent, because the loaders
    	// call setAdapter on it.
    	showSelectGroupView();
    	
    }
    /**
     * 点击列表项后进入编辑页面
     */
    class GroupListOnClickListener implements AdapterView.OnItemClickListener  {
        /**
         * The position can index selectGroupList directly because the adapter is built from that
         * same list.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Group group  = (Group) selectGroupList.get(position);
            Intent intent = new Intent(SelectQuanActivity.this, EditQuanboActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void showWaitDialog(String string) {
        // Any failure while building or showing the dialog is only printed, so the caller carries
        // on without a visible dialog.
        try {
        	waitingDialog = new ProgressDialog(this);
        	waitingDialog.setIcon(R.drawable.icon);
        	waitingDialog.setMessage(string);
        	waitingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSelectGroupView(){
    	
        // 获取圈子列表 select group
        try {
    		// A null result means there was no cursor, no cached row, or the stored text did not
    		// parse, and only then is the network used.
    		JSONArray js = getGroupJsonFromDb("group_select");
			if(js != null)
			{
				// On an empty cached array the create screen is started and this one finishes, but
				// the statements after the if still run and attach an empty adapter.
				if(js.length()==0){
		    		Intent intent=new Intent(this, CreateQuanboActivity.class);
		    		 startActivity(intent);
		    		 finish();
		    	}
			    myGroupJsonToArray(js);
			    selectedQuanAdapter = new SelectQuanAdapter(this, selectGroupList);
	            groupListView.setAdapter(selectedQuanAdapter);
	            Log.d("test", "from db");
			}
			else{
				showWaitDialog("正在获取列表，请稍后");
				Log.d("test", "from http");
		        GetQuanListFromHttpTask task = new GetQuanListFromHttpTask();
		        task.execute((Void[]) null);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * doInBackground turns any exception from the request into a null result, and onPostExecute,
     * on the UI thread, handles the three outcomes: null, a status of false, or a successful list.
     */
    class GetQuanListFromHttpTask extends AsyncTask<Void, Void, JSONObject> {

                @Override
                protected JSONObject doInBackground(Void... params) {
                        JSONObject jsob = null;
                        try {
    						jsob = pho.getQuanboGroup(appState.getSharedate("userID"));
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
                        return jsob;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                	if(result != null) {
                		try {
    						// A reply such as {"status":true,"groups":[...]} fills the list, while
    						// status false shows the server's "message". A missing key throws
    						// JSONException and takes the same connection-failure toast as a null
    						// reply.
    						if(result.getBoolean("status")) {
    							JSONArray js=result.getJSONArray("groups");
    							if(js.length()==0){
    					    		Intent intent=new Intent(SelectQuanActivity.this, CreateQuanboActivity.class);
    					    		startActivity(intent);
    					    		finish();
    					    	}
    						    groupJsonToArray(js);
    							// Saving the fetched array means the next resume reads from the
    							// database instead of the network.
    							updateDataCache(js);
    						    selectedQuanAdapter = new SelectQuanAdapter(SelectQuanActivity.this,selectGroupList);
    				            groupListView.setAdapter(selectedQuanAdapter);
    							// The dialog is dismissed in every branch because
    							// showSelectGroupView opened it just before starting this task.
    							waitingDialog.dismiss();
    						} else {
    							waitingDialog.dismiss();
    							Toast.makeText(SelectQuanActivity.this, result.getString("message"), Toast.LENGTH_LONG).show();
    						}
						} catch (JSONException e) {
							e.printStackTrace();
							waitingDialog.dismiss();
							Toast.makeText(SelectQuanActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
						}
                	} else {
                		waitingDialog.dismiss();
						Toast.makeText(SelectQuanActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
                	}
                }

        }
    
    private void joinedGroupJsonToArray(JSONArray js) throws JSONException
    {
        JSONObject jsb;
        // Unlike the two converters below, this one keeps only groups whose ask value equals "J".
        for(int i=0; i<js.length();i++)
        {
            jsb= js.getJSONObject(i);
            Group temGroup = new Group(jsb);
            //只把 ask 为 J 的圈子加入到列表中
            if(temGroup.getAsk().equals("J")){
                selectGroupList.add(temGroup);

            }

        }
    }
    private void groupJsonToArray(JSONArray js) throws JSONException
    {
            JSONObject jsb;
            // Each element is wrapped in a Group and appended, so the list must already have been
            // cleared by onResume.
            for(int i=0; i<js.length();i++)
            {
            jsb= js.getJSONObject(i);
            Group temGroup = new Group(jsb);

            selectGroupList.add(temGroup);
            }
    }
    private void myGroupJsonToArray(JSONArray js) throws JSONException
    {
            JSONObject jsb;
            for(int i=0; i<js.length();i++)
            {
            jsb= js.getJSONObject(i);
            Group temGroup = new Group(jsb);

            selectGroupList.add(temGroup);
            }
    }

    /*
    * 从数据库获取，取最后一行的值
    * */
    private JSONArray getGroupJsonFromDb(String key) throws JSONException{
            // Opens the cache table, reads every row stored for this user under the key and parses
            // the last row's "value" column as a JSON array. Any exception inside the try is
            // printed and leaves js null.
            Cursor result;
            mdba.open();
            // The stored userID must be a decimal integer string, otherwise Integer.valueOf throws
            // NumberFormatException, which this method does not catch.
            Integer uid = Integer.valueOf(appState.getSharedate("userID"));
            result = mdba.getCacheValueByKey(uid, key);
            JSONArray js=null;
            if (result !=null){
                    try {
                            if (result.moveToFirst()){
                                    String temValue;
                                    // Each pass overwrites temValue, so the last row wins: with
                                    // rows "[a]" then "[b]", only "[b]" is parsed.
                                    do {
                                            temValue = result.getString(result.getColumnIndex("value"));
                                    } while(result.moveToNext());
                                    mdba.close();
                                    js = new JSONArray(temValue);
                            }
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    finally{
                            result.close();
                            mdba.close();
                    }
                    return js;
            }else{
                    mdba.close();
                    return null;
            }

    }

    private void goToNextStep(){
        //选择其中一个需要发布的圈子
        Group group = selectedQuanAdapter.getSelectedGroup();
        if(group != null) {
            Intent intent = new Intent(this, EditQuanboActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("group", group);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Toast.makeText(this, "请选择一个需要发布的圈子", Toast.LENGTH_LONG).show();
        }
    }
    
    private void updateDataCache(JSONArray js) {
        mdba.open();
        Integer uid = Integer.valueOf(appState.getSharedate("userID"));
        // Deleting before inserting leaves one cached row per user for this key, which is the row
        // getGroupJsonFromDb reads back.
        mdba.deleteDataCacheByKey(uid, "group_select");
        mdba.insertCache(uid, "group_select", js.toString());
        mdba.close();
    }

}
