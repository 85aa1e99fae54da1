/*
 * Shows the groups the current user has been invited to join, loading them either from the server
 * or from a cached JSON array in the local database. onResume checks the update counter stored for
 * the "group_Y" key. If that counter is null or positive, GetQuanListFromHttpTask fetches the
 * list, rewrites the cache, resets the counters and sends two broadcasts. Otherwise
 * GetQuanListFromDbTask parses the cached JSON. Joining or declining a group runs a background
 * request; on success it marks "group_C" and "group_Y" stale and refetches. Each load opens a
 * progress dialog held in waitingDialog, and the path that finishes the load dismisses it.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.adapter.InviteMeQuanListAdapter;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteMeQuanListActivity extends Activity
{
  private PengyouHttpOperate pho;
  
  private DataBaseAdapter mdba;

  private BriritraApplication appState;

  private ListView inviteQuanListView;

  private LinearLayout noInviteLayout;

  private ProgressDialog waitingDialog;

  /**
   * Groups backing the list adapter. Every load path replaces it with a new empty list before
   * filling it, so a ListView position is also an index here, which QuanClickListener relies on.
   */
  private ArrayList allInviteMeQuanList;
  /**
   * Update counter cached for "group_Y"; null or above zero sends onResume to the server path.
   */
  private Integer count;
  /**
   * Counter cached for "group"; updateMyGroupCache zeroes it only when this is non-null and
   * non-zero.
   */
  private Integer groupCount;
  private Boolean isCreate = false;

  /**
   * Length of the last cached JSON array read by getAllMyInviteQuanList; zero shows the empty-list
   * layout. Only the database path sets it.
   */
  private int invateNum = 0;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.invite_quan_list);
    this.appState = ((BriritraApplication)getApplicationContext());
    this.mdba = new DataBaseAdapter(this);
    this.pho = new PengyouHttpOperate(this.appState);
    this.inviteQuanListView = ((ListView)findViewById(R.id.inviteQuanList));
    this.noInviteLayout = ((LinearLayout)findViewById(R.id.noInviteLinearLayout));
    this.inviteQuanListView.setOnItemClickListener(new QuanClickListener());
  }

  protected void onResume()
  {
    super.onResume();
    // The user id is kept as a string in shared data; parseInt throws NumberFormatException if it
    // is not numeric.
    Integer userId = Integer.valueOf(Integer.parseInt(this.appState.getSharedate("userID")));
    this.groupCount = this.appState.getCacheCountByKey(this.mdba, userId, "group");
    Log.d("test", "groupcount=" + this.groupCount);

    this.count = this.appState.getCacheCountByKey(this.mdba, userId, "group_Y");
    // For example, a counter of null (no row) or 3 fetches from the server, while 0 reads the
    // cache.
    if ((this.count == null) || (this.count.intValue() > 0)) {
      Log.d("test", "from http");
      showWaitDialog("请稍等");
      this.allInviteMeQuanList = new ArrayList();
      new GetQuanListFromHttpTask().execute(new Void[0]);
      return;
    }
    Log.d("test", "from db");
    showWaitDialog("请稍等");
    this.allInviteMeQuanList = new ArrayList();
    new GetQuanListFromDbTask().execute(new Void[0]);
  }

  /**
   * Runs on the background thread of GetQuanListFromDbTask. It walks every cached "group_Y" row
   * for the user, parses each "value" column as a JSON array of groups and appends them to
   * allInviteMeQuanList. With two rows of 2 and 5 groups, the list gets 7 entries and invateNum
   * ends at 5.
   */
  private void getAllMyInviteQuanList()
    throws JSONException
  {
    this.mdba.open();
    Cursor c = this.mdba.getCacheValueByKey(Integer.valueOf(Integer.parseInt(this.appState.getSharedate("userID"))), "group_Y");
    try
    {
      if ((c != null) && 
        (c.moveToFirst())) {
        do {
          String groupsJson = c.getString(c.getColumnIndex("value"));
          Log.d("test", groupsJson);
          JSONArray myGroups = new JSONArray(groupsJson);
          this.invateNum = myGroups.length();
          jsonArrayToGroupList(myGroups);
        }

        while (c.moveToNext());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // Only a JSONException is rethrown, so the task reports failure; any other exception is
      // printed and the method returns normally.
      if (e instanceof JSONException) throw (JSONException) e;
    } finally {
      if (c != null) {
        c.close();
      }
      this.mdba.close();
    }
  }

  /**
   * The dialog shown here is dismissed by JoinGroupTask on failure, or by the refetch it starts on
   * success.
   */
  public void doJoin(Integer groupId)
  {
    showWaitDialog("请稍等");
    new JoinGroupTask().execute(new Integer[] { groupId });
  }

  public void doNotJoin(Integer groupId) {
    showWaitDialog("请稍等");
    new NotJoinGroupTask().execute(new Integer[] { groupId });
  }

  private void showWaitDialog(String showStr) {
    this.waitingDialog = new ProgressDialog(this);
    this.waitingDialog.setIcon(R.drawable.icon);
    this.waitingDialog.setMessage(showStr);
    this.waitingDialog.show();
  }

  /**
   * Called on the UI thread after a successful fetch. It replaces the cached "group_Y" JSON and
   * sets its update counter to 0, so the next onResume reads from the database. The broadcasts go
   * out only after the database is closed.
   */
  private void updateMyGroupCache(JSONArray myGroups)
  {
    this.mdba.open();
    Integer userId = Integer.valueOf(Integer.parseInt(this.appState.getSharedate("userID")));

    this.mdba.deleteDataCacheByKey(userId, "group_Y");
    this.mdba.insertCache(userId, "group_Y", myGroups.toString());

    this.mdba.deleteUpdateCacheByKey(userId, "group_Y");
    this.mdba.insertUpdateCache(userId, "group_Y", Integer.valueOf(0), null);

    if ((this.groupCount != null) && (this.groupCount.intValue() != 0)) {
      this.mdba.updateUpdateCache(userId, "group", Integer.valueOf(0));
    }
    this.mdba.close();
    Intent updateIntent = new Intent("briritra.update.group.ui.reciver");
    sendBroadcast(updateIntent);
    updateIntent = new Intent("briritra.new.notification.reciver");
    sendBroadcast(updateIntent);
  }

  /**
   * Sets the update counter for key to 1. For "group_Y", this makes the next onResume fetch from
   * the server.
   */
  private void updateDataCache(String key)
  {
    this.mdba.open();
    Integer userId = Integer.valueOf(Integer.parseInt(this.appState.getSharedate("userID")));
    this.mdba.deleteUpdateCacheByKey(userId, key);
    this.mdba.insertUpdateCache(userId, key, Integer.valueOf(1), null);
    this.mdba.close();
  }

  /**
   * Appends without clearing, so callers reset allInviteMeQuanList first. A malformed element
   * throws JSONException partway through and leaves the earlier groups added.
   */
  private void jsonArrayToGroupList(JSONArray groupArray)
    throws JSONException
  {
    for (int i = 0; i < groupArray.length(); i++) {
      JSONObject groupJson = groupArray.getJSONObject(i);
      Group group = new Group(groupJson);
      this.allInviteMeQuanList.add(group);
    }
  }

  /**
   * The result map carries the group id and the server response. It is null when the request
   * throws.
   */
  class JoinGroupTask extends AsyncTask<Integer, Void, HashMap> {
    JoinGroupTask() {
    }
    protected HashMap doInBackground(Integer[] params) {
      Integer groupId = params[0];
      HashMap data = null;
      try {
        JSONObject response = InviteMeQuanListActivity.this.pho.joinGroup(InviteMeQuanListActivity.this.appState.getSharedate("userID"), groupId.toString());
        data = new HashMap();
        data.put("groupId", groupId);
        data.put("json", response);
      } catch (Exception e) {
      }
      return data;
    }

    protected void onPostExecute(HashMap result) {
      JSONObject json = null;
      Integer groupId = null;
      if (result != null) {
        json = (JSONObject)result.get("json");
        groupId = (Integer)result.get("groupId");
      }
      if (json != null)
        try {
          // On success, both caches are marked stale and the list is refetched. The same
          // waitingDialog stays up until GetQuanListFromHttpTask dismisses it.
          if (json.getBoolean("status")) {
            InviteMeQuanListActivity.this.updateDataCache("group_C");
            InviteMeQuanListActivity.this.updateDataCache("group_Y");
            InviteMeQuanListActivity.this.allInviteMeQuanList = new ArrayList();
            new GetQuanListFromHttpTask().execute(new Void[0]);
          } else {
            InviteMeQuanListActivity.this.waitingDialog.dismiss();
            Toast.makeText(InviteMeQuanListActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
          }
        } catch (JSONException e) {
          InviteMeQuanListActivity.this.waitingDialog.dismiss();
          e.printStackTrace();
          Toast.makeText(InviteMeQuanListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
        }
      else {
        InviteMeQuanListActivity.this.waitingDialog.dismiss();
        Toast.makeText(InviteMeQuanListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Same flow as JoinGroupTask, but the result is the bare response, or null when the request
   * throws.
   */
  class NotJoinGroupTask extends AsyncTask<Integer, Void, JSONObject> { NotJoinGroupTask() {
    }

    protected JSONObject doInBackground(Integer[] params) {
      Integer groupId = params[0];
      JSONObject response = null;
      try {
        response = InviteMeQuanListActivity.this.pho.doNotJoinGroup(InviteMeQuanListActivity.this.appState.getSharedate("userID"), groupId.toString());
      }
      catch (Exception e)
      {
      }
      return response;
    }

    protected void onPostExecute(JSONObject json) {
      if (json != null)
        try {
          if (json.getBoolean("status")) {
            InviteMeQuanListActivity.this.updateDataCache("group_C");
            InviteMeQuanListActivity.this.updateDataCache("group_Y");
            InviteMeQuanListActivity.this.allInviteMeQuanList = new ArrayList();
            new GetQuanListFromHttpTask().execute(new Void[0]);
          } else {
            Toast.makeText(InviteMeQuanListActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();
            InviteMeQuanListActivity.this.waitingDialog.dismiss();
          }
        } catch (JSONException e) {
          InviteMeQuanListActivity.this.waitingDialog.dismiss();
          e.printStackTrace();
          Toast.makeText(InviteMeQuanListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
        }
      else {
        InviteMeQuanListActivity.this.waitingDialog.dismiss();
        Toast.makeText(InviteMeQuanListActivity.this, "网络连接失败，请重新连接网络", Toast.LENGTH_LONG).show();
      }
    }
  }

  class GetQuanListFromHttpTask extends AsyncTask<Void, Void, JSONObject> {
    GetQuanListFromHttpTask() {
    }

    /**
     * An exception is printed and turned into a null result, which onPostExecute reports with the
     * network-failure toast.
     */
    protected JSONObject doInBackground(Void[] params) {
      JSONObject result = null;
      try {
        result = InviteMeQuanListActivity.this.pho.getInviteMeGroup(InviteMeQuanListActivity.this.appState.getSharedate("userID"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    protected void onPostExecute(JSONObject result) {
      if (result != null)
      {
        try
        {
          if (result.getBoolean("status")) {
            JSONArray myGroups = result.getJSONArray("groups");
            System.out.println(" myGroups " + myGroups.length());
            // An empty array shows the no-invite layout but still rewrites the cache and sets an
            // empty adapter.
            if (myGroups.length() == 0) {
              System.out.println("comin");
              InviteMeQuanListActivity.this.noInviteLayout.setVisibility(View.VISIBLE);
              System.out.println("comeBack");
            } else {
              InviteMeQuanListActivity.this.noInviteLayout.setVisibility(View.GONE);
            }

            // The cache is written before parsing. A JSONException from building a Group therefore
            // lands in the catch block with the cache already updated.
            InviteMeQuanListActivity.this.updateMyGroupCache(myGroups);
            InviteMeQuanListActivity.this.jsonArrayToGroupList(myGroups);
            InviteMeQuanListActivity.this.inviteQuanListView.setAdapter(new InviteMeQuanListAdapter(InviteMeQuanListActivity.this, InviteMeQuanListActivity.this.allInviteMeQuanList));
            InviteMeQuanListActivity.this.waitingDialog.dismiss();
          } else {
            Toast.makeText(InviteMeQuanListActivity.this, result.getString("message"), Toast.LENGTH_LONG).show();
            InviteMeQuanListActivity.this.waitingDialog.dismiss();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          InviteMeQuanListActivity.this.waitingDialog.dismiss();
          Toast.makeText(InviteMeQuanListActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
        } } else {
        InviteMeQuanListActivity.this.waitingDialog.dismiss();
        Toast.makeText(InviteMeQuanListActivity.this, "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
      }
    }
  }

  class GetQuanListFromDbTask extends AsyncTask<Void, Void, Boolean>
  {
    GetQuanListFromDbTask()
    {
    }

    protected Boolean doInBackground(Void[] params)
    {
      Boolean result = Boolean.valueOf(false);
      try {
        InviteMeQuanListActivity.this.getAllMyInviteQuanList();
        result = Boolean.valueOf(true);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return result;
    }

    protected void onPostExecute(Boolean result)
    {
      // invateNum keeps its previous value when no cached row was read, so it starts at 0 and
      // shows the empty layout.
      if (InviteMeQuanListActivity.this.invateNum == 0) {
        InviteMeQuanListActivity.this.noInviteLayout.setVisibility(View.VISIBLE);
      } else {
        InviteMeQuanListActivity.this.noInviteLayout.setVisibility(View.GONE);
      }
      // On failure a toast is shown and the adapter is left unchanged.
      if (result.booleanValue())
      {
        InviteMeQuanListActivity.this.inviteQuanListView.setAdapter(new InviteMeQuanListAdapter(InviteMeQuanListActivity.this, InviteMeQuanListActivity.this.allInviteMeQuanList));
      }
      else
      {
        Toast.makeText(InviteMeQuanListActivity.this, "非常抱歉，程序发生错误，请清除数据后再进入。", Toast.LENGTH_LONG).show();
      }
      InviteMeQuanListActivity.this.waitingDialog.dismiss();
    }
  }

  class QuanClickListener
    implements AdapterView.OnItemClickListener
  {
    QuanClickListener()
    {
    }

    /**
     * position indexes allInviteMeQuanList directly. The chosen Group is passed as the
     * serializable extra "group" to InviteMeQuanActivity.
     */
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {
      Group inviteMeQuan = (Group)InviteMeQuanListActivity.this.allInviteMeQuanList.get(position);
      Integer groupId = inviteMeQuan.getGroupId();
      Log.d("test", "groupId=" + groupId);
      Intent intent = new Intent(InviteMeQuanListActivity.this, InviteMeQuanActivity.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("group", inviteMeQuan);
      Log.d("group args", "inviteMeQuanList" + inviteMeQuan.toString());
      intent.putExtras(bundle);
      InviteMeQuanListActivity.this.startActivity(intent);
    }
  }
}
