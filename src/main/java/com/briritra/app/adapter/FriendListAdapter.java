/*
 * Adapts a list of UserInfo objects to rows with avatar, nickname and an alphabet header. The
 * constructor scans the list once, recording for each first letter the position where it begins
 * (alphaIndexer) and that letter at the same index in sections. getView makes the same comparison
 * with the previous item to show or hide the header, so the list is expected sorted by sort key.
 * Avatars load through the application's getImageFromService, and showCount broadcasts a count
 * under a named action.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.pojo.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FriendListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private ArrayList peopleList;
	private BriritraApplication appState;
	private HashMap isSelect;//所有的选择情况
	private HashMap selectList;//选中的好友
	private HashMap<String, Integer> alphaIndexer; //首字母大写的索引键值对
	private String mobileTmp;
	private Bitmap tmpBitmap;
	private String[] sections;//保存首字母大写的键值
	/**
	 * Returns the live map, not a copy, so changes made by the caller affect the adapter.
	 */
	public HashMap getQuanFriendList() {//获取选中的好友
		Log.d("friend","get"+this.selectList.toString());
		return selectList;
	}
	
	/*获取首字母大写的索引键值对*/
	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}
	public String[] getSections() {
		return sections;
	}
	/**
	 * Sets no fields; only the two-argument constructor prepares the adapter.
	 */
	public FriendListAdapter(Context context) {	
		
	}
	
	public FriendListAdapter(Context context, ArrayList peopleList) {
		this.context = context;
		// The cast requires the application class to be BriritraApplication.
		this.appState = (BriritraApplication) context.getApplicationContext();
		this.peopleList = peopleList;
		mInflater = LayoutInflater.from(this.context);
		isSelect = new HashMap();
		selectList = new HashMap();
		alphaIndexer = new HashMap<String, Integer>();
		// Sized to the whole list; only positions where a new letter begins are filled and the
		// rest stay null. Example: sort keys adam, alex, bob give alphaIndexer {A=0, B=2} and
		// sections [A, null, B].
		this.sections = new String[this.peopleList.size()];
		for (int i = 0; i < this.peopleList.size(); i++) {
			 UserInfo ui =  (UserInfo)peopleList.get(i);
			 String currentStr = getAlpha(ui.getSortKey());
			 // Position 0 is compared with a space, which getAlpha never returns, so the first
			 // item always starts a section.
			 String previousStr = (i - 1) >= 0 ? getAlpha(((UserInfo)peopleList.get(i - 1)).getSortKey()) : " ";
			 if (!previousStr.equals(currentStr)) {
			String name = getAlpha(ui.getSortKey());
			// If a letter reappears later in an unsorted list, put overwrites the earlier
			// position.
			alphaIndexer.put(name, i);
			sections[i] = name;
			}
		}
	}
	
	
	@Override
	public int getCount() {
		return peopleList.size();
	}
	@Override
	public Object getItem(int id) {
		return peopleList.get(id);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder  = new ViewHolder();  
		// A recycled row brings its own holder from the tag, replacing the new ViewHolder made
		// above.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_list_row, null);    
			holder.userName = (TextView) convertView.findViewById(R.id.userName);    
			holder.userAvatar = (ImageView) convertView.findViewById(R.id.userAvatar); 
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);		
			convertView.setTag(holder); 
		}else{
			holder = (ViewHolder) convertView.getTag();
		}  
		UserInfo info = (UserInfo)peopleList.get(position);
		// Every reused row resets its avatar to either a loaded image or default_avatar, so the
		// previous user's picture is overwritten.
		if(info.getImagePath()!=null&&!info.getImagePath().equals("")){
			appState.getImageFromService(info.getImagePath(), holder.userAvatar, new AsyncImageLoader());
		}else{
			holder.userAvatar.setImageResource(R.drawable.default_avatar);
		}
		   
		holder.userName.setText(info.getNickname());
		holder.userName.setTextSize(15);

        info.getId();
        
        // Uses the same rule as the constructor, so the header is visible only on the first row of
        // each letter group.
        String currentStr = getAlpha(((UserInfo)peopleList.get(position)).getSortKey());
		String previousStr = (position - 1) >= 0 ? getAlpha(((UserInfo)peopleList.get(position - 1)).getSortKey()) : " ";
		if (!previousStr.equals(currentStr)) {
		holder.alpha.setVisibility(View.VISIBLE);
		holder.alpha.setText(currentStr);
		} else {
		holder.alpha.setVisibility(View.GONE);
		}
		return convertView;    
	}

	/**
	 * Cuts to at most length characters; subString below appends "..." after cutting, so its
	 * result can reach length + 3.
	 */
	public String subDate(String str, int length) {
		String rs_str = str;
		if(str.length() > length){
			rs_str = str.substring(0, length);
		}
		return rs_str;
	}

	public String subString(String str, int length) {
		String rs_str = str;
		if(str.length() > length){
			rs_str = str.substring(0, length) + "...";
		}
		return rs_str;
	}

	/**
	 * The count is unboxed into the bundle and sent with command showFriendCount to receivers of
	 * this action.
	 */
	public  void showCount(Integer count){
		  
		Intent intent =new Intent("briritra.add.member.reciver");
		intent.putExtra("command","showFriendCount");	
		Bundle bundle = new Bundle();
		bundle.putInt("count", count);
		intent.putExtras(bundle);
		this.context.sendBroadcast(intent);
	  }
	
/**
 * Returns the first non-blank character, upper-cased, when it is an ASCII letter; otherwise, or
 * for null or blank input, returns "#". Example: " bob" gives "B" and "9lives" gives "#".
 */
private String getAlpha(String str) {
		String sortStr = "#";
		if (str == null) {
			return sortStr;
		}
		if (str.trim().length() == 0) {
			return sortStr;
		}
		char c = str.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			sortStr = (c + "").toUpperCase();
		}
		return sortStr;
	}
	private class ViewHolder {
		private TextView userName;
		private ImageView userAvatar;
		private TextView alpha;
	}

}
