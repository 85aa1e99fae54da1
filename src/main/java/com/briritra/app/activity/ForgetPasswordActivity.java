/*
 * Runs the first step of password recovery: the user enters a mobile number, asks the server for
 * an SMS code, types that code, and moves on once it matches. Sending goes through reSendCode and
 * AsyncLoader, which store the server's hashed code and its salt in verifyCode and secretkey;
 * checkCode later compares the typed code against them. After a resend click, a TimeThread counts
 * down from 30 once per second and posts each value to TimeHandler on the UI thread, which updates
 * the hint and re-enables the button at zero. An SMS receiver is registered in onCreate, given the
 * code field and resend button, and unregistered in onDestroy.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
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
import com.briritra.app.logic.MD5;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.service.PengyouRegisterReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {
	private Button gotoNext, resendCodeBtn, backBtn;
	private String mobile, verifyCode, inputCode, secretkey;
	private TextView mobileState, notifyText;
	private EditText addMobile, verifyCodeText;
	private PengyouHttpOperate pho;
	private BriritraApplication appState;
	private ProgressDialog waitingDialog;
	/**
	 * Wall-clock time in milliseconds of the last resend click that got past the 30-second gate;
	 * null until the first one.
	 */
	private Long time;
	private BroadcastReceiver receiver;
	/**
	 * True once a send is started or accepted by the server, false after the server refuses; false
	 * lets the next resend click skip the wait.
	 */
	private boolean sendResult = false;
	private Boolean reSendLocked;
	private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetguid);
		addMobile = (EditText) findViewById(R.id.addmobile);
		gotoNext = (Button) findViewById(R.id.forgetTwoStep);
		appState = (BriritraApplication) getApplicationContext();
		verifyCodeText = (EditText) findViewById(R.id.verifyCodeText);
		resendCodeBtn = (Button) findViewById(R.id.resendCodeBtn);
		notifyText = (TextView) findViewById(R.id.notifyText);
		mobileState = (TextView) findViewById(R.id.mobileState);
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(buttonListener);
		receiver = new PengyouRegisterReceiver(verifyCodeText, resendCodeBtn);
		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_ACTION);
		registerReceiver(receiver, filter);
		verifyCodeText.setOnClickListener(buttonListener);
		resendCodeBtn.setOnClickListener(buttonListener);
		reSendLocked = false;

		pho = new PengyouHttpOperate(appState);
		gotoNext.setOnClickListener(gotoNextListener);
		addMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing the keyboard action on the number field sends a code straight away
				// whenever the field is not empty, without the resend gate or the countdown.
				if (addMobile.getText().toString() != null && !addMobile.getText().toString().equals("")) {
					reSendCode();
				}
				return false;
			}
		});
		
	}

	// 忘记密码第二步响应，判断验证码是否正确然后判断下一步去哪
	private View.OnClickListener gotoNextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 检测输入的验证码是否正确
			if (checkCode()) {
				goToNextStep();
			}
		}
	};

	// 获取验证码响应事件
	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == resendCodeBtn.getId()) {
				// Milliseconds since the last gated send; stays 0 when no send has happened yet,
				// so it is the forced value below that lets the first click through.
				Long timeRs = 0L;
				if (time != null) {
					timeRs = System.currentTimeMillis() - time;
				}
				System.out.println("timeRs=======" + timeRs);
				// When no send is in progress or the last one was refused, act as if 40 seconds
				// had passed so the gate opens at once.
				if (!sendResult) {
					timeRs = 40000L;
				}
				// Example: a click 12 seconds after a successful send gives timeRs 12000, which is
				// not above 30000, so only the else branch runs and nothing is sent.
				if (timeRs > 30000) {// 第一次防止时间都没有
					resendCodeBtn.setEnabled(false);
					sendResult = true;
					time = System.currentTimeMillis();
					System.out.println("resend=================");
					// Resetting the counter and creating a new thread makes any older TimeThread
					// leave its loop, because that loop checks tt == this.
					ttime = 30;
					tt = new TimeThread();
					th = new TimeHandler();
					reSendLocked = true;
					reSendCode();
					time = System.currentTimeMillis();
					tt.start();
					System.out.println("in if");
				} else {
					System.out.println("in else");
				}
			} else if (v.getId() == backBtn.getId()) {
				ForgetPasswordActivity.this.finish();
			}
		}
	};

	// 成功发送后要等待几秒后才能重发
	int ttime = 30;
	TimeHandler th;
	volatile TimeThread tt;

	class TimeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			// Positive values show the seconds left and 0 re-enables the resend button; negative
			// values never arrive because the thread stops first.
			if (msg.what > 0) {
				notifyText.setText("若没有收到短信," + msg.what + "秒后重试");
			} else if (msg.what == 0) {
				resendCodeBtn.setEnabled(true);
				notifyText.setText("没有收到短信请点击按钮重试");
			}
		}
	}

	class TimeThread extends Thread {
		@Override
		public void run() {
			// Stops when the counter drops below zero or when a newer thread has replaced tt, so
			// only one countdown drives the UI at a time.
			while (ttime >= 0 && tt == this) {
				// 将UI线程的处理函数发送到消息队列中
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

	private void reSendCode() {
		// Kept in a field because AsyncLoader and goToNextStep read the number later.
		mobile = addMobile.getText().toString().trim();
		new AsyncLoader().execute((Void[]) null);
		resendCodeBtn.setText("重新发送验证码");
		System.out.println("发送");
	}

	// 请求发送找回密码的短信验证码
	class AsyncLoader extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js = null;
			try {
				js = pho.sendForgetMobile(mobile);
				System.out.println(js);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			if (js == null) {
				Toast.makeText(ForgetPasswordActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
			} else {
				try {
					// On success the server returns the hashed code and its salt, not a code to
					// show; on failure its message is shown and sendResult is cleared so the user
					// can retry immediately.
					if (js.getBoolean("status")) {
						verifyCode = js.getString("code");
						secretkey = js.getString("secretkey");
						mobileState.setText("短信验证码已发送至:" + mobile);
						sendResult = true;
					} else {
						sendResult = false;
						appState.showDialog(ForgetPasswordActivity.this, "错误", js.getString("message"));

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ForgetPasswordActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 对话框用作通用提示.
	 */
	protected void dialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showWaitDialog(String content) {
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage(content);
		waitingDialog.setCancelable(false);
		waitingDialog.show();
	}

	private void reSend() {
		showWaitDialog("重新发送,请稍后。");
		new ReSendTask().execute((Void[]) null);
	}

	class ReSendTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject rs = null;
			try {
				rs = pho.sendForgetMobile(mobile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			try {
				waitingDialog.dismiss();
				// Only a successful status replaces the stored code and salt; a failed status
				// leaves the earlier values in place.
				if (js != null && js.getBoolean("status")) {
					verifyCode = js.getString("code");
					secretkey = js.getString("secretkey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (js == null) {
				Toast.makeText(ForgetPasswordActivity.this, "连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 检查验证码输入是否正确.
	 */
	private boolean checkCode() {
		System.out.println("secretkey========" + secretkey);
		// The typed code has secretkey appended, is hashed with MD5, and is compared with the code
		// the server returned.
		if (MD5.enCode(verifyCodeText.getText().toString() + secretkey).equals(verifyCode)) {
			return true;
		} else {
			Toast.makeText(this, "验证码错误", Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * 跳转到下一步代码.
	 */
	private void goToNextStep() {
		System.out.println("next");
		// The mobile number and the typed code are passed on so the next step can send them along
		// with the new password.
		Intent t = new Intent(this, ForgetPasswordThreeActivity.class);
		Bundle b = new Bundle();
		b.putString("mobile", mobile);
		b.putString("code", verifyCodeText.getText().toString().trim());
		t.putExtras(b);
		startActivity(t);
	}

	@Override
	protected void onDestroy() {
		// Paired with registerReceiver in onCreate.
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}
}
