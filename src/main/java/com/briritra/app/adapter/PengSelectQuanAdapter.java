/*
 * Variant of SelectQuanAdapter that leaves row building to the parent's getView, then shows each
 * row's selectGroup radio button and checks it when the row is tapped.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.briritra.app.R;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

public class PengSelectQuanAdapter extends SelectQuanAdapter {

	public PengSelectQuanAdapter(Context context, ArrayList<Group> quanList) {
		super(context, quanList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		final RadioButton selectGroup = (RadioButton) v.findViewById(R.id.selectGroup);
		selectGroup.setVisibility(View.VISIBLE);
		// The listener is set on every getView call, which replaces any earlier one on a reused
		// row view.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectGroup.setChecked(true);
			}
		});
		return v;
	}
}
