/*
 * Adapts a sorted list of contact maps (keys contactId, displayName, phone, sortKey) into list
 * rows with a checkbox, name, number and a letter header. The constructor groups rows by the first
 * letter of sortKey into alphaIndexer and sections, and getView uses the same letter rule to
 * decide which rows show a header. getView records each row's checkbox in checkBoxList.
 * selectContactPosition then uses that checkbox to toggle a row, keeping isSelect and selectList
 * in step and broadcasting the selected count. loadImage and recycleImageCache share the
 * application-wide soft-reference image cache.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import com.briritra.app.logic.BriritraContactData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class AddContactInfoListAdapter extends BaseAdapter {
	/**
	 * Position to the CheckBox that getView last bound there; recycled rows mean one CheckBox can
	 * be stored under several positions.
	 */
	private HashMap checkBoxList =  new HashMap();
	private String mobileTmp;
	private Context context;
	private ArrayList peopleList;
	private LayoutInflater mInflater;
	private HashMap<String, SoftReference<Drawable>> imageCache;
	/**
	 * Position to Boolean selection state; a missing key counts as not selected.
	 */
	private HashMap isSelect;
	/**
	 * Position to a map holding "mobile" and "nickname" for each selected contact; its size is the
	 * count that gets broadcast.
	 */
	private HashMap selectList;
	private Bitmap tmpBitmap;
	private BriritraContactData qcd;
	private BriritraApplication appState;
	/**
	 * Group letter (uppercase or "#") to the index of the first row in that group.
	 */
	private HashMap<String, Integer> alphaIndexer;
	/**
	 * Same length as the list; holds a letter at each group's first index and null everywhere
	 * else.
	 */
	private String[] sections;

	public AddContactInfoListAdapter(Context context) {}
	
	public AddContactInfoListAdapter(Context context, ArrayList peopleList) {
		this.context = context;
		this.peopleList = peopleList;
		this.mInflater = LayoutInflater.from(context);
		isSelect = new HashMap();
		selectList = new HashMap();
		qcd = new BriritraContactData(context);
		this.appState = (BriritraApplication) context.getApplicationContext();
		imageCache = appState.getImageCache();
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[peopleList.size()];
		// Example: sort keys "adam", "alex", "bob" give alphaIndexer {A=0, B=2} and sections ["A",
		// null, "B"]. The " " used for i = 0 always differs from getAlpha's output, so row 0
		// always opens a group. If a letter appears again later, put overwrites it with the later
		// index.
		for (int i = 0; i < peopleList.size(); i++) {
			HashMap contactValue = (HashMap)peopleList.get(i);
			String currentStr = getAlpha((String)contactValue.get("sortKey"));
			String previousStr = (i - 1) >= 0 ? getAlpha((String)((HashMap)peopleList.get(i - 1)).get("sortKey"))
					: " ";
			if (!previousStr.equals(currentStr)) {
				String name = getAlpha((String)contactValue.get("sortKey"));
				alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}

	}

	public String[] getSections() {
		return sections;
	}

	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}	

	public HashMap getQuanContactList(){
		return this.selectList;
	}

	public int getCount() {
		return peopleList.size();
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
			convertView = mInflater.inflate(R.layout.contact_list_row, null);
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.userName = (TextView) convertView.findViewById(R.id.userName);
			holder.userNumber = (TextView) convertView.findViewById(R.id.userNumber);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap info = (HashMap) peopleList.get(position);
		String contactId = (String)info.get("contactId");
		String displayName = (String)info.get("displayName");
		String phone = (String)info.get("phone");
		
		
		// The checkbox is not held in ViewHolder, so it is looked up on every call. It is made
		// non-clickable, so its state changes only through setChecked from this adapter.
		CheckBox selectPeople = (CheckBox)convertView.findViewById(R.id.selectPeople);
		checkBoxList.put(position, selectPeople);
		selectPeople.setClickable(false);
		
		holder.userName.setText(displayName);
		holder.userName.setTextSize(15);
		holder.userNumber.setText(phone);
		
		// The state is reset from isSelect on every bind because a recycled view may still show
		// another row's tick.
		Boolean isCheck = (Boolean) isSelect.get(position);
		if (isCheck != null && isCheck)
			selectPeople.setChecked(true);
		else
			selectPeople.setChecked(false);
		// 与上一项首字母不同时显示字母分组标题
		String currentStr = getAlpha((String) ((HashMap) peopleList
				.get(position)).get("sortKey"));
		String previousStr = (position - 1) >= 0 ? getAlpha((String) ((HashMap) peopleList
				.get(position - 1)).get("sortKey")) : " ";
		// This is the same comparison as the constructor's, so a header appears exactly at the
		// indexes stored in sections.
		if (!previousStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		private TextView alpha;
		private ImageView userAvatar;
		private TextView userName;
		private TextView userNumber;
	}
	/**
	 * Cuts to at most length characters with no marker, e.g. ("abcdef", 3) gives "abc".
	 */
	public String subDate(String str, int length){
		String rs_str=str;
		if(str.length() > length){
			rs_str = str.substring(0, length);
		}
		return rs_str;
	}
	
	/**
	 * Adds "..." only when it cuts, e.g. ("abcdef", 3) gives "abc...", so the result can be length
	 * + 3 long.
	 */
	public String subString(String str, int length){
		String rs_str=str;
		if(str.length() > length){
			rs_str = str.substring(0, length)+"...";
		}
		return rs_str;
	}

	/**
	 * Returns the uppercased first non-blank character if it is an ASCII letter, else "#". For
	 * example " bob" gives "B", and "1abc", null and "" give "#".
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
	 * Returns a live cached drawable if there is one, otherwise reads the photo stream from qcd
	 * and caches the result. A null drawable is cached too, and the next call finds its reference
	 * empty and loads it again.
	 */
	public Drawable loadImage(String imagePath) {
		
		// The free memory figure is only logged and does not affect the result.
		Long free = Runtime.getRuntime().freeMemory();
		Log.i("softReference1", "free"+free);
		
		Drawable image = null;
		// 判断缓存中有没有该资源
		if (imageCache.containsKey(imagePath)) {
			// 取出该资源的软引用
			SoftReference<Drawable> softReference = imageCache.get(imagePath);
			// 如果该软引用没有被释放，返回图像
			if (softReference.get() != null) {
				Log.d("softReference1", "has value");				
				return softReference.get();
			} 
			// 如果该软引用被释放
			else {
				// 重新加载该图像
				try {					
					Log.v("softReference1", "set value1"+imagePath);
					
					InputStream photo = qcd.getPhotoInputStream(imagePath);
					image = Drawable.createFromStream(photo, imagePath);
					if (photo != null) photo.close();
					
					// 存入缓存
					imageCache.put(imagePath, new SoftReference<Drawable>(image));
				} catch (Exception e) {
					image = null;
				}
			}
		}
		// 缓存中没有则从联系人头像中加载
		else {
			Log.i("softReference1", "set value"+imagePath);			
			
			InputStream photo = qcd.getPhotoInputStream(imagePath);
			image = Drawable.createFromStream(photo, imagePath); 
			try {
				if (photo != null) photo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 存入缓存
			imageCache.put(imagePath, new SoftReference<Drawable>(image));
		}
		// 返回图像
		return image;
	}	
	
	/**
	 * Looks up each row by its contactId, so only images cached under a contact id are affected.
	 * Entries whose soft reference is already cleared stay in the cache.
	 */
	public void recycleImageCache() {
		for (int i = 0; i < peopleList.size(); i++) {
			String contactId = (String)((HashMap) peopleList.get(i)).get("contactId");

			SoftReference<Drawable> softReference = imageCache.get(contactId);
			if(softReference != null){
				Drawable image = softReference.get();			
				if (image != null) {
					// 如果该图像存在则将其回收
					appState.recycleDrawable(image);
					imageCache.remove(contactId);
				}				
			}
		}
	}	
	
	/**
	 * Uses the same action as the friend adapter; receivers tell the two apart by the "command"
	 * extra ("showContactCount" here).
	 */
	public void showCount(Integer count) {
		// 实例化Intent
		Intent intent = new Intent("briritra.add.member.reciver");
        intent.putExtra("command", "showContactCount");
        
		Bundle bundle = new Bundle();
		bundle.putInt("count", count);
		intent.putExtras(bundle);
		// 发送广播
		context.sendBroadcast(intent);
	}
	
	/**
	 * Toggles one row. Example: with rows 1 and 4 selected, calling this with 4 removes it and
	 * broadcasts 1. The count is sent after selectList changes, so it reflects the new size.
	 */
	public void selectContactPosition(Integer position) {
        // 判断是否选中，如果选中，则取消选中并删除
        if (isSelect.get(position) != null && (Boolean)isSelect.get(position)){
			Log.d("beni","in if");
			selectList.remove(position);
			this.showCount(selectList.size());
			isSelect.put(position, false);
			
			// This relies on getView having already stored a checkbox for this position.
			CheckBox checkBox = (CheckBox)checkBoxList.get(position);
			checkBox.setChecked(false);
		} else {  // 如果未选中，则选中并加入选中列表
		Log.d("beni","in else");
			HashMap data= new HashMap();
			HashMap info = (HashMap)peopleList.get(position);
			data.put("mobile", info.get("phone"));
			data.put("nickname", info.get("displayName"));
			selectList.put(position,data);
			this.showCount(selectList.size());
			isSelect.put(position, true);
			
			CheckBox checkBox = (CheckBox)checkBoxList.get(position);
			checkBox.setChecked(true);
		}
                Log.d("beni","selectList"+selectList.toString());
                Log.d("beni","isSelect"+isSelect.toString());
	}
}
