/*
 * Builds a screen inside the header and content containers supplied by BaseActivity. fillHeader
 * adds a header with a fixed title, and fillContent adds the body and wires its button to onClick,
 * which opens AddQuanNameActivity.
 */
package com.briritra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.R;

public class CreateQuanboActivity extends BaseActivity implements
		View.OnClickListener {

	private Button createQuanBtn;

	@Override
	protected void onCreateExcude() {
		super.showSelectedFooter(0);
	}

	@Override
	protected void getBundle() {

	}

	@Override
	protected void init() {

	}

	@Override
	protected Activity getActivity() {

		return this;
	}
 
	@Override
	protected void fillHeader(Context context, View headerView) {

		// Inflated without a parent and then added by casting, so headerView must be a
		// LinearLayout or the cast throws ClassCastException.
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.no_button_header, null);
		((LinearLayout) headerView).addView(contentView);
		TextView titleText = (TextView) contentView.findViewById(R.id.title);
		titleText.setText("圈博");

	}

	@Override
	protected void fillContent(Context context, View contentView) {
		View view = LayoutInflater.from(context).inflate(R.layout.create_quanbo, null);
		((LinearLayout) contentView).addView(view);
		// Kept in a field so onClick can recognise this button by reference.
		createQuanBtn = (Button) view.findViewById(R.id.createQuanBtn);
		createQuanBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Compares by reference, so clicks from any other view do nothing.
		if (v == createQuanBtn) {
			Intent intent = new Intent(this, AddQuanNameActivity.class);
			this.startActivity(intent);
		}
	}


}
