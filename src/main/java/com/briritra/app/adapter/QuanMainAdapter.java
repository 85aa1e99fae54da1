/*
 * Grid adapter over a mixed list. Group items are drawn by NoCreateQuanAdapter; any other item is
 * drawn as an add tile with the quan_add background and the count hidden.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briritra.app.R;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

public class QuanMainAdapter extends NoCreateQuanAdapter {
	private Context context;

	public QuanMainAdapter(Context context, ArrayList quanList) {
		super(context, quanList);
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The cell type is decided by instanceof, so the caller marks the add slot by putting a
		// non-Group object in the list.
		if (getItem(position) instanceof Group) {
			return super.getView(position, view, parent);
		}
		View v = LayoutInflater.from(context).inflate(R.layout.quan_grid, null);
		v.findViewById(R.id.quanBackground).setBackgroundResource(R.drawable.quan_add);
		v.findViewById(R.id.quanCount).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.quanText)).setText("创建圈子");
		return v;
	}
}
