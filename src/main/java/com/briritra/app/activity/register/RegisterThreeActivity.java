/*
 * Collects a password and its confirmation for the mobile number handed over by the previous
 * registration step, then asks the server for a new user id on a background task. Both the confirm
 * field's keyboard action and the next-step button run checkInput, which stores the password in a
 * field that AsyncLoader reads later, and then start the task and show the progress dialog. On
 * success the returned id, session, server password and default settings are written to the
 * "briritra" shared preferences and the user guide opens; otherwise the server message or a toast
 * is shown.
 */
package com.briritra.app.activity.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.infoguid.UserInfoGuidStepOneActivity;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraContactData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThreeActivity extends Activity {
	private String userId, userPassword, userPasswordConfirm,
			mobile;
	private DataBaseAdapter mdba;
	private PengyouHttpOperate pho;
	private BriritraApplication appState;
	private ProgressDialog waitingDialog;
	private EditText userPasswordInput, userPasswordConfirmInput,
			userNameEdit;

	private String code, nickName;
	private TextView reSendText;
	private Chronometer mChronometer;
	private Boolean reSendLocked, isInsert;
	private BriritraContactData pcd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerguid3);

		appState = ((BriritraApplication) getApplicationContext());
		mdba = new DataBaseAdapter(this);
		pho = new PengyouHttpOperate(appState);

		Intent intent = getIntent();
		// Requires the "mobile" extra set by RegisterTwoActivity; it is sent with the password and
		// passed back if the user returns.
		mobile = intent.getExtras().getString("mobile");
		isInsert = false;
		userPasswordInput = (EditText) findViewById(R.id.userPasswordInput);
		userPasswordConfirmInput = (EditText) findViewById(R.id.userPasswordConfirmInput);

		pcd = new BriritraContactData(this);
		// Returning false leaves the event unconsumed, so the keyboard's default action still
		// runs.
		userPasswordConfirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (checkInput()) {
							// The task starts before showWaitDialog, but onPostExecute runs later
							// on the main thread, so waitingDialog is already assigned when it is
							// dismissed.
							new AsyncLoader().execute((Void[]) null);
							showWaitDialog();
						}
						return false;
					}
				});
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterThreeActivity.this,
						RegisterTwoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mobile", mobile);
				intent.putExtras(bundle);
				RegisterThreeActivity.this.startActivity(intent);
				RegisterThreeActivity.this.finish();
			}
		});
		// Hidden, so the user cannot return to the code step; the listener above only runs if the
		// button is shown again.
		back.setVisibility(View.INVISIBLE);
		Button nextStep = (Button) findViewById(R.id.nextStep);
		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					new AsyncLoader().execute((Void[]) null);
					showWaitDialog();
				}
			}
		});
	}

	/**
	 * Runs the registration request off the main thread; a null result means the call threw or
	 * returned nothing.
	 */
	class AsyncLoader extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject rs = null;
			try {
				// userPassword was filled in by checkInput just before execute.
				rs = pho.getNewUserId(mobile,userPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		protected void onPostExecute(JSONObject rs) {
			waitingDialog.dismiss();
			if(rs!=null){
				try {
					// getBoolean throws JSONException when "status" is missing or not boolean,
					// which lands in the toast below.
					if(rs.getBoolean("status")){
						userId=rs.get("user_id").toString();
						String sessionId = rs.getString("session").toString();
						System.out.println(userId);
						
						// The password stored is the one the server returns under "userinfo", not
						// the text typed here.
						String password = rs.getJSONObject("userinfo").getString("password");
						Log.d("register", "mobile"+mobile);
						
						SharedPreferences.Editor sharedata = getSharedPreferences("briritra", Context.MODE_PRIVATE).edit();
						sharedata.putString("userID", userId);
						sharedata.putString("mobile", mobile);
						sharedata.putString("password", password);
						sharedata.putString("sessionId", sessionId);
						sharedata.putString("autoSaveContact", "true");
						sharedata.putString("sensitivity", "10");
						// commit writes synchronously, so the preferences are saved before the
						// next activity starts and can read them.
						sharedata.commit();
						
						Intent intent = new Intent(RegisterThreeActivity.this,UserInfoGuidStepOneActivity.class);
						waitingDialog.dismiss();
						RegisterThreeActivity.this.startActivity(intent);
						RegisterThreeActivity.this.finish();
					}else{
						appState.showDialog(RegisterThreeActivity.this, "错误", rs.getString("message"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Toast.makeText(RegisterThreeActivity.this, "网络问题请，请重新点击下一步按钮", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(RegisterThreeActivity.this, "注册失败，可能是网络问题，请检查网络或重新点击下一步按钮", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Example: "abc" is rejected for length; "abcd" with confirmation "abcd" passes, while "abcd"
	 * with "ABCD" fails because equals is case-sensitive.
	 */
	private boolean checkInput() {
		userPassword = userPasswordInput.getText().toString();
		userPasswordConfirm = userPasswordConfirmInput.getText().toString();
		if (userPassword.equals("") || userPassword == null
				|| userPassword.length() < 4) {
			Toast.makeText(RegisterThreeActivity.this, "密码长度不够。",
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (userPassword.equals("") || userPassword == null
				|| userPassword.length() < 4) {
			Toast.makeText(RegisterThreeActivity.this, "密码长度不够。",
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (!userPassword.equals(userPasswordConfirm)) {
			Toast.makeText(RegisterThreeActivity.this, "两次密码输入不一致。",
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void showWaitDialog() {
		// A new dialog is built on each call, and the field always points to the latest one.
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage("正在注册请耐心等待。");
		waitingDialog.show();

	}

	private void doRegister() {
	}
}
