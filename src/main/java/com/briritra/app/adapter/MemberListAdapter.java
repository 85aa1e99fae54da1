/*
 * Builds member_list_row rows for group members, inflating a new row on every call, and sets each
 * row's state from the ask flag and the invite time. Pending invites that are under a day old, or
 * that have no mobile number, show a gray waiting label. Older pending invites show a reinvite
 * control that calls getInviteMessage on the host, which must be a MyQuanActivity. isWithinOneDay
 * does the age test, and sendSms opens an SMS composer for a member with the reinvite text filled
 * in.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MemberListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList memberList;
	private LayoutInflater mInflater;
	private AsyncImageLoader asyncImageLoader;
	private BriritraApplication appState;
	
	/**
	 * Leaves every field null; only the two-argument constructor makes the adapter usable.
	 */
	public MemberListAdapter(Context context){
		
	}
	public MemberListAdapter(Context context,ArrayList memberList){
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// convertView is ignored and a new row is inflated each time, so no state carries over
		// between rows and the holder is never stored as a tag.
		View result = mInflater.inflate(R.layout.member_list_row, null);
			holder.userName = (TextView) result.findViewById(R.id.userName);
			holder.inviteTime = (TextView) result.findViewById(R.id.inviteTime);
			holder.userAvatar = (ImageView) result.findViewById(R.id.userAvatar);
			holder.isInGroupView= (LinearLayout) result.findViewById(R.id.isInGroup);
			holder.notInGroupView= (LinearLayout) result.findViewById(R.id.notInGroup);
			holder.reInvite = (LinearLayout) result.findViewById(R.id.reInvite);
			holder.memberStatus = (TextView) result.findViewById(R.id.memberStatus);
		final GroupMember gm = (GroupMember) memberList.get(position);
		
		holder.userName.setText(gm.getNickName());  
		holder.inviteTime.setText(gm.getTime());
		// An ask ending in Y marks a pending invite; anything else shows as joined (已加入) in
		// contact_green.
		if(gm.getAsk().endsWith("Y")){
			// For example, an invite 5 hours old gives true and the gray 等待确认 label. An invite 30
			// hours old with a mobile number gives false and shows the reinvite control. A time
			// that fails to parse also gives false.
			if(this.isWithinOneDay(gm.getTime()) || gm.getMobile() == null){
				holder.isInGroupView.setVisibility(View.VISIBLE);
				holder.memberStatus.setText("等待确认");
				holder.userName.setTextColor(Color.GRAY);
				holder.notInGroupView.setVisibility(View.GONE);
				Log.d("invite",gm.getNickName() + "in else rs=" + this.isWithinOneDay(gm.getTime()));
			}else{
				Log.d("invite",gm.getNickName() + "rs=" + this.isWithinOneDay(gm.getTime()));
				holder.isInGroupView.setVisibility(View.GONE);
				holder.notInGroupView.setVisibility(View.VISIBLE);
				// The listener captures gm, so reinvite acts on the member this row was built for.
				holder.reInvite.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view) {
						((MyQuanActivity)context).getInviteMessage(gm);
					}
				});
			}
		}else{
			holder.isInGroupView.setVisibility(View.VISIBLE);
			holder.notInGroupView.setVisibility(View.GONE);
			holder.memberStatus.setText("已加入");
			holder.userName.setTextColor(context.getResources().getColor(R.drawable.contact_green));
		}
		
		String memberAvatar = gm.getAvatar();
		Log.d("avatar1",gm.getNickName() + memberAvatar + memberList.get(position).toString());
		Log.d("avatar1",gm.getNickName() +  "---------" + memberAvatar);
		if(memberAvatar != null && !memberAvatar.equals("")){
			// The row is always new, so there is no tag lookup; the image is fetched on every
			// bind.
			holder.userAvatar =  appState.getImageFromService(memberAvatar, holder.userAvatar, this.asyncImageLoader);
			holder.userAvatar.setTag(memberAvatar);
		}else{
			Log.d("avatar1",gm.getNickName() + "default" + "here");
			holder.userAvatar.setImageResource(R.drawable.default_avatar);
		}
		
		return result;
	}
	private class ViewHolder
	{	
		private TextView userName;
		private TextView inviteTime;
		private ImageView userAvatar;
		private LinearLayout isInGroupView;
		private LinearLayout notInGroupView;
		private LinearLayout reInvite;
		private TextView memberStatus;
	}
	/**
	 * Parses time as yyyy-MM-dd HH:mm:ss and checks whether its age in whole hours is under 24.
	 * Integer division drops the remainder: 23 h 59 min gives 23, so true, and exactly 24 h gives
	 * 24, so false. A time in the future gives a negative age and true. On a parse failure it
	 * prints the stack trace and returns false.
	 */
	public Boolean isWithinOneDay(String time){
		// The parser uses the device's default time zone, so the stored time is read as local
		// time.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Boolean rs = false;
		try {
			Date timeDate = sf.parse(time);
			Long dtime = timeDate.getTime();
			Long now = System.currentTimeMillis();
			Long timeD = now - dtime;
			rs = (timeD/1000/60/60 <24)?true:false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return rs;
	}
/**
 * Fills the {groupName} and {myName} placeholders of reinvite_sms_body from the member. It then
 * starts an ACTION_VIEW intent of type vnd.android-dir/mms-sms with sms_body and address extras,
 * which opens a composer with the text and recipient filled in instead of sending directly.
 */
public void sendSms(GroupMember gm){
		
		String messageTmp = context.getResources().getString(R.string.reinvite_sms_body);
		
		// String.replace swaps every occurrence, so a placeholder used twice is filled in both
		// places.
		String message = messageTmp.replace("{groupName}", gm.getGroupName());
		message = message.replace("{myName}", gm.getOwnerName());
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", message); 
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", gm.getMobile());
		context.startActivity(sendIntent);
	}
}
