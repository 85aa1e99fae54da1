/*
 * Shows the groups the current user created in a grid whose first cell is an entry for creating a
 * new group. onResume chooses between the local cache under key "group_C" and the server from two
 * cache counters, shows a progress dialog and runs one AsyncTask. That task fills allMyQuanList
 * after a placeholder and attaches a QuanMainAdapter. A server load rewrites the cache, resets
 * counters and broadcasts refresh actions. The first cell opens AddQuanNameActivity, capped at 20
 * groups; other cells open MyQuanActivity for their Group.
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
import com.briritra.app.adapter.QuanMainAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;
import com.briritra.app.pojo.GroupUpdateData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuanListActivity extends Activity {
    private GridView quanGrid;
    private ArrayList allMyQuanList;// 保存从本地数据库里或从http中取出来的完整数据，如果需要更新缓存则与count联系起来使用
    private DataBaseAdapter mdba;
    private ProgressDialog waitingDialog;
    private Integer count;// 保存数据库中group_C所存的数据的记录数;
    private Integer groupCount;// 保存数据库里group里记录的更新数;
    private Integer userId;
    private GroupUpdateData gud;
    private Boolean needUpdate;
    private Boolean isCreate = false;
    private PengyouHttpOperate pho;
    private BriritraApplication appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.my_quan_list);
      this.appState = ((BriritraApplication) getApplicationContext());
      this.mdba = new DataBaseAdapter(this);
      System.out.println("new mdba");
      this.pho = new PengyouHttpOperate(appState);
      quanGrid = (GridView) findViewById(R.id.quanGrid);

      quanGrid.setOnItemClickListener(new QuanClickListener());
    }

    @Override
    protected void onResume() {
      super.onResume();
      Integer userId = Integer.valueOf(appState.getSharedate("userID"));
      this.groupCount = appState.getCacheCountByKey(mdba, userId, "group");
      this.count = appState.getCacheCountByKey(mdba, userId, "group_C");

      // A non-null count of zero or below means the cached group_C value is current; a positive or
      // null count, such as 1, fetches from the server.
      if (count != null && count <= 0) { // 从本地数据库中获取最新的列表
        Log.d("test", "from db");
        showWaitDialog("请稍等");
        allMyQuanList = new ArrayList();
        // The String placeholder fills index 0 so group i sits at grid position i+1; the click
        // listener treats position 0 as the create entry.
        allMyQuanList.add("1");
        new GetQuanListFromDbTask().execute((Void[]) null);
      } else { // 从http中获取最新的列表
        Log.d("test", "from http");
        showWaitDialog("请稍等");
        allMyQuanList = new ArrayList();
        allMyQuanList.add("1");
        new GetQuanListFromHttpTask().execute((Void[]) null);
      }
    }

    private void getAllMyQuanListJson() throws JSONException {
      Cursor rs = null;
      // Called from the background task; the database and cursor are closed in finally.
      mdba.open();
      rs = mdba.getCacheValueByKey(Integer.valueOf(appState.getSharedate("userID")), "group_C");
      try {
        if (rs != null) {
          if (rs.moveToFirst()) {// 返回游标中第一条
            do {
              String groupsJson = rs.getString(rs.getColumnIndex("value"));
              Log.d("test", groupsJson);
              // Each row's value column holds a complete JSON array of groups, appended after the
              // placeholder.
              JSONArray array = new JSONArray(groupsJson);
              jsonArrayToGroupList(array);
            } while (rs.moveToNext());// 取出下一条
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Only JSON parse errors reach the task as failure; other exceptions are printed and
        // swallowed.
        if (e instanceof JSONException) throw (JSONException) e;
      } finally {
        rs.close();
        mdba.close();
      }
    }

    /**
     * Groups are appended after the placeholder; a non-object element throws partway, leaving
     * earlier groups in the list.
     */
    private void jsonArrayToGroupList(JSONArray array) throws JSONException {
      for (int i = 0; i < array.length(); i++) {
        JSONObject jsonObject = array.getJSONObject(i);
        Group group = new Group(jsonObject);
        allMyQuanList.add(group);
      }
    }

    private void updateMyGroupCache(JSONArray myGroups) {
      mdba.open();
      Integer userId = Integer.valueOf(appState.getSharedate("userID"));
      // Replaces the single cached group_C value with the fresh array.
      mdba.deleteDataCacheByKey(userId, "group_C");
      mdba.insertCache(userId, "group_C", myGroups.toString());
      // The created list's count is subtracted from the total group counter only when both are
      // known and groupCount is non-zero, e.g. 4 minus 1 leaves 3.
      if (groupCount != null && !groupCount.equals(0)) {
        if (count != null) {
          mdba.updateUpdateCache(userId, "group", groupCount - count);
        }
      }
      // Resetting the group_C counter to zero makes the next resume read from the cache; the
      // group_select cache is cleared as well.
      mdba.deleteUpdateCacheByKey(userId, "group_C");
      mdba.deleteDataCacheByKey(userId, "group_select");
      mdba.insertUpdateCache(userId, "group_C", 0, null);
      mdba.close();
      // 发广播通知相应的activity更新界面
      Intent updateUiIntent = new Intent("briritra.update.group.ui.reciver");
      sendBroadcast(updateUiIntent);
      Intent intent = new Intent("briritra.new.notification.reciver");
      sendBroadcast(intent);
    }

    /**
     * 初始化等待对话框
     * 
     * @param content
     *          对话框内容
     */
    private void showWaitDialog(String content) {
      // The dialog is kept in waitingDialog so each task's onPostExecute can dismiss it.
      waitingDialog = new ProgressDialog(this);
      waitingDialog.setIcon(R.drawable.icon);
      waitingDialog.setMessage(content);
      waitingDialog.show();
    }

    class GetQuanListFromDbTask extends AsyncTask<Void, Void, Boolean> {
      @Override
      protected Boolean doInBackground(Void... params) {
        boolean loaded = true;
        try {
          // Runs on the background thread; a JSON failure becomes false for onPostExecute.
          getAllMyQuanListJson();
        } catch (JSONException e) {
          e.printStackTrace();
          loaded = false;
        }
        return loaded;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        if (result) {
          // Back on the UI thread, the adapter is built over the list including the placeholder.
          quanGrid.setAdapter(new QuanMainAdapter(MyQuanListActivity.this, allMyQuanList));
          waitingDialog.dismiss();
        } else {
          Toast.makeText(MyQuanListActivity.this, "抱歉，程序发生错误，请清除数据后再进入。", Toast.LENGTH_LONG).show();
          waitingDialog.dismiss();
        }
      }

    }

    class GetQuanListFromHttpTask extends AsyncTask<Void, Void, JSONObject> {
      @Override
      protected JSONObject doInBackground(Void... params) {
        JSONObject js = null;
        try {
          // Every exception from the request is turned into null and later shown as a network
          // failure.
          js = pho.getMyGroup(appState.getSharedate("userID"));
        } catch (Exception e) {
          e.printStackTrace();
          js = null;
        }
        return js;
      }

      @Override
      protected void onPostExecute(JSONObject json) {
        if (json != null) {
          try {
            // status and groups must be present; a missing field throws JSONException and lands in
            // the network-failure toast.
            if (json.getBoolean("status")) {
              JSONArray groups = json.getJSONArray("groups");
              // The cache is written first, then the same array fills the list for display.
              updateMyGroupCache(groups);
              jsonArrayToGroupList(groups);
              quanGrid.setAdapter(new QuanMainAdapter(MyQuanListActivity.this, allMyQuanList));
              waitingDialog.dismiss();
            }else{
              waitingDialog.dismiss();
              // A false status shows the server's message field.
              Toast.makeText(MyQuanListActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            waitingDialog.dismiss();
            Toast.makeText(MyQuanListActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
          }
        } else {
          waitingDialog.dismiss();
          Toast.makeText(MyQuanListActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
        }

      }

    }

    class QuanClickListener implements AdapterView.OnItemClickListener {
      @Override
      public void onItemClick(AdapterView av, View v, int position, long id) {
        // Position 0 is the placeholder entry for creating a group.
        if (position == 0) {
            // 第一项为"创建圈子"入口，其后才是圈子
            if (allMyQuanList.size()>=21) {
              Toast.makeText(MyQuanListActivity.this, "最多只能创建20个圈子", Toast.LENGTH_LONG).show();
            }else{
              Intent intent = new Intent(MyQuanListActivity.this, AddQuanNameActivity.class);
              startActivity(intent);
            }
            
        }else{
            
            // Positions from 1 on hold only Group objects added by jsonArrayToGroupList, so the
            // casts below hold.
            Object quanData = allMyQuanList.get(position);
            System.out.println(((Group)quanData).getGroupName());
            ((Group)quanData).setAsk("C");
            // The Group has its ask field set to "C" just above and is passed whole as the
            // Serializable "group" extra to MyQuanActivity.
            Intent intent = new Intent(MyQuanListActivity.this,MyQuanActivity.class);
            Bundle bundle = new Bundle();
            Log.d("group args", ((Group)quanData).toString());
            bundle.putSerializable("group", (Group)quanData);
            intent.putExtras(bundle);
            startActivity(intent);
        }

      }
    }

}
