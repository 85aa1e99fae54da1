/*
 * Binds a list of Group objects to select_group_row rows, showing each group's name and a small
 * coloured circle chosen from its colour code. Row views are reused through a ViewHolder stored as
 * the view's tag. One selected group is tracked: checking a row's radio button clears the position
 * map, records that position and group, and refreshes the list so every row rereads its checked
 * state from the map. getSelectedGroup returns the group checked last, or null before any check.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briritra.app.R;
import com.briritra.app.logic.BriritraContactData;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectQuanAdapter extends BaseAdapter {
	private Context context;
	private ArrayList groupList;
	private LayoutInflater mInflater;

	/**
	 * Maps a row position to true for the checked row; it is cleared before each new check, so it
	 * holds at most one entry.
	 */
	private HashMap isSelect;
	private BriritraContactData qcd;

	private class ViewHolder {

		private TextView quanName;
		private ImageView smallCir;
	}

	public SelectQuanAdapter(Context context) {
	}
	private Group selectedGroup;
	public Group getSelectedGroup() {
		return selectedGroup;
	}
	public SelectQuanAdapter(Context context,ArrayList quanList){
		this.context = context;
		this.groupList = quanList;

		mInflater = LayoutInflater.from(context);
		isSelect= new HashMap();
		
		qcd = new BriritraContactData(context);

	}

	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String mobileTmp;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is made on every call but is replaced by the tagged one when a row view is
		// reused.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.select_group_row, null);
			holder.quanName = (TextView) convertView.findViewById(R.id.quanName);
			holder.smallCir = (ImageView)convertView.findViewById(R.id.smallCir);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Group group = (Group) groupList.get(position);
	
		
		String color = group.getColor();
		
		String displayName = group.getGroupName();

	
		// The radio button is looked up on every bind rather than kept in the holder.
		final RadioButton selectGroup = (RadioButton) convertView
				.findViewById(R.id.selectGroup);
		selectGroup.setVisibility(View.GONE);
		holder.quanName.setText(displayName);
		holder.quanName.setTextSize(15);
		// The listener is set again on each bind so it captures this row's position and group, not
		// those of the row the view last showed.
		selectGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					isSelect.clear();
					selectedGroup = group;
					isSelect.put(position, true);
					SelectQuanAdapter.this.notifyDataSetChanged();
				}
			}
		});

		// A position with no entry counts as unchecked, so rows start off.
		Boolean isCheck = (Boolean) isSelect.get(position);
		if (isCheck != null && isCheck) {
			Log.d("test", position + "=true");
			selectGroup.setChecked(true);
		} else {
			Log.d("test", position + "=false");
			selectGroup.setChecked(false);
		}
		
		// The colour string must parse as an integer; null or non-numeric text throws. 0 gives
		// red, 1 green, 2 blue, and any other value sets no drawable.
		switch (Integer.valueOf(color)) {
		
		case 0:
			holder.smallCir.setImageDrawable(context.getResources().getDrawable(R.drawable.small_red_cir));
			break;
		case 1:
			holder.smallCir.setImageDrawable(context.getResources().getDrawable(R.drawable.small_green_cir));
			break;
		case 2:
			holder.smallCir.setImageDrawable(context.getResources().getDrawable(R.drawable.small_blue_cir));
			break;
			
		default:
			break;
		}
		return convertView;
	}
}
