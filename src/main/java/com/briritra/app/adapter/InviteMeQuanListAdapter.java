/*
 * Binds a list of Group invitations to invite_quan_row rows, one row per list element, and reuses
 * recycled rows through a ViewHolder kept in each row's tag. getView colors each row from the
 * group's color code and loads the owner's avatar through the application object and this
 * adapter's AsyncImageLoader. Button clicks either open InviteMeQuanActivity for the group or call
 * doJoin or doNotJoin on the hosting context. The accept and decline buttons therefore need that
 * context to be an InviteMeQuanListActivity.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.InviteMeQuanActivity;
import com.briritra.app.activity.InviteMeQuanListActivity;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.pojo.Group;

import java.util.ArrayList;

public class InviteMeQuanListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept by reference and indexed directly by getCount, getItem and getView, so changes made to
	 * this list show once the list view refreshes.
	 */
	private ArrayList quanList;
	private LayoutInflater mInflater;
	private AsyncImageLoader asyncImageLoader;
	private BriritraApplication appState;
	
	/**
	 * Leaves every field null; the adapter is only ready to display rows after the two-argument
	 * constructor.
	 */
	public InviteMeQuanListAdapter(Context context){
		
	}
	public InviteMeQuanListAdapter(Context context,ArrayList quanList){
		this.context = context;
		this.quanList = quanList;
		mInflater = LayoutInflater.from(context);
		// The cast requires the application class to be BriritraApplication, whose
		// getImageFromService fetches the avatars.
		appState = (BriritraApplication) context.getApplicationContext();
		// One loader per adapter, shared by every row this adapter binds.
		asyncImageLoader = new AsyncImageLoader();
	}
	
	public int getCount() {
		return quanList.size();
	}

	public Object getItem(int id) {
		return quanList.get(id);
	}

	/**
	 * The position doubles as the id, so an id follows the slot, not the group, when the list
	 * changes order.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Values are captured as finals so that the click listeners below keep the group bound at
		// this position.
		final Group quanInfo = (Group) quanList.get(position);
		final Integer groupId = quanInfo.getGroupId();
		String color = quanInfo.getColor();
		String quanName = quanInfo.getGroupName();
		String quanCount = quanInfo.getCount();
		String ask = quanInfo.getAsk();
		
		String ownerName = quanInfo.getOwnerName();
		// A fresh holder is made each time but is replaced by the tagged one when a recycled row
		// comes in.
		ViewHolder holder = new ViewHolder();
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.invite_quan_row, null);
			holder.quanBackground = (LinearLayout) convertView.findViewById(R.id.quanBackground);
			holder.quanNameView = (TextView) convertView.findViewById(R.id.quanText);
			holder.quanCountView = (TextView) convertView.findViewById(R.id.quanCount);
			holder.showMemberButton = (Button) convertView.findViewById(R.id.showMemberButton);
			holder.agreeJoinedButton = (Button) convertView.findViewById(R.id.agreeJoinedButton);
			holder.disagreeJoinedButton = (Button) convertView.findViewById(R.id.disagreeJoinedButton);
			holder.ownerNameView = (TextView) convertView.findViewById(R.id.ownerName);
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.ownerAvatar);
			// Storing the holder as the tag is what lets the else branch skip every findViewById
			// lookup.
			convertView.setTag(holder);
			
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Listeners are set on every bind, not only at inflation, so a recycled row's buttons act
		// on the group it now shows rather than the one it showed before.
		holder.showMemberButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				Intent intent = new Intent(context,InviteMeQuanActivity.class);
				Bundle bundle = new Bundle();
				// The whole Group travels as a Serializable, which putSerializable requires Group
				// to be; groupId is also added as a plain int.
				bundle.putSerializable("group", quanInfo);
		        bundle.putInt("groupId", groupId);
		        intent.putExtras(bundle);
		        context.startActivity(intent);
			}
		});
		
		// The cast ties this adapter to InviteMeQuanListActivity; any other host context throws
		// ClassCastException when the button is clicked.
		holder.agreeJoinedButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				((InviteMeQuanListActivity)context).doJoin(groupId);
			}
		});
		holder.disagreeJoinedButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				((InviteMeQuanListActivity)context).doNotJoin(groupId);
			}
		});
		
		holder.quanCountView.setVisibility(View.VISIBLE);
		holder.ownerNameView.setText(ownerName);
		// Color is a numeric string: 0 is red, 1 green and 2 blue. A null or non-numeric value
		// makes Integer.valueOf throw NumberFormatException. Any other number, such as 3, leaves
		// the background and text colors that the recycled row had before.
		switch(Integer.valueOf(color)){
			case 0:	
				holder.quanBackground.setBackgroundResource(R.drawable.quan_red);
				holder.quanCountView.setTextColor(context.getResources().getColor(R.drawable.red));
				holder.quanNameView.setTextColor(context.getResources().getColor(R.drawable.red));
			    break;
		    case 1:
		    	holder.quanBackground.setBackgroundResource(R.drawable.quan_green);
		    	holder.quanCountView.setTextColor(context.getResources().getColor(R.drawable.green));
		    	holder.quanNameView.setTextColor(context.getResources().getColor(R.drawable.green));
			   break;
		    case 2:	  
		    	holder.quanBackground.setBackgroundResource(R.drawable.quan_blue);
		    	holder.quanCountView.setTextColor(context.getResources().getColor(R.drawable.blue));
		    	holder.quanNameView.setTextColor(context.getResources().getColor(R.drawable.blue));
			    break;
	    }
		holder.quanNameView.setText(quanName);
		holder.quanCountView.setText(quanCount); 
		String memberAvatar = quanInfo.getOwnerAvatar();
		
		// A non-empty URL is first looked up as a tag inside this row. If an ImageView already
		// carries it, the image is left as is; otherwise it is fetched into the holder's view and
		// tagged for next time.
		if(memberAvatar != null && !memberAvatar.equals("")){
			Log.d("avatar",memberAvatar);
			if(convertView.findViewWithTag(memberAvatar) != null){
				Log.d("avatar","in cache");
				Log.d("avatar","in comment 1");
				holder.userAvatar = (ImageView) convertView.findViewWithTag(memberAvatar);
			}
			else{
				Log.d("avatar","in comment 2");
				// getImageFromService returns the ImageView to use, and that view replaces the
				// holder's reference.
				holder.userAvatar = appState.getImageFromService(memberAvatar, holder.userAvatar, this.asyncImageLoader);
				holder.userAvatar.setTag(memberAvatar);
			}	
		}else{
			holder.userAvatar.setImageResource(R.drawable.default_avatar);
			// Clearing the tag stops a recycled row from matching the previous owner's URL.
			holder.userAvatar.setTag(null);
		}
		
		return convertView;
	}
	/**
	 * Caches the child views of one inflated row; each row keeps its own instance in its tag.
	 */
	private class ViewHolder
	{	
		private LinearLayout quanBackground;
		private TextView quanNameView;
		private TextView quanCountView;
		private TextView ownerNameView;
		private Button showMemberButton;
		private Button agreeJoinedButton;
		private Button disagreeJoinedButton;
		private ImageView userAvatar;
	}
}
