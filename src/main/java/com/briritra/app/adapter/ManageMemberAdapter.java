/*
 * Lists a group's members for management, one manage_member_row per GroupMember, with every name
 * in contact_green. Rows are recycled through a ViewHolder kept in the row tag. Each bind rewires
 * the delete control to call deleteMemberFromGroup on the hosting context with the member and its
 * position, so that context must be a MyQuanActivity. Avatars load through the application object
 * and this adapter's AsyncImageLoader, or fall back to the default image.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.MyQuanActivity;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.pojo.GroupMember;

import java.util.ArrayList;

public class ManageMemberAdapter extends BaseAdapter {
	private Context context;
	private ArrayList memberList;
	private LayoutInflater mInflater;
	private AsyncImageLoader asyncImageLoader;
	private BriritraApplication appState;
	
	/**
	 * Leaves every field null; only the two-argument constructor makes the adapter usable.
	 */
	public ManageMemberAdapter(Context context){
		
	}
	public ManageMemberAdapter(Context context,ArrayList memberList){
		this.context = context;
		this.memberList = memberList;
		mInflater = LayoutInflater.from(context);
		appState = (BriritraApplication) context.getApplicationContext();
		asyncImageLoader = new AsyncImageLoader();
	}
	
	public int getCount() {
		return memberList.size();
	}

	public Object getItem(int id) {
		return memberList.get(id);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.manage_member_row, null);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.inviteTime = (TextView) convertView.findViewById(R.id.inviteTime);
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.userAvatar);
			holder.deleteMember= (LinearLayout) convertView.findViewById(R.id.deleteMember);
						
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		final GroupMember gm = (GroupMember) memberList.get(position);
		
		holder.userName.setText(gm.getNickName());  
		holder.inviteTime.setText(gm.getTime());
		
		holder.userName.setTextColor(context.getResources().getColor(R.drawable.contact_green));
		
		// This is set on every bind so that a recycled row deletes the member it now shows. The
		// position passed is the one from bind time, so it matches the list as it was then.
		holder.deleteMember.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				((MyQuanActivity)context).deleteMemberFromGroup(gm,position);
			}
		});
		String memberAvatar = gm.getAvatar();
		if(memberAvatar != null && !memberAvatar.equals("")){
			Log.d("avatar",memberAvatar);
			// A tag match on the URL means this row already shows that avatar, so no fetch is
			// made.
			if(convertView.findViewWithTag(memberAvatar) != null){
				Log.d("avatar","in cache");
				Log.d("avatar","in comment 1");
				holder.userAvatar = (ImageView) convertView.findViewWithTag(memberAvatar);
			}
			else{
				Log.d("avatar","in comment 2");
				// The returned ImageView replaces the holder's reference and is tagged with the
				// URL for the check above.
				holder.userAvatar = appState.getImageFromService(memberAvatar, holder.userAvatar, this.asyncImageLoader);
				holder.userAvatar.setTag(memberAvatar);
			}	
		}else{
			holder.userAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
			// Clearing the tag keeps a recycled row from matching the previous member's URL.
			holder.userAvatar.setTag(null);
		}
		
		return convertView;
	}
	private class ViewHolder
	{	
		private TextView userName;
		private TextView inviteTime;
		private ImageView userAvatar;
		private LinearLayout deleteMember;
	}
}
