/*
 * Shows the groups the current user has joined in a grid, loaded either from the local cache under
 * key "group_J" or from the server. Each onResume reads two cache counters, picks a source, shows
 * a progress dialog and starts one AsyncTask. That task fills allMyJoinedQuanList and attaches a
 * NoCreateQuanAdapter over it. A server load also rewrites the cache, adjusts the "group" counter
 * and broadcasts refresh actions. Tapping a cell opens MyJoinedQuanActivity with that Group.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.NoCreateQuanAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJoinedQuanListActivity extends Activity {
    private GridView quanGrid;
    private DataBaseAdapter mdba;
    private BriritraApplication appState;
    private PengyouHttpOperate pho;
    private ArrayList allMyJoinedQuanList;//保存从本地数据库里或从http中取出来的完整数据，如果需要更新缓存则与count联系起来使用
    private ProgressDialog waitingDialog;
    private Integer count;//保存数据库中group_J所存的数据的记录数;
    private Integer groupCount;//保存数据库里group里记录的更新数;
    private Boolean isCreate = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_quan_list);
        appState = ((BriritraApplication)getApplicationContext());
        mdba = new DataBaseAdapter(this);
        this.pho = new PengyouHttpOperate(appState);
        this.quanGrid = (GridView)findViewById(R.id.quanGrid);
        this.quanGrid.setOnItemClickListener(new QuanClickListener());
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      // The user id is stored as a string in shared data and parsed here; both counters are reread
      // on every resume, so coming back to the screen can switch source.
      Integer userId = Integer.valueOf(appState.getSharedate("userID"));
      this.groupCount = appState.getCacheCountByKey(mdba, userId, "group");
      this.count = appState.getCacheCountByKey(mdba, userId, "group_J");
      // Only a non-null count of zero or less uses the cache: count 0 reads the database, while
      // count 2 or a null count goes to the server.
      if(count != null && count <= 0){ // 从本地数据库中获取最新的列表
        Log.d("test", "from db");
        showWaitDialog("请稍等");
        // The list is recreated before each load so that resuming does not append the same groups
        // twice.
        allMyJoinedQuanList = new ArrayList();
        new GetQuanListFromDbTask().execute((Void[]) null);
      } else {                     // 从http中获取最新的列表
        Log.d("test", "from http");
        showWaitDialog("请稍等");
        allMyJoinedQuanList = new ArrayList();
        new GetQuanListFromHttpTask().execute((Void[]) null);
      }
    }
    
    /**
     * 初始化等待对话框
     * 
     * @param content 对话框内容
     */
    private void showWaitDialog(String content) {
        // A new dialog is made per call and kept in waitingDialog, which each task's onPostExecute
        // dismisses.
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setIcon(R.drawable.icon);
        waitingDialog.setMessage(content);
        waitingDialog.show();
    }

     
     private void getAllMyJoinedQuanList() throws JSONException{
    
     // Runs on the AsyncTask background thread; the database opened here is closed in the finally
     // block.
     mdba.open();
     Cursor rs = mdba.getCacheValueByKey(Integer.valueOf(appState.getSharedate("userID")), "group_J");
     try {
      if (rs != null) {
        if (rs.moveToFirst()) {// 返回游标中第一条
          do {
            // Each cached row holds a whole JSON array of groups in its value column, and rows are
            // appended in cursor order.
            String groupsJson = rs.getString(rs.getColumnIndex("value"));
            Log.d("test", groupsJson);
            JSONArray array = new JSONArray(groupsJson);
              jsonArrayToGroupList(array);
          } while (rs.moveToNext());// 取出下一条
        }
     }
      } catch (Exception e) {
        e.printStackTrace();
        // Only JSON errors are rethrown so the task reports failure; any other exception is
        // printed and the load counts as successful with whatever was already added.
        if (e instanceof JSONException) throw (JSONException) e;
    } finally {
        rs.close();
        mdba.close();
    }
     }
     
     
     private void updateMyGroupCache(JSONArray myGroups){
      mdba.open();
      Integer userId = Integer.valueOf(appState.getSharedate("userID"));
         // Deleting before inserting leaves one cached group_J row for this user.
         mdba.deleteDataCacheByKey(userId, "group_J");
         mdba.insertCache(userId, "group_J", myGroups.toString());
         // The group_J update counter is reset to zero by deleting and reinserting its entry, so
         // the next resume reads count 0 and uses the cache; the group_select cache is dropped
         // too.
         mdba.deleteUpdateCacheByKey(userId, "group_J");
         mdba.deleteDataCacheByKey(userId, "group_select");
         mdba.insertUpdateCache(userId, "group_J", 0, null);
         // The joined list's count is taken off the total group counter: groupCount 5 and count 2
         // set it to 3. A zero or null groupCount, or a null count, leaves it unchanged.
         if(groupCount != null && !groupCount.equals(0) && count != null){
          mdba.updateUpdateCache(userId, "group", groupCount - count);
         }
         mdba.close();
         // 发广播通知相应的activity更新界面
         Intent updateUiIntent = new Intent("briritra.update.group.ui.reciver");
         sendBroadcast(updateUiIntent);
         Intent intent = new Intent("briritra.new.notification.reciver");
         sendBroadcast(intent);
     }
     
      /**
       * Each element must be a JSON object; a non-object throws JSONException after earlier
       * elements were already added.
       */
      private void jsonArrayToGroupList(JSONArray array) throws JSONException{
        for(int i=0;i<array.length();i++){
          JSONObject jsonObject = array.getJSONObject(i);
          Group group = new Group(jsonObject);
          allMyJoinedQuanList.add(group);
        }
      }
      
      
      class GetQuanListFromDbTask extends AsyncTask<Void, Void, Boolean> {

          @Override
          protected Boolean doInBackground(Void... params) {
             // Only the database and the list are touched off the UI thread; the grid is set in
             // onPostExecute.
             boolean loaded= true;
            try {
              getAllMyJoinedQuanList();
            } catch (JSONException e) {
              e.printStackTrace();
              loaded = false;
            }
            return loaded;
          }
          @Override
          protected void onPostExecute(Boolean result) {
          if (result) {
            // onPostExecute runs on the UI thread, so the adapter is attached here; the dialog is
            // dismissed on both branches.
            quanGrid.setAdapter(new NoCreateQuanAdapter(MyJoinedQuanListActivity.this, allMyJoinedQuanList));
          }else{
            Toast.makeText(MyJoinedQuanListActivity.this, "抱歉，程序发生错误，请清除数据后再进入。", Toast.LENGTH_LONG).show();
          }
          waitingDialog.dismiss();
          }

      }
      
      
      class GetQuanListFromHttpTask extends AsyncTask<Void, Void, JSONObject> {
          @Override
          protected JSONObject doInBackground(Void... params) {
            JSONObject js = null;
            try {
              // Any exception during the request becomes a null result, shown as a network
              // failure.
              js = pho.getMyJoinedGroup(appState.getSharedate("userID"));
            } catch (Exception e) {
              e.printStackTrace();
              js = null;
            }
            return js;
          }
          @Override
          protected void onPostExecute(JSONObject json) {
            if(json!=null){
              try {
                // A missing status or groups field throws JSONException and also ends in the
                // network-failure toast.
                if(json.getBoolean("status")){
                  Log.d("test", json.toString());
                JSONArray groups = json.getJSONArray("groups");
                // The cache is rewritten before the list is built from the same array, so the next
                // resume can read it locally.
                updateMyGroupCache(groups);
                jsonArrayToGroupList(groups);
            quanGrid.setAdapter(new NoCreateQuanAdapter(MyJoinedQuanListActivity.this, allMyJoinedQuanList));
            waitingDialog.dismiss();
                }else{
                  Toast.makeText(MyJoinedQuanListActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
                  waitingDialog.dismiss();
                }
              } catch (JSONException e) {
                e.printStackTrace();
                waitingDialog.dismiss();
                Toast.makeText(MyJoinedQuanListActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
              }
            }else{
              waitingDialog.dismiss();
              Toast.makeText(MyJoinedQuanListActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
            }

          }

      }
      
      
     

      class QuanClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView av, View v, int position, long id) {


                // Grid positions map directly to list indexes because this list has no leading
                // create entry.
                Group quanData =(Group)allMyJoinedQuanList.get(position);
                quanData.getAsk();
                Integer groupId=quanData.getGroupId();
                Log.d("test","groupId=" + groupId);
                Intent intent = new Intent(MyJoinedQuanListActivity.this,MyJoinedQuanActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("group", quanData);
                intent.putExtras(bundle);
                startActivity(intent);

        }
    }
      
     
    
}
