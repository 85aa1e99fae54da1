/*
 * Lets the user type a circle name and either create a new group or rename an existing one on the
 * server. getBundle picks the mode: a groupId taken from the launch extras means rename, no extras
 * means create. The next button runs goToNextStep, which hides the keyboard, rejects an empty
 * name, shows a progress dialog and starts one of two AsyncTasks. Each task calls
 * PengyouHttpOperate off the UI thread, then dismisses the dialog, checks the reply's status flag,
 * resets the cached group data and opens the next screen with the returned Group. The quanName,
 * groupId and waitingDialog fields are set on the UI thread before a task starts and are read by
 * that task.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.Group;

import org.json.JSONObject;

public class AddQuanNameActivity extends BaseActivity{
    private TextView titleText;
    private Button backButton;
    private Button nexStepButton;
    private BriritraApplication appState;
    private  ProgressDialog waitingDialog;
    private PengyouHttpOperate pho;
    private String quanName;
    private EditText quanNameEdit;
    private DataBaseAdapter mdba;
    /**
     * Null means create mode; any value means rename mode. fillHeader and goToNextStep both branch
     * on this.
     */
    private Integer groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected void fillContent(Context context,View content)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.add_quan_name_content,null);
        ((LinearLayout)content).addView(contentView);
        this.quanNameEdit = (EditText)this.findViewById(R.id.quanNameEdit);

        // Pre-fills the name passed in by getBundle, so rename mode starts with the current group
        // name.
        if(quanName!=null) quanNameEdit.setText(quanName);
    }

    protected void fillHeader(Context context,View headerView)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.two_button_header,null);
        ((LinearLayout)headerView).addView(contentView);

        this.backButton = (Button)this.findViewById(R.id.leftButton);
        this.nexStepButton = (Button)this.findViewById(R.id.rightButton);
        this.titleText = (TextView)this.findViewById(R.id.title);

        // Only the title changes in create mode, so the right button keeps its layout text there.
        // Rename mode also relabels that button, because it finishes the flow.
        if(this.groupId==null) {
            this.titleText.setText("创建圈子");
        }
        else {
            this.titleText.setText("更改圈名");
            this.nexStepButton.setText("完成");
        }

        this.nexStepButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToNextStep();
            }
        });

        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                // Sets the exit animation for this close. It is called right after finish() so
                // that it applies to this transition.
                overridePendingTransition(R.anim.show_bottom, R.anim.scale_out);
            }
        });

    }

    protected void onCreateExcude()
    {
        super.showSelectedFooter(2);
    }


    protected void onResume()
    {
        super.onResume();
        // Puts the cursor in the name field on every resume. This needs fillContent to have
        // assigned quanNameEdit first.
        quanNameEdit.setFocusable(true);
        quanNameEdit.requestFocus();
    }

    protected void init()
    {
        this.appState = (BriritraApplication)this.getApplicationContext();
        this.pho = new PengyouHttpOperate(appState);
        this.mdba = new DataBaseAdapter(this);
    }

    protected Activity getActivity()
    {
        return this;
    }

    private void goToNextStep()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard before the dialog appears, using the edit field's window token.
        imm.hideSoftInputFromWindow(quanNameEdit.getWindowToken(), 0);
        this.quanName = this.quanNameEdit.getText().toString();
        if(this.quanName.equals("")||this.quanName==null) Toast.makeText(this,"请输入圈子的名称",Toast.LENGTH_LONG).show();
        else
        {
            this.showWaitDialog("请稍等片刻");
            // The mode is chosen here. A non-null groupId sends a rename request; otherwise a new
            // group is created. In both cases the progress dialog stays up until onPostExecute.
            if(this.groupId!=null) new EditQuanNameTask().execute((Void[]) null);
            else new AsyncLoader().execute((Void[]) null);
        }
    }

    /**
     * Called after a successful create or rename. It deletes the "group_C" and "message" update
     * entries and the "group_select" data cache, then inserts a fresh "group_C" update entry with
     * value 1. Other screens will then reload group data. Integer.valueOf throws if the stored
     * userID is not numeric, and the calling try block turns that into the error toast.
     */
    private void updateQuanCache()
    {
        this.mdba.open();
        Integer userId = Integer.valueOf(this.appState.getSharedate("userID"));
        this.mdba.deleteUpdateCacheByKey(userId,"group_C");
        this.mdba.deleteDataCacheByKey(userId,"group_select");
        this.mdba.insertUpdateCache(userId,"group_C",1,null);
        this.mdba.deleteUpdateCacheByKey(userId,"message");
        this.mdba.close();
    }

    private void showWaitDialog(String content)
    {

        // Each call builds a new dialog and keeps only the latest one in the field. The tasks
        // dismiss whichever dialog that field holds.
        this.waitingDialog = new ProgressDialog(this);
        this.waitingDialog.setIcon(R.drawable.icon);
        this.waitingDialog.setMessage(content);
        this.waitingDialog.show();
    }

    @Override
    protected void getBundle()
    {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle!=null)
        {
            // Any extras bundle makes groupId non-null. Bundle.getInt returns 0 when the key is
            // absent, so a bundle without "groupId" still switches the screen to rename mode, with
            // id 0.
            this.groupId = bundle.getInt("groupId");
            this.quanName = bundle.getString("groupName");
        }

    }

    /**
     * Sends the rename request. A null result means the call threw, and onPostExecute reports it
     * as a connection error.
     */
    class EditQuanNameTask extends AsyncTask<Void,Void,JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject js = null;
            try
            {
                String userID = appState.getSharedate("userID");
                js = pho.editGroupName(userID, groupId.toString(),quanName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return js;
        }

        protected void onPostExecute(JSONObject js)
        {
            waitingDialog.dismiss();
            if(js==null)
            {
                Toast.makeText(AddQuanNameActivity.this,"连接服务器错误，请检查网络。",Toast.LENGTH_LONG).show();
                waitingDialog.dismiss();

            }
            else
            {
                try
                {
                    // The reply must have a boolean "status". If it is true, a "group" object must
                    // also be present; a missing key throws JSONException, which the catch below
                    // shows as a network error.
                    if(js.getBoolean("status"))
                    {
                        // The Group is parsed before the cache is reset. A malformed reply
                        // therefore leaves the cache untouched.
                        Group group = new Group(js.getJSONObject("group"));
                        updateQuanCache();
                        Intent intent = new Intent(AddQuanNameActivity.this,MyQuanActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("group", group);
                        intent.putExtras(bundle);
                        Log.d("test","editName"+group.getGroupName());
                        startActivity(intent);
                        finish();

                    }
                    else
                    {
                        // The server said no, and its "message" is shown in a dialog. The activity
                        // stays open so the name can be edited and sent again.
                        appState.showDialog(AddQuanNameActivity.this,"错误",js.getString("message"));
                        waitingDialog.dismiss();
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(AddQuanNameActivity.this,"连接服务器错误，请检查网络。",Toast.LENGTH_LONG).show();
                    waitingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Sends the request that creates a new group, then moves on to AddQuanActivity.
     */
    class AsyncLoader extends AsyncTask<Void,Void,JSONObject>
    {

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject js = null;
            try
            {
                String userID = appState.getSharedate("userID");
                // Math.random() is in [0,1), so this gives 0, 1 or 2. For example, 0.75*3 = 2.25
                // becomes 2. It is sent as a string.
                Integer color = (int)(Math.random()*3);
                Log.d("http", "color=" + color);
                js = pho.setNewGroup(userID, quanName, color.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return js;
        }

        protected void onPostExecute(JSONObject js)
        {
            waitingDialog.dismiss();
            if(js==null)
            {
                Toast.makeText(AddQuanNameActivity.this,"连接服务器错误，请检查网络。",Toast.LENGTH_LONG).show();
                waitingDialog.dismiss();

            }
            else
            {
                try
                {
                    if(js.getBoolean("status"))
                    {
                        // Here the cache is reset before the Group is parsed. If parsing the
                        // "group" object fails, the cache has already been cleared and the error
                        // toast still appears.
                        updateQuanCache();
                        Group group = new Group(js.getJSONObject("group"));
                        Intent intent = new Intent(AddQuanNameActivity.this,AddQuanActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("group", group);
                        Log.d("adapter", quanName);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        appState.showDialog(AddQuanNameActivity.this,"错误",js.getString("message"));
                        waitingDialog.dismiss();
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(AddQuanNameActivity.this,"连接服务器错误，请检查网络。",Toast.LENGTH_LONG).show();
                    waitingDialog.dismiss();
                }
            }
        }
    }

}
