/*
 * Declares an ArrayAdapter subclass that only forwards its context and row resource id.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SelectGroupAdapter extends ArrayAdapter {

	
	public SelectGroupAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
}
