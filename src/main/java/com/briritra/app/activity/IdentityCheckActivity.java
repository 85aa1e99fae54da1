/*
 * Lets the user choose whether others can add them to a circle directly ("0", the public option)
 * or only after checking ("1"). The choice is stored on the server under "confirm_add_group" and
 * cached locally as the "identity" shared value. fillContent first checks the radio button from
 * the cache and then asks the server through GetConfirmHttpTask, which saves the server value and
 * rechecks the radio with isClick lowered. A change made by the user calls sendConfirm, and
 * SendConfirmTask restores the previous button if saving fails.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.PengyouHttpOperate;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityCheckActivity extends BaseActivity {

	private Button backButton;
	private Button nextStepButton;
	private TextView titleText;
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	private String key = "confirm_add_group";
	// false while the radio group is set from the server, so no update is sent back
	private boolean isClick = true;
	private RadioGroup verify;

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void getBundle() {

	}

	@Override
	protected void init() {
		appState = (BriritraApplication) getApplicationContext();
		this.pho = new PengyouHttpOperate(appState);
	}

	@Override
	protected void onCreateExcude() {
		// Marks the fifth footer tab as selected, counting from 0.
		super.showSelectedFooter(4);
	}

	@Override
	protected void fillHeader(Context context, View headerView) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.two_button_header, null);
		((LinearLayout) headerView).addView(contentView);
		backButton = (Button) findViewById(R.id.leftButton);
		nextStepButton = (Button) findViewById(R.id.rightButton);
		nextStepButton.setVisibility(View.INVISIBLE);
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("邀请入圈设置");
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void fillContent(Context context, View contentView) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.identity_check, null);
		((LinearLayout) contentView).addView(view);
		verify = (RadioGroup) view.findViewById(R.id.vertityRadioGroup);
		String val = appState.getSharedate("identity");
		// A missing or "0" cache value selects the public option; any value other than "0" or "1"
		// keeps the layout's default.
		if (val == null || val.equals("0")) {
			verify.check(R.id.publicRadio);
		} else if (val.equals("1")) {
			verify.check(R.id.checkRadio);
		}
		verify
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						System.out.println("isClick" + isClick);
						if (isClick) {
							switch (checkedId) {
							case R.id.publicRadio:
								sendConfirm(key, "0");
								break;
							case R.id.checkRadio:
								sendConfirm(key, "1");
								break;
							}
						}

					}

				});
		new GetConfirmHttpTask().execute((Void[]) null);
	}

	public void sendConfirm(String key, String value) {
		new SendConfirmTask(key, value).execute((Void[]) null);
	}

	private class GetConfirmHttpTask extends AsyncTask<Void, Void, JSONObject> {

		private String value;

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				String userID = appState.getSharedate("userID");
				json = pho.getConfirm(userID, key);
				// If "value" is missing, getString throws before "identity" is updated, but the
				// response is still returned for onPostExecute to check its status.
				value = json.getString("value");
				appState.editSharedate("identity", value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject js) {
			System.out.println("confirm result" + js);
			// Lowered for the whole method and raised again at its end, so no branch here can send
			// an update.
			isClick = false;
			if (js != null) {
				try {
					if (js.getBoolean("status")) {
						// The value is compared with the strings "0" and "1"; anything else leaves
						// the radio unchanged.
						Object value = js.get("value");
						if (value == null || value.equals("0")) {
							verify.check(R.id.publicRadio);
						} else if (value.equals("1")) {
							verify.check(R.id.checkRadio);
						}
					} else {
						Toast.makeText(IdentityCheckActivity.this,
								js.getString("message"), Toast.LENGTH_LONG)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(IdentityCheckActivity.this,
							"网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(IdentityCheckActivity.this, "网络连接失败，请检查网络后重新尝试。",
						Toast.LENGTH_LONG).show();
			}
			isClick = true;
		}
	}

	private class SendConfirmTask extends AsyncTask<Void, Void, Boolean> {

		private String key;
		private String value;

		public SendConfirmTask(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String userId = appState.getSharedate("userID");
				System.out.println("userId;" + userId + key + value);
				JSONObject json = pho.sendConfirm(userId, key, value);
				System.out.println(json);
				// Reports success only for a non-null response whose status is true; any exception
				// also counts as failure.
				return json != null && json.getBoolean("status");
			} catch (Exception e) {
				e.printStackTrace();
				System.out
						.println("error====>" + e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			if (!sent) {
				Toast.makeText(IdentityCheckActivity.this, "网络连接失败，请检查网络后重新尝试。",
						Toast.LENGTH_LONG).show();
				// put back the choice that is still saved, without sending it again
				isClick = false;
				// There are only two options, so the failed value's opposite was the previous
				// choice: a failed "0" rechecks the check option and a failed "1" rechecks the
				// public one.
				verify.check(value.equals("0") ? R.id.checkRadio : R.id.publicRadio);
				isClick = true;
			}
		}
	}
}
