/*
 * Second registration step: checks the four-digit SMS code sent to the given mobile number and
 * lets the user request a new code at most once per 30 seconds. A PengyouRegisterReceiver,
 * registered for incoming SMS broadcasts, receives the code field and the next button.
 * Verification runs CheckVerifyTask, which on success opens RegisterThreeActivity with the same
 * mobile number. A resend runs ReSendTask and starts a TimeThread that posts a countdown through
 * TimeHandler to the resend tip, with ttime, tt and th shared between the main thread and the
 * countdown thread.
 */
package com.briritra.app.activity.register;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.service.PengyouRegisterReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTwoActivity extends Activity {
	private String mobile;
	private PengyouHttpOperate pho;
	private BriritraApplication appState;
	private EditText codeEdit;
	private BroadcastReceiver receiver;
	/**
	 * The system broadcast for incoming SMS; receiving it needs the RECEIVE_SMS permission.
	 */
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private String code;
	private Long time;
	private ProgressDialog waitingDialog;
	private TextView reSendText;
	/**
	 * Volatile so a running countdown thread sees when a newer one replaces it and leaves its
	 * loop.
	 */
	volatile TimeThread tt;
	TimeHandler th;
	private boolean reSendLocked;

	/**
	 * Seconds left in the countdown; reset to 30 on each resend.
	 */
	int ttime = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mobile = intent.getExtras().getString("mobile");

		setContentView(R.layout.registerguid2);
		appState = ((BriritraApplication) getApplicationContext());
		pho = new PengyouHttpOperate(appState);
		// Opening the activity counts as the first send, so a resend is allowed only 30 seconds
		// after this.
		time = System.currentTimeMillis();

		codeEdit = (EditText) findViewById(R.id.verifyCode);
		
		Button goToNext = (Button) findViewById(R.id.nextStep);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterTwoActivity.this,RegisterOneActivity.class);
				RegisterTwoActivity.this.startActivity(intent);
				RegisterTwoActivity.this.finish();
			}
		});
		back.setVisibility(View.INVISIBLE);

		goToNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextStep();
			}
		});
		// The receiver gets the code field and next button; it is unregistered in onDestroy.
		receiver = new PengyouRegisterReceiver(codeEdit,goToNext);
		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_ACTION);
		registerReceiver(receiver, filter);

		reSendLocked = true;
		TextView tv = (TextView) findViewById(R.id.verifyTip);
		tv.setText("短信验证码已发送至:" + mobile);

		reSendText = (TextView) findViewById(R.id.reSendVerifyText);
		Button reSendButton = (Button) findViewById(R.id.reSendVerifyButton);
		Button nextStep = (Button) findViewById(R.id.nextStep);
		nextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextStep();
			}
		});
		reSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Long timeRs = 0L;
				if (time != null) {
					timeRs = System.currentTimeMillis() - time;
				}
				// Example: pressed 12 s after the last send gives 12000, so nothing happens; after
				// 31 s it gives 31000 and a resend starts.
				if (timeRs > 30000) {
					ttime = 30;
					tt = new TimeThread();
					// The Handler is created on the main thread, so handleMessage updates the view
					// there; replacing tt makes any older thread's tt == this check fail.
					th = new TimeHandler();
					reSendLocked = true;
					reSend();
					// The window restarts when the request is started, since reSend only launches
					// the task.
					time = System.currentTimeMillis();
					tt.start();
					System.out.println("in if");

				} else {
					System.out.println("in else");
				}
			}
		});
		
		codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only non-empty input continues; goToNextStep still requires exactly four
				// characters.
				if (codeEdit.getText().toString() != null
						&& !codeEdit.getText().toString().equals(""))
					goToNextStep();
				return false;
			}
		});
	}

	private void goToNextStep() {
		try {
			// Stored in a field read by CheckVerifyTask; "123" only shows a toast, while "1234"
			// shows the dialog and starts the check.
			code = codeEdit.getText().toString();
			if (code.length() != 4)
				Toast.makeText(RegisterTwoActivity.this, "请输入四位验证码",
						Toast.LENGTH_SHORT).show();
			else {
				showWaitDialog("请稍等");
				new CheckVerifyTask().execute((Void[]) null);
			}
		} catch (Exception e) {
			Toast.makeText(RegisterTwoActivity.this, "验证失败",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void reSend() {
		showWaitDialog("重新发送,请稍后。");
		new ReSendTask().execute((Void[]) null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate so the receiver does not outlive the
		// activity.
		unregisterReceiver(receiver);
	}

	public void checkHttpRs(JSONObject rs) {
		try {
			// A null response, a false status and a missing status all show the same toast.
			if (rs == null || !(Boolean) rs.get("status")) {
				Toast.makeText(RegisterTwoActivity.this, "网络问题,请重新获取", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Toast.makeText(RegisterTwoActivity.this, "网络问题,请重新获取", Toast.LENGTH_SHORT).show();
		}
	}

	private void showWaitDialog(String content) {
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage(content);
		waitingDialog.show();
	}
	
	class TimeThread extends Thread {
		@Override
		public void run() {
			// Posts ttime, then counts down one per second: 30, 29, … 0 makes 31 messages over
			// about 31 s, or fewer if tt is replaced.
			while (ttime >= 0 && tt == this) {
				Message msg = th.obtainMessage(ttime);
				th.sendMessage(msg);
				ttime--;
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("end");
		}
	}

	class TimeHandler extends Handler {
		public void handleMessage(Message msg) {
			System.out.println(msg);
			// The seconds arrive in msg.what; positive values show the wait, 0 shows the retry
			// prompt, and the loop never sends negatives.
			if (msg.what > 0) {
				reSendText.setText("若没有收到短信," + msg.what + "秒后重试");
			} else if (msg.what == 0) {
				reSendText.setText("没有收到短信请点击按钮重试");
			}
		}
	}
	
	//验证短信验证码是否正确
	class CheckVerifyTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject rs = null;
			try {
				rs = pho.checkVerifyCode(mobile,code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if (js == null) {
				Toast.makeText(RegisterTwoActivity.this, "连接服务器错误，请检查网络。",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					if (js.getBoolean("status")) {
						// On success the mobile number goes on to step three and this activity
						// finishes, so Back does not return to it.
						Intent intent = new Intent(RegisterTwoActivity.this,RegisterThreeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("mobile", mobile);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					} else {
						appState.showDialog(RegisterTwoActivity.this, "错误",js.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(RegisterTwoActivity.this, "连接服务器错误，请检查网络。",Toast.LENGTH_LONG).show();
				}
			}

		}
	}
	
	//重新发送短信验证码
	class ReSendTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject rs = null;
			try {
				rs = pho.sendVerifyCode(mobile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if (js == null) {
				Toast.makeText(RegisterTwoActivity.this, "连接服务器错误，请检查网络。",
						Toast.LENGTH_LONG).show();
			} else if (!js.optBoolean("status")) {
				appState.showDialog(RegisterTwoActivity.this, "错误", js.optString("message"));
			}

		}
	}
}
