/*
 * Collects a user name and gender on the first profile step and sends them to the server in a
 * background task. The gender buttons record the choice in a field and swap their backgrounds to
 * show which one is selected. Submit checks the gender first and then the name, and only then
 * shows a wait dialog and starts the request. On a successful reply the nickname is saved to
 * shared data, the notification service is started and the main screen replaces this one.
 */
package com.briritra.app.activity.infoguid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.QuanMainActivity;
import com.briritra.app.logic.PengyouHttpOperate;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoGuidStepOneActivity extends Activity {
    private Button maleButton;
    private Button femaleButton;
    private EditText  userNameInput;
    private RadioGroup userGenderInput;
    private BriritraApplication appState;
    private PengyouHttpOperate pho;
    private ProgressDialog waitingDialog;
    private String userName;
    private String userGender;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_guid_step_one);

        appState = (BriritraApplication)getApplication();
        pho = new PengyouHttpOperate(appState);
        userNameInput = (EditText) findViewById(R.id.userName);
        maleButton = (Button) findViewById(R.id.male);
        femaleButton = (Button) findViewById(R.id.female) ;

        // Returning false leaves the touch unconsumed, so the button still handles it normally.
        // The gender is set on any touch event, including the first press.
        maleButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                userGender = "male";
                maleButton.setBackgroundResource(R.drawable.male_select_button);
                femaleButton.setBackgroundResource(R.drawable.female_button);
                return false;
            }
        });
        femaleButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                userGender = "female";
                maleButton.setBackgroundResource(R.drawable.male_button);
                femaleButton.setBackgroundResource(R.drawable.female_select_button);
                return false;
            }
        });


        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	 // Gender is checked before the name, so with neither one given only the gender
            	 // prompt is shown. A blank name is rejected.
            	 userName = userNameInput.getText().toString();
                if(userGender==null){
                    appState.showDialog(UserInfoGuidStepOneActivity.this, "", "请选择性别");
                }
                else if(userName==null||userName.equals("")){
                    appState.showDialog(UserInfoGuidStepOneActivity.this, "", "请填写用户名");
                }else{
                	showWaitDialog("请稍后");
                    new AsyncLoader().execute((Void[]) null);
                }
            }
        });
    }
    private void showWaitDialog(String content) {
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setIcon(R.drawable.icon);
        waitingDialog.setMessage(content);
        waitingDialog.show();
    }
    class AsyncLoader extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Any exception during the request is printed and reported as a null result, which
            // onPostExecute treats as a connection failure.
            JSONObject js = null;
            try {
                String userID=appState.getSharedate("userID");
                System.out.println(userID);
                js = pho.setUserStepOne(userID,userName, userGender);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return js;
        }
        @Override
        protected void onPostExecute(JSONObject js) {
            // The wait dialog opened by the submit handler is closed first, so every outcome below
            // runs without it.
            waitingDialog.dismiss();
            if(js==null)
            Toast.makeText(UserInfoGuidStepOneActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show() ;
            else{
                try {
                    // finish removes this step from the back stack, so pressing back on the main
                    // screen does not return here. A status of false shows the server's "message",
                    // and a missing key falls through to the connection-error toast.
                    if(js.getBoolean("status")){
                        appState.editSharedate("nickname", userName);
                        appState.startNotifiService();
                        Intent intent = new Intent(UserInfoGuidStepOneActivity.this, QuanMainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else
                        appState.showDialog(UserInfoGuidStepOneActivity.this, "错误", js.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UserInfoGuidStepOneActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show() ;
                }
            }
        }

    }

}
