/*
 * Adapter that turns each map's "path" entry into an ImageView. The value is parsed as an integer
 * drawable resource id, and getView builds a new view on every call.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> imageList;

	public ImageAdapter(Context context, List<Map<String, String>> imageList) {
		this.context = context;
		this.imageList = imageList;
	}

	public int getCount() {
		return imageList.size();
	}

	public Object getItem(int position) {
		return imageList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		// Integer.valueOf throws NumberFormatException when "path" is not numeric.
		imageView.setImageResource(Integer.valueOf(imageList.get(position).get("path")));
		return imageView;
	}
}
