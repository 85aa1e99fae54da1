/*
 * Runs the last step of password recovery. It takes the mobile number and SMS code passed from the
 * previous step, asks for a new password twice, and sends all three to the server. checkInput
 * validates the two fields, then AsyncLoader makes the request off the UI thread while a progress
 * dialog is shown. On success the login screen is brought to the front; otherwise the server's
 * message or a network hint is shown and the user can press next again.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.db.DataBaseAdapter;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraContactData;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordThreeActivity extends Activity {
	private EditText newPasswordInput, newPasswordInput2, userNameEdit;
	private Button backBtn;
	private String newPassword, newPassword2, mobile, userId, code, nickName;
	private PengyouHttpOperate pho;
	private BriritraContactData pcd;
	private ProgressDialog waitingDialog;
	private Boolean isInsert, reSendLocked;
	private BriritraApplication appState;
	private TextView reSendText;
	private Chronometer mChronometer;
	private DataBaseAdapter mdba;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetguid3);
		appState = (BriritraApplication) getApplicationContext();
		mdba = new DataBaseAdapter(ForgetPasswordThreeActivity.this);
		pho = new PengyouHttpOperate(appState);
		Intent intent = getIntent();
		Bundle bu = intent.getExtras();
		// Extras are read without a null check, so the starting intent must carry mobile and code,
		// as ForgetPasswordActivity's goToNextStep puts them.
		mobile = bu.getString("mobile");
		code = bu.getString("code");
		isInsert = false;
		backBtn = (Button) findViewById(R.id.back);
		newPasswordInput = (EditText) findViewById(R.id.newPasswordInput);
		newPasswordInput2 = (EditText) findViewById(R.id.newPasswordInput2);
		pcd = new BriritraContactData(ForgetPasswordThreeActivity.this);

		newPasswordInput2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false below leaves the keyboard's default action handling in place.
				if (checkInput()) {
					new AsyncLoader().execute((Void[]) null);
					showWaitDialog();
				}
				return false;
			}
		});
		Button nextStep = (Button) findViewById(R.id.nextStep);
		nextStep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("here");
				if (checkInput()) {
					// The dialog is shown after execute, but onPostExecute runs later on this same
					// UI thread, so waitingDialog is already set when it is dismissed.
					new AsyncLoader().execute((Void[]) null);
					showWaitDialog();
				}
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ForgetPasswordThreeActivity.this.finish();
			}
		});
	}

	/**
	 * 检查新密码输入是否正确.
	 */
	private boolean checkInput() {
		newPassword = newPasswordInput.getText().toString();
		newPassword2 = newPasswordInput2.getText().toString();
		// Passwords under four characters, the empty one included, are rejected; e.g. "abc" fails
		// here while "abcd" goes on to the match check.
		if (newPassword.equals("") || newPassword == null || newPassword.length() < 4) {
			Toast.makeText(ForgetPasswordThreeActivity.this, "密码长度不够。", Toast.LENGTH_LONG).show();
			return false;
		}
		if (newPassword.equals("") || newPassword == null || newPassword.length() < 4) {
			Toast.makeText(ForgetPasswordThreeActivity.this, "密码长度不够。", Toast.LENGTH_LONG).show();
			return false;
		}
		// Example: "abcd" and "abce" both pass the length check but fail here.
		if (!newPassword.equals(newPassword2)) {
			Toast.makeText(ForgetPasswordThreeActivity.this, "两次密码输入不一致。", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	class AsyncLoader extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject rs = null;
			try {
				// Exceptions are printed and leave rs null, which onPostExecute reports as a reset
				// failure.
				rs = pho.sendNewPassword(mobile, newPassword, code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		@Override
		protected void onPostExecute(JSONObject rs) {
			waitingDialog.dismiss();
			if (rs != null) {
				try {
					if (rs.getBoolean("status")) {
						Intent intent = new Intent(ForgetPasswordThreeActivity.this, LoginActivity.class);
						// CLEAR_TOP finishes any activities above an existing login screen in the
						// task, so the recovery screens leave the back stack when one is there.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						// A false status carries the server's reason in "message".
						Toast.makeText(ForgetPasswordThreeActivity.this, rs.getString("message"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ForgetPasswordThreeActivity.this, "网络问题请，请重新点击下一步按钮", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ForgetPasswordThreeActivity.this, "重新设置密码失败，可能是网络问题，请检查网络或重新点击下一步按钮", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private void showWaitDialog() {
		waitingDialog = new ProgressDialog(ForgetPasswordThreeActivity.this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage("正在发送请耐心等待。");
		waitingDialog.show();
	}

}
