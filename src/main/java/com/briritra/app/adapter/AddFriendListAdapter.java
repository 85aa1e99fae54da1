/*
 * Adapts a sorted list of UserInfo friends into rows with an avatar, nickname, checkbox and a
 * letter header taken from each sortKey. It builds alphaIndexer and sections the same way as the
 * contact adapter. Avatars with a non-empty image path are fetched through the application with a
 * new AsyncImageLoader per bind. selectContactPosition toggles a row using the checkbox stored by
 * getView, records the user id in selectList and broadcasts the count with command
 * "showFriendCount".
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.pojo.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AddFriendListAdapter extends BaseAdapter {
	/**
	 * Position to the CheckBox last bound there by getView; one recycled CheckBox may sit under
	 * several positions.
	 */
	private HashMap checkBoxList =  new HashMap();
	private Context context;
	private ArrayList<UserInfo> peopleList;
	private LayoutInflater mInflater;
	private String mobileTmp;
	private HashMap isSelect;
	/**
	 * Position to the selected friend's id; its size is the broadcast count.
	 */
	private HashMap selectList;
	private Bitmap tmpBitmap;
	private BriritraApplication appState;
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;
	
	public AddFriendListAdapter(Context context) {}
	
	public AddFriendListAdapter(Context context, ArrayList friendList) {
		this.context = context;
		this.appState = (BriritraApplication) context.getApplicationContext();
		this.peopleList = friendList;
		this.mInflater = LayoutInflater.from(context);
		isSelect = new HashMap();
		selectList = new HashMap();
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[peopleList.size()];

		// Example: sort keys "amy", "bo", "cat" give alphaIndexer {A=0, B=1, C=2}. sections holds
		// a letter only at each group's first index.
		for (int i = 0; i < peopleList.size(); i++) {
			UserInfo ui = peopleList.get(i);
			String currentStr = getAlpha(ui.getSortKey());
			String previousStr = (i - 1) >= 0 ? getAlpha(peopleList.get(i - 1).getSortKey())
					: " ";
			if (!previousStr.equals(currentStr)) {
				String name = getAlpha(ui.getSortKey());
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}
	}
	
	/**
	 * Returns the adapter's own map, so later toggles show up in it.
	 */
	public HashMap getQuanFriendList(){
		Log.d("friend", "get"+selectList.toString());
		return this.selectList;
	}

	public int getCount() {
		return peopleList.size();
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}	
	
	public String[] getSections() {
		return sections;
	}
	public Object getItem(int position) {
		return peopleList.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.people_list_row, null);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.userAvatar);
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		

		//set value
		UserInfo info = peopleList.get(position);
		
		// A null or empty path falls back to the default avatar, which also clears any avatar left
		// on a recycled row.
		if( info.getImagePath()!=null && !info.getImagePath().equals("") ){
			appState.getImageFromService(info.getImagePath(), holder.userAvatar, new AsyncImageLoader());
		}else{
			holder.userAvatar.setImageResource(R.drawable.default_avatar);
		}
		
		
		CheckBox selectPeople = (CheckBox)convertView.findViewById(R.id.selectPeople);
		checkBoxList.put(position, selectPeople);
		selectPeople.setClickable(false);
		
		holder.userName.setText(info.getNickname());
		holder.userName.setTextSize(15);

		// getId() must not be null here, or toString throws.
		String tag = info.getId().toString();
 
		// The checkbox is restored from isSelect because recycled rows keep their last tick.
		Boolean isCheck = (Boolean)isSelect.get(position);
		if (isCheck != null && isCheck){
			Log.d("friend","1"+isSelect.toString());
			selectPeople.setChecked(true);
		}
		else {
			Log.d("friend","2"+isSelect.toString());	
			selectPeople.setChecked(false);
		}

		// 与上一项首字母不同时显示字母分组标题
		String currentStr = getAlpha(peopleList.get(position).getSortKey());
		String previousStr = (position - 1) >= 0 ? getAlpha(peopleList.get(
				position - 1).getSortKey()) : " ";
		// The header shows only where the letter differs from the previous row's, matching the
		// constructor's grouping.
		if (!previousStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		private ImageView userAvatar;
		private TextView userName;
		private TextView alpha;
	}
	/**
	 * Truncates to length characters, e.g. ("abcdef", 3) gives "abc".
	 */
	public String subDate(String str, int length){
		String rs_str=str;
		if(str.length() > length){
			rs_str = str.substring(0, length);
		}
		return rs_str;
	}
	
	/**
	 * ("abcdef", 3) gives "abc..."; strings no longer than length are returned unchanged.
	 */
	public String subString(String str, int length){
		String rs_str=str;
		if(str.length() > length){
			rs_str = str.substring(0, length)+"...";
		}
		return rs_str;
	}
	
	/**
	 * Same action as the contact adapter; the "showFriendCount" command tells receivers which
	 * count this is.
	 */
	public void showCount(Integer count) {
		// 实例化Intent
		Intent intent = new Intent("briritra.add.member.reciver");
        intent.putExtra("command", "showFriendCount");
        
		Bundle bundle = new Bundle();
		bundle.putInt("count", count);
		intent.putExtras(bundle);
		// 发送广播
		context.sendBroadcast(intent);
	}

	/**
	 * Uppercase first non-blank ASCII letter, else "#"; null and blank strings give "#".
	 */
	private String getAlpha(String str) {
		String rs_str = "#";
		if (str == null) {
			return rs_str;
		}
		if (str.trim().length() == 0) {
			return rs_str;
		}
		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			rs_str = (c + "").toUpperCase();
		} else {
			rs_str = "#";
		}
		return rs_str;
	}

	/**
	 * Flips selection for one row. Removing before showCount means deselecting one of three
	 * selected rows broadcasts 2.
	 */
	public void selectContactPosition(Integer position) {
        // 判断是否选中
        if (isSelect.get(position) != null && (Boolean)isSelect.get(position)){
                Log.d("beni","selectList"+selectList.toString());
                selectList.remove(position); // 取消选中并删除。
				this.showCount(selectList.size());
                isSelect.put(position, false);
                // Needs getView to have bound this position first, since checkBoxList is filled
                // only there.
                CheckBox checkBox = (CheckBox)checkBoxList.get(position);
                checkBox.setChecked(false);
        } else {  // 如果未选中，则选中并加入选中列表
                UserInfo info = peopleList.get(position);
                selectList.put(position,info.getId());
				this.showCount(selectList.size());
                isSelect.put(position, true);
                CheckBox checkBox = (CheckBox)checkBoxList.get(position);
                checkBox.setChecked(true);
        }
                Log.d("beni","selectList"+selectList.toString());
                Log.d("beni","isSelect"+isSelect.toString());
	}
}
