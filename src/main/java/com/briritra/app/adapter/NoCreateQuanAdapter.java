package com.briritra.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.R;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

/**
 * Adapter that turns each Group in quanList into one cell of the quan_grid layout, with its name,
 * its count and a colour theme.
 */
public class NoCreateQuanAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Raw list whose elements getView casts to Group.
	 */
	private ArrayList quanList;
	public NoCreateQuanAdapter(Context context){
		
	}
	public NoCreateQuanAdapter(Context context,ArrayList quanList){
		this.context = context;
		this.quanList = quanList;
	}
	
	public int getCount() {
		return quanList.size();
	}

	public Object getItem(int id) {
		return quanList.get(id);
	}

	/**
	 * The position doubles as the item ID, so IDs follow list order.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new cell is inflated on every call; the recycled view passed in is not reused.
		View v = LayoutInflater.from(context).inflate(R.layout.quan_grid, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.quanBackground);
		TextView quanCountView = (TextView) v.findViewById(R.id.quanCount);
		TextView quanNameView = (TextView) v.findViewById(R.id.quanText);
		quanCountView.setVisibility(View.VISIBLE);
		Group quanInfo = (Group) quanList.get(position);
		String color = quanInfo.getColor();
		String quanName = quanInfo.getGroupName();
		String count = quanInfo.getCount();
		// A group whose ask value is "P" gets the gray background and keeps the layout's default
		// text colours.
		if(quanInfo.getAsk().equals("P")){
			ll.setBackgroundResource(R.drawable.quan_gray);
		}else{
		// The colour string is parsed as an int: 0 is red, 1 green, 2 blue, and any other number
		// leaves the defaults. A non-numeric string makes Integer.valueOf throw.
		switch(Integer.valueOf(color)){
			case 0:	
				ll.setBackgroundResource(R.drawable.quan_red);
				quanCountView.setTextColor(context.getResources().getColor(R.drawable.red));
				quanNameView.setTextColor(context.getResources().getColor(R.drawable.red));
			    break;
		    case 1:
		    	ll.setBackgroundResource(R.drawable.quan_green);
		    	quanCountView.setTextColor(context.getResources().getColor(R.drawable.green));
		    	quanNameView.setTextColor(context.getResources().getColor(R.drawable.green));
			   break;
		    case 2:	  
		    	ll.setBackgroundResource(R.drawable.quan_blue);
		    	quanCountView.setTextColor(context.getResources().getColor(R.drawable.blue));
		    	quanNameView.setTextColor(context.getResources().getColor(R.drawable.blue));
			    break;
	    }}
		// Names over five characters keep the first four plus "...", so "Football" becomes
		// "Foot...", while "Chess" stays whole.
		if(quanName.length() > 5){
			quanName = quanName.substring(0, 4) + "...";
		}
		quanNameView.setText(quanName);
		quanCountView.setText(count);
		return v;
	}
}
