/*
 * Shows the user's groups in a grid whose first cell is an entry for creating a new group, reading
 * the list from a local cache or, when needed, from the server. On every resume it reads counters
 * from the cache: a positive "group_C" count or a missing cached "group_A" list starts a server
 * fetch behind a wait dialog, and otherwise the cached JSON is parsed directly. A successful fetch
 * rebuilds the grid, rewrites the cache rows and sends UI-update and notification broadcasts.
 * Tapping a group opens the owner screen or the member screen, passing the Group as a serializable
 * extra.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.briritra.app.logic.BriritraHttpAsyncTask;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllGroupActivity extends Activity{

    private BriritraApplication appState;
    private PengyouHttpOperate pho;
    private ProgressDialog waitingDialog;
    /**
     * Index 0 holds an Integer marker for the create cell, and later entries are Group objects, so
     * list indexes match grid positions.
     */
    private ArrayList allMyGroupList;
    private DataBaseAdapter mdba;
    private GridView quanGrid;
    /**
     * Both counters are read in onResume and then used by updateMyGroupCache after a fetch.
     */
    private Integer countY;
    private Integer groupCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_quan_list);
        this.appState = (BriritraApplication)this.getApplicationContext();
        this.pho = new PengyouHttpOperate(appState);
        this.mdba = new DataBaseAdapter(this);
        this.quanGrid = (GridView)this.findViewById(R.id.quanGrid);
        this.quanGrid.setOnItemClickListener(new QuanClickListener());

    }

    /**
     * Runs every time the screen comes back, so the decision to use the cache or the server is
     * made again each time.
     */
    protected void onResume()
    {
        super.onResume();
        // userID is kept as a string; Integer.valueOf throws NumberFormatException if it is not
        // numeric.
        Integer userId = Integer .valueOf(this.appState.getSharedate("userID"));
        Boolean needUpdate = false;
        this.groupCount = appState.getCacheCountByKey(mdba, userId, "group");
        Integer countC = appState.getCacheCountByKey(mdba,userId,"group_C");
        Log.d("getall","countC"+countC);
        this.countY = appState.getCacheCountByKey(mdba, userId, "group_Y");
        Log.d("getall",this.groupCount+"group");
        // A missing counter counts as zero, so only a stored value above zero forces a refresh
        // through this rule.
        if(countC==null) countC = 0;
        if(countC>0) needUpdate = true;

        try
        {
            // This read only tests whether a cached list exists; null means there was no "group_A"
            // row.
            ArrayList allGroup = this.getAllMyGroupListFromDb();
            if(allGroup==null)
            {
                needUpdate = true;
                Log.d("getall","db null");
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }


        if(needUpdate)
        {
            this.showWaitDialog("请稍等");
            new GetQuanListFromHttpTask(this).execute((Object[]) null);
        }
        else
        {
            try
            {
                // The cache is parsed a second time here to build the list the grid shows.
                this.allMyGroupList = this.getAllMyGroupListFromDb();
                this.quanGrid.setAdapter(new QuanMainAdapter(this,this.allMyGroupList));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the Integer 1 placeholder first, then one Group per JSON element; an empty array gives
     * a one-item list holding only the create entry.
     */
    private ArrayList jsonArrayToGroupList(JSONArray data) throws JSONException
    {
        ArrayList allMyGroupList = new ArrayList();
        // 首项为新建圈子入口
        allMyGroupList.add(Integer.valueOf(1));
        for(int i = 0 ; i < data.length();i++)
        {
            JSONObject groupJson = data.getJSONObject(i);
            Group group = new Group(groupJson);
            allMyGroupList.add(group);
        }
        return allMyGroupList;
    }

    private void showWaitDialog(String content)
    {
        this.waitingDialog = new ProgressDialog(this);
        this.waitingDialog.setIcon(R.drawable.icon);
        this.waitingDialog.setMessage(content);
        this.waitingDialog.show();
    }

    class GetQuanListFromHttpTask extends BriritraHttpAsyncTask
    {
        public GetQuanListFromHttpTask(Context context)
        {
            super(context);
        }

        /**
         * Dismisses the dialog that onResume opened before starting this task, so showWaitDialog
         * must run before execute.
         */
        protected void endTask()
        {
            waitingDialog.dismiss();
        }

        @Override
        protected JSONObject doInBackGround(Object object) {
            JSONObject js = null;
            try
            {
                Log.d("getall","in http");
                // Any exception is printed and the method returns the js value at that point,
                // possibly null.
                js = pho.getAllMyGroup(appState.getSharedate("userID"));
                Log.d("getall", js.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return js;
        }

        /**
         * The order matters: the list is built first, then the cache is rewritten, then the grid
         * adapter is set; a missing "groups" key throws JSONException before anything changes.
         */
        protected void doSuccess(JSONObject js) throws JSONException
        {
            JSONArray myGroups = js.getJSONArray("groups");
            allMyGroupList = jsonArrayToGroupList(myGroups);
            updateMyGroupCache(myGroups);
            quanGrid.setAdapter(new QuanMainAdapter(AllGroupActivity.this,allMyGroupList));
        }
    }

    /**
     * Replaces the cached "group_A" array and drops "group_select". It resets "group_C" to 0 by
     * delete then insert, and adds a "group_J" row with 0.
     */
    private void updateMyGroupCache(JSONArray data)
    {
        this.mdba.open();
        Integer userId = Integer.valueOf(this.appState.getSharedate("userID"));
        this.mdba.deleteDataCacheByKey(userId,"group_select");
        this.mdba.deleteDataCacheByKey(userId,"group_A");
        this.mdba.insertCache(userId,"group_A",data.toString());
        this.mdba.deleteUpdateCacheByKey(userId,"group_C");
        this.mdba.insertUpdateCache(userId,"group_J",0,null);
        this.mdba.insertUpdateCache(userId,"group_C",0,null);
        // The "group" counter is reset to 0 only when onResume found a nonzero value for it.
        if(this.groupCount!=null&&this.groupCount!=0)
        {
            Log.d("getall",this.countY+"countY");
            if(this.countY==null) this.countY = 0 ;
            this.mdba.updateUpdateCache(userId,"group",0);
        }

        this.mdba.close();
        // Other screens listening for these actions refresh their group UI and notifications after
        // the cache is rewritten.
        Intent updateUiIntent = new Intent("briritra.update.group.ui.reciver");
        this.sendBroadcast(updateUiIntent);

        Intent intent = new Intent("briritra.new.notification.reciver");
        this.sendBroadcast(intent);
    }

    /**
     * Returns null when no "group_A" row exists; with several rows the last one parsed wins,
     * because each pass overwrites the list.
     */
    private ArrayList getAllMyGroupListFromDb() throws JSONException
    {
        this.mdba.open();
        ArrayList allMyGroupList = null;
        Cursor rs = this.mdba.getCacheValueByKey(Integer.valueOf(this.appState.getSharedate("userID")), "group_A");
        Log.d("getall","rs="+rs.moveToFirst());
        try{
            if(rs!=null)
            {
                if (rs.moveToFirst())
                {
                    do
                    {
                        String value = rs.getString(rs.getColumnIndex("value"));
                        Log.d("getall",value);
                        JSONArray data = new JSONArray(value);
                        allMyGroupList = this.jsonArrayToGroupList(data);
                    }
                    while(rs.moveToNext());
                }

                }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes both the cursor and the database even when parsing failed.
            rs.close();
            this.mdba.close();
        }

        return allMyGroupList;

    }

    class QuanClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            if(position==0)
            {
                // The size counts the placeholder, so 21 means 20 real groups; with 20 groups the
                // size is 21 and the limit toast appears.
                if(allMyGroupList.size()>=21) Toast.makeText(AllGroupActivity.this,"最多只能创建20个圈子",Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent = new Intent(AllGroupActivity.this,AddQuanNameActivity.class);
                    startActivity(intent);
                }

            }
            else
            {
                // Position maps straight to the list index because the placeholder fills index 0.
                Group quanData = (Group)allMyGroupList.get(position);

                quanData.getAsk();
                Intent intent;
                // Groups the user does not own open the joined-group screen; owned ones open the
                // management screen.
                if(!quanData.getIsOwner())
                {
                    intent = new Intent(AllGroupActivity.this,MyJoinedQuanActivity.class);
                }
                else
                {
                    intent = new Intent(AllGroupActivity.this,MyQuanActivity.class);
                }
                Bundle bundle = new Bundle();
                Log.d("group args",quanData.toString());
                // Group travels as a Serializable extra, so the screen that opens it gets a
                // deserialized copy, not this instance.
                bundle.putSerializable("group",quanData);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }
    }

    protected void onDestroy()
    {
        super.onDestroy();

        Log.d("session", "all group finish");
    }
}
