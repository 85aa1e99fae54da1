/*
 * Handles sign-in. The screen collects a mobile number and password, validates them locally and
 * submits them through PengyouHttpOperate.userLogin on a background task. On success it saves the
 * session, user id, nickname, mobile and an MD5 of the password into the application's shared
 * data. It then opens QuanboGroupList, starts the notification service and finishes. The back
 * button goes to IndexMainActivity, and the forget-password link opens ForgetPasswordActivity.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.MD5;
import com.briritra.app.logic.PengyouHttpOperate;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
  private EditText userMobileInput;
  private EditText userPasswordInput;
  private EditText userPasswordConfirmInput;
  private Button back;
  private Button login;
  private TextView forgetPasswordBtn;
  private PengyouHttpOperate pho;
  /**
   * Set by checkInput on the UI thread and read by AsyncLoader in the background, so checkInput
   * must run before the task starts.
   */
  private String userMobile;
  private String userPassword;
  private ProgressDialog waitingDialog;
  private BriritraApplication appState;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    this.appState = ((BriritraApplication)getApplicationContext());
    this.pho = new PengyouHttpOperate(this.appState);
    this.userPasswordInput = ((EditText)findViewById(R.id.userPasswordInput));
    this.userMobileInput = ((EditText)findViewById(R.id.userMobileInput));
    // Toggles the soft keyboard and requests it for the mobile field, so typing can start at once.
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    imm.showSoftInput(this.userMobileInput, 0);
    this.login = ((Button)findViewById(R.id.loginButton));
    this.back = ((Button)findViewById(R.id.back));
    this.forgetPasswordBtn = ((TextView)findViewById(R.id.forgetPasswordBtn));
    this.forgetPasswordBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
        LoginActivity.this.startActivity(intent);
      }
    });
    this.login.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        LoginActivity.this.doLogin();
      }
    });
    this.back.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(LoginActivity.this, IndexMainActivity.class);
        LoginActivity.this.startActivity(intent);
        LoginActivity.this.finish();
      }
    });
  }

  /**
   * The dialog and the request start only when validation passes; otherwise checkInput has already
   * shown a toast.
   */
  private void doLogin() {
    if (checkInput()) {
      showWaitDialog();
      new AsyncLoader().execute(new Void[0]);
    }
  }

  private void showWaitDialog() {
    this.waitingDialog = new ProgressDialog(this);
    this.waitingDialog.setIcon(R.drawable.icon);
    this.waitingDialog.setMessage("正在登陆请耐心等待。");
    this.waitingDialog.show();
  }

  /**
   * Checks are applied in order and only the first failure is reported. The mobile number must be
   * non-empty and the password at least 4 characters, so "123" is rejected while "1234" passes.
   */
  private boolean checkInput()
  {
    boolean result = true;
    this.userMobile = this.userMobileInput.getText().toString();
    this.userPassword = this.userPasswordInput.getText().toString();
    if ((this.userMobile.equals("")) || (this.userMobile == null)) {
      result = false;
      Toast.makeText(this, "请输入手机号否则无法登陆。", Toast.LENGTH_LONG).show();
    } else if ((this.userPassword.equals("")) || (this.userPassword == null) || (this.userPassword.length() < 4)) {
      result = false;
      Toast.makeText(this, "请输入密码否则无法登陆。", Toast.LENGTH_LONG).show();
    }
    return result;
  }

  class AsyncLoader extends AsyncTask<Void, Void, JSONObject> {
    AsyncLoader() {
    }

    /**
     * Any exception is printed and turned into null, which onPostExecute reports as a connection
     * error.
     */
    protected JSONObject doInBackground(Void[] params) {
      JSONObject jsonObject = null;
      try {
        jsonObject = LoginActivity.this.pho.userLogin(LoginActivity.this.userMobile, LoginActivity.this.userPassword);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return jsonObject;
    }

    protected void onPostExecute(JSONObject result) {
      // The dialog is dismissed first, so every outcome below leaves it closed.
      LoginActivity.this.waitingDialog.dismiss();

      if (result == null) {
        Toast.makeText(LoginActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
      } else {
        try {
          // When status is false, the server's message is shown in an error dialog and the screen
          // stays open for another try.
          if (result.getBoolean("status")) {
            String session = result.getString("session");
            String userID = result.getString("user_id");
            String nickName = result.getString("nickname");

            LoginActivity.this.appState.editSharedate("nickname", nickName);
            LoginActivity.this.appState.editSharedate("sessionId", session);
            LoginActivity.this.appState.editSharedate("mobile", LoginActivity.this.userMobile);
            // The login request uses the plain password, but only its MD5 form is kept in shared
            // data.
            LoginActivity.this.appState.editSharedate("password", MD5.enCode(LoginActivity.this.userPassword));
            LoginActivity.this.appState.editSharedate("userID", userID);

            Intent intent = new Intent(LoginActivity.this, QuanboGroupList.class);
            LoginActivity.this.startActivity(intent);
            LoginActivity.this.appState.startNotifiService();
            // Finishing removes the login screen from the back stack after the group list is
            // started.
            LoginActivity.this.finish();
          } else {
            LoginActivity.this.appState.showDialog(LoginActivity.this, "错误", result.getString("message"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(LoginActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
