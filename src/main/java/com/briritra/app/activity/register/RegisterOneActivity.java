/*
 * First registration screen: it reads a mobile number and requests a verification code for it on a
 * background thread. On success it opens RegisterTwoActivity with the number under the "mobile"
 * extra and closes itself. Both the button and the keyboard action lead to goToStepTwo, which
 * shows a progress dialog, stores the number in the mobile field and starts AsyncLoader. The task
 * reads that field off the UI thread, and onPostExecute dismisses the dialog and picks the next
 * screen or an error message.
 */
package com.briritra.app.activity.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.PengyouHttpOperate;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOneActivity extends Activity {
	
	/**
	 * Created anew by each showWaitDialog call and dismissed in onPostExecute.
	 */
	private ProgressDialog waitingDialog;
	private PengyouHttpOperate pho;
	private Button nextSetp;
	private EditText mobileEdit;
	private BriritraApplication appState;
	/**
	 * Written on the UI thread before the task starts, then read by doInBackground and passed on
	 * as the "mobile" extra.
	 */
	private String mobile;
	private boolean isSendSms;

	private Boolean reSendLocked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registerguid1);
		// 初始化变量
		reSendLocked = false;
		isSendSms = false;
		mobileEdit = (EditText) findViewById(R.id.mobile);		
		mobileEdit.requestFocus();
		appState = ((BriritraApplication) getApplicationContext());
		pho = new PengyouHttpOperate(appState);
		Button goStep2 = (Button) findViewById(R.id.gostep2);

		goStep2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToStepTwo();
			}
		});
		// Acts only when the field is non-empty; returning false tells the framework the action
		// was not consumed.
		mobileEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				if (mobileEdit.getText().toString() != null && !mobileEdit.getText().toString().equals(""))
					goToStepTwo();
				return false;
			}
		});
	}

	/**
	 * The dialog is shown and the number captured before execute, so the background call sees the
	 * current text and onPostExecute has a dialog to dismiss.
	 */
	private void goToStepTwo() {
		showWaitDialog("请稍后");
		mobile = mobileEdit.getText().toString();
		// The task takes no parameters; the null array is ignored by doInBackground.
		new AsyncLoader().execute((Void[]) null);
	}

	protected void dialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				RegisterOneActivity.this);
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

	/*
	 * 向当前手机号码发送短信验证码，成功则进入下一步，否则提示服务器返回的消息
	 */
	private void goToNextStep() {
		Intent intent = new Intent(RegisterOneActivity.this,
				RegisterThreeActivity.class);
		mobile = mobileEdit.getText().toString();
		if (!reSendLocked) {
			try {
				JSONObject rs = pho.sendVerifyCode(mobile);
				reSendLocked = true;
				if (rs.getBoolean("status")) {
					Bundle bundle = new Bundle();
					bundle.putString("mobile", mobile);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					reSendLocked = false;
					dialog((String) rs.get("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The icon and message are set before show so the dialog appears with both.
	 */
	private void showWaitDialog(String content) {
		waitingDialog = new ProgressDialog(this);
		waitingDialog.setIcon(R.drawable.icon);
		waitingDialog.setMessage(content);
		waitingDialog.show();
	}
	
	/**
	 * Performs the verify-code request off the UI thread; a null result means the request threw.
	 */
	class AsyncLoader extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject js = null;
			try {
				// Any exception leaves js null, which onPostExecute reports as a connection error.
				js = pho.sendVerifyCode(mobile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}
		/**
		 * Runs on the UI thread and dismisses the wait dialog first on every path.
		 */
		protected void onPostExecute(JSONObject js) {
			waitingDialog.dismiss();
			if(js==null){
				Toast.makeText(RegisterOneActivity.this,
						"连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
			}else{
				try {
					// A missing "status" or "message" key throws JSONException and shows the same
					// network toast as a null result.
					if(js.getBoolean("status")){
						Intent intent = new Intent(RegisterOneActivity.this,RegisterTwoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("mobile", mobile);
						intent.putExtras(bundle);
						RegisterOneActivity.this.startActivity(intent);
						// Finishing removes this screen, so Back from step two does not return
						// here.
						RegisterOneActivity.this.finish();
					}else{
						appState.showDialog(RegisterOneActivity.this, "错误",
								js.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(RegisterOneActivity.this,
							"连接服务器错误，请检查网络。", Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}
}
