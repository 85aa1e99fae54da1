/*
 * Subclass of GridView that adds nothing beyond the single-Context constructor.
 */
package com.briritra.app.system.logic;

import android.content.Context;
import android.widget.GridView;

public class myGridView extends GridView {

	public myGridView(Context context) {
		super(context);
	}
}
