/*
 * Collects a star rating and a free-text comment on a feedback screen and posts them to the server
 * in the background. The base activity's hooks build the screen. fillHeader adds a two-button
 * header whose right button submits and whose left button closes the screen, and fillContent
 * inflates the form and keeps references to the rating bar and text field. The submit click copies
 * the current inputs into fields, and SubmitFeedbackTask reads those fields off the UI thread,
 * then shows a thank-you toast and closes the screen on success.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.PengyouHttpOperate;
import com.briritra.app.logic.BriritraHttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity1 extends BaseActivity {


	private Button backButton, nexStepButton;
	private TextView titleText;
	private RatingBar ratingBar;
	private Float rating;
	private EditText editText;
	private String comment;
	private PengyouHttpOperate pho;
	private BriritraApplication appState;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}

	@Override
	protected void onCreateExcude() {
		
	}

	@Override
	protected void init() {
		 // Cast to the app's Application subclass so shared data such as the stored user ID can be
		 // read when submitting.
		 appState= (BriritraApplication) getApplicationContext();
		 pho = new  PengyouHttpOperate(appState);
		
	}

	@Override
	protected Activity getActivity() {
		return this;

	}

	@Override
	protected void fillHeader(Context context, View header) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.two_button_header, null);
		((LinearLayout)header).addView(view);
		// Looked up through the activity rather than the inflated view, so these ids resolve to
		// the header views once the view has been added to the header container.
		backButton = (Button)findViewById(R.id.leftButton);
		nexStepButton = (Button)findViewById(R.id.rightButton);
		nexStepButton.setText("提交");
		titleText = (TextView)findViewById(R.id.title);
		titleText.setText("用户反馈");
		backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		nexStepButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//提交
				rating = ratingBar.getRating();
				comment = editText.getText().toString();
				Toast.makeText(FeedbackActivity1.this, "正在提交", Toast.LENGTH_SHORT).show();
				new SubmitFeedbackTask(FeedbackActivity1.this).execute((Object[]) null);
				Log.d("test", String.valueOf(rating)+comment);
			}
		});

	}
	/**
	 * Runs the feedback request; doInBackGround reads rating and comment as they were captured by
	 * the last submit click.
	 */
	class  SubmitFeedbackTask  extends  BriritraHttpAsyncTask{

		public SubmitFeedbackTask(Context context) {
			super(context);
		}

		@Override
		protected void endTask() {
			
		}

		@Override
		protected JSONObject doInBackGround(Object params) {
			JSONObject js = null;
			try {
				// Sends the stored user ID, the rating as Float text (for example 3.5 becomes
				// "3.5") and the comment; any exception is printed and null is returned in place
				// of a response.
				js = pho.feedback(appState.getSharedate("userID"), rating.toString(), comment, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return js;
		}
		@Override
		protected void doSuccess(final JSONObject js) throws JSONException {
			Toast.makeText(FeedbackActivity1.this, "提交成功，感谢您对我们的产品进行评价", Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	@Override
	protected void getBundle() {
		
	}

	@Override
	protected void fillContent(Context context, View content) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.feedback_content, null);
		((LinearLayout)content).addView(view);
		
		ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
		editText = (EditText)view.findViewById(R.id.feedbackEdit);
	}

}
