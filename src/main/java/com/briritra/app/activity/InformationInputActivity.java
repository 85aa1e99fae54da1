/*
 * Lets the user edit one profile field in a single text box, prefilled from the "value" extra and
 * titled by the "tag" extra; the "key" extra picks the field. On confirm, the trimmed text goes
 * into a result bundle under that key and into a UserInfo for the current user. SendUserInfoTask
 * sends the UserInfo to the server on a background thread. Result code 10 is set at once. The
 * task's callback then either finishes the activity on a true "status", or replaces the result
 * with RESULT_CANCELED and shows the server message or a network-failure toast.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.pojo.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationInputActivity extends BaseActivity
{
	private Button backBtn;
	private Button confirmBtn;
	private EditText userInformationText;
	private TextView userInformationTitle;
	private BriritraApplication appState;
	private PengyouHttpOperate pho;
	/**
	 * Intent extras read in getBundle; fillContent and the confirm handler expect "value", "tag"
	 * and "key" in it.
	 */
	private Bundle bundle;

	@Override
	protected Activity getActivity()
	{
		return null;
	}

	@Override
	protected void getBundle()
	{
		this.bundle = this.getIntent().getExtras();

	}

	@Override
	protected void init()
	{
		this.appState = (BriritraApplication)getApplicationContext();
		this.pho = new PengyouHttpOperate(this.appState);

	}

	@Override
	protected void onCreateExcude()
	{

	}

	@Override
	protected void fillContent(Context context, View contentView)
	{
		View userView = LayoutInflater.from(context).inflate(R.layout.user_information_input, null);
		((LinearLayout)contentView).addView(userView);
		this.userInformationText = (EditText)userView.findViewById(R.id.userInformationText);
		// The box opens showing the current value of the field being edited, as the caller passed
		// it.
		this.userInformationText.setText(bundle.getString("value"));
		this.userInformationTitle = (TextView)userView.findViewById(R.id.userInfomationTitle);
		this.userInformationTitle.setText(bundle.getString("tag"));
	}

	@Override
	protected void fillHeader(Context context, View headerView)
	{
		View contentView = LayoutInflater.from(context).inflate(R.layout.two_button_header,null);
		((LinearLayout)headerView).addView(contentView);
		this.backBtn = (Button)this.findViewById(R.id.leftButton);
		this.confirmBtn =(Button)this.findViewById(R.id.rightButton);
		((TextView)this.findViewById(R.id.title)).setText("设置");
		this.confirmBtn.setText("确定");
		this.backBtn.setText("返回");
		// For an empty or whitespace-only entry no request is sent and the activity stays open,
		// but a result carrying only "key" is still set.
		this.confirmBtn.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v)
			{
				if(v.getId() == backBtn.getId())
				{
					InformationInputActivity.this.finish();
				}
				else if(v.getId() == confirmBtn.getId())
				{
					String text = userInformationText.getText().toString().trim();
					String key = InformationInputActivity.this.bundle.getString("key");
					Intent intent = new Intent();
					Bundle rBundle = new Bundle();
					rBundle.putString("key", key);
					if(!text.equals(""))
					{
						UserInfo uinfo = new UserInfo();
						// The user id comes from shared data and is parsed as a decimal int;
						// parseInt throws NumberFormatException if it is not one.
						uinfo.setId(Integer.parseInt(appState.getSharedate("userID")));
						// Only the four keys below fill a field; any other key still sends a
						// UserInfo that has just the id set.
						if(key.equals("userName"))
						{
							uinfo.setNickname(text);
							rBundle.putString("userName", text);
						}
						else if(key.equals("address"))
						{
							// Address and profession keep at most their first 10 characters, e.g.
							// the 12-character "abcdefghijkl" becomes "abcdefghij", and both the
							// server and the caller get the cut text.
							if(text.length() > 10)
							{
								text = text.substring(0, 10);
							}
							uinfo.setAddress(text);
							rBundle.putString("address", text);
						}
						else if(key.equals("profession"))
						{
							if(text.length() > 10)
							{
								text = text.substring(0, 10);
							}
							uinfo.setOccupation(text);
							rBundle.putString("profession", text);
						}
						else if(key.equals("signname")){
                          rBundle.putString("signname", text);
                          uinfo.setSignature(text);
                          
						}
						// The request runs off the UI thread; the activity is finished only from
						// onPostExecute, after a true status.
						new SendUserInfoTask(uinfo).execute((Void[]) null);
					}
					intent.putExtras(rBundle);
					// This result is set before the request completes, so the caller gets code 10
					// with the edited value unless onPostExecute later overrides it with
					// RESULT_CANCELED.
					InformationInputActivity.this.setResult(10,intent);
				}
				// Runs on every confirm click, including the empty-text case where the activity is
				// left open.
				InputMethodManager imm = (InputMethodManager)InformationInputActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(userInformationText.getWindowToken(), 0);
			}}
		);
		
		this.backBtn.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v)
			{
				// No setResult here, so the caller gets whatever result was last set, e.g. code 10
				// from an earlier confirm.
				InformationInputActivity.this.finish();
				InputMethodManager imm = (InputMethodManager)InformationInputActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(userInformationText.getWindowToken(), 0);
			}}
		);
	}
	public Context getContext()
	{
		return this;
	}

	/**
	 * Posts every field of the given UserInfo to the server; fields the confirm handler did not
	 * set go out as whatever UserInfo's getters return for them.
	 */
	private class SendUserInfoTask extends AsyncTask<Void, Void, JSONObject>
	{
		private UserInfo userInfo;

		public SendUserInfoTask(UserInfo userInfo)
		{
			this.userInfo = userInfo;
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject json = null;
         
			try
			{
				String rs = pho.sendUserInformation(this.userInfo.getId(),
						this.userInfo.getNickname(), 
						this.userInfo.getSignature(),
						this.userInfo.getGender(), 
						this.userInfo.getBirthday(),
						this.userInfo.getOccupation(), 
						this.userInfo.getImagePath(),
						this.userInfo.getAddress());
				// A failure in the call or in parsing the reply is only logged and yields null,
				// which onPostExecute reports as a connection failure.
				json = new JSONObject(rs);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			if(json != null)
			{
				boolean status = false;

				try
				{
					// A reply without a boolean "status" throws JSONException and is only logged,
					// leaving the activity open with result 10.
					status = json.getBoolean("status");
					if(status)
					{
						InformationInputActivity.this.finish();
					}
					else
					{
						// Replaces the code-10 result set on click, so the caller is told the edit
						// did not go through.
						InformationInputActivity.this.setResult(RESULT_CANCELED);
						AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
						dialog.setTitle(json.getString("message"));
						dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						});
						dialog.show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				InformationInputActivity.this.setResult(RESULT_CANCELED);
				Toast.makeText(getContext(), "网络连接失败，请检查网络后重新尝试。", Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
