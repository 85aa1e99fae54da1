/*
 * Builds the rows of a list whose first entry is a Message and whose other entries are
 * QuanboComment objects. getView fills each row's text, time and avatar. For a row with an
 * attached image, it looks for a local file named after the small image under ROOTPATH/quanbo/; if
 * none exists, it downloads the image with AsyncImageLoader, saves it through the application
 * object and shows it via loadImage. loadImage reads and writes the soft-reference image cache
 * owned by the application, so drawables decoded here are shared with any other code holding that
 * map. Tapping an avatar opens GroupMemberActivity for that user, and tapping a comment image
 * opens its large version in an external viewer.
 */
package com.briritra.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.app.BriritraApplication;
import com.briritra.app.R;
import com.briritra.app.activity.GroupMemberActivity;
import com.briritra.app.logic.AsyncImageLoader;
import com.briritra.app.logic.FileUtil;
import com.briritra.app.logic.BriritraTimeUtil;
import com.briritra.app.pojo.Message;
import com.briritra.app.pojo.QuanboComment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CommentListAdapter extends BaseAdapter {
	/**
	 * Keyed by image file name; soft references let the garbage collector clear drawables under
	 * memory pressure, after which loadImage decodes them again from disk.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * getView casts index 0 to Message and every other index to QuanboComment, so the list must
	 * keep that shape or a ClassCastException follows.
	 */
	private ArrayList quanboList;
	private BriritraApplication appState;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Holds the bitmap just delivered by a download callback while it is written to disk and then
	 * recycled.
	 */
	private Bitmap tmpBitmap;
	private View listViewFooter;
	
	/**
	 * Sets no fields; only the three-argument constructor prepares the adapter for getCount and
	 * getView.
	 */
	public CommentListAdapter(Context context) {	
		
	}
	
	public CommentListAdapter(Context context, ArrayList quanboList,BriritraApplication appState) {
		this.context = context;
		this.quanboList = quanboList;
		this.appState = appState;
		mInflater = LayoutInflater.from(this.context);
		asyncImageLoader = new AsyncImageLoader();
		// Taken from the application rather than created here, so cached drawables outlive this
		// adapter.
		imageCache = appState.getImageCache();
		
	}
	@Override
	public int getCount() {
		return quanboList.size();
	}
	@Override
	public Object getItem(int id) {
		return quanboList.get(id);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileUtil fileUtil = new FileUtil();
		ViewHolder holder = new ViewHolder();
        // convertView is not reused: every call inflates a new row, so its image views start
        // without tags.
        View view = mInflater.inflate(R.layout.comment_row, null);
        holder.userAvatar = (ImageView) view.findViewById(R.id.memberAvatar);
        holder.memberNameView = (TextView)view.findViewById(R.id.memberName);
        holder.commentsView = (TextView)view.findViewById(R.id.comentCount);
        holder.contentView = (TextView)view.findViewById(R.id.content);
        holder.addtimeView = (TextView) view.findViewById(R.id.time);
        holder.showAvatar = (LinearLayout) view.findViewById(R.id.showAvatar);
        holder.bottomInfo = (LinearLayout) view.findViewById(R.id.bottomInfo);
        holder.showOwnerInfo = (LinearLayout)view.findViewById(R.id.showOwnerInfo);
        holder.bottomCommentsCount = (TextView) view.findViewById(R.id.buttonComentCount);
        holder.bottomTimeView = (TextView)view.findViewById(R.id.bottomTime);
        holder.messageImageView = (ImageView) view.findViewById(R.id.messageImageView);
        holder.showImage = (LinearLayout) view.findViewById(R.id.showImage);
        // Taken from the row's item so it can be stored on the avatar; the click listener reads
        // the id back from that tag instead of capturing the item.
        final String userId ;
        if(position==0){
        	Message messageInfo = (Message)quanboList.get(position);
        	 userId = messageInfo.getUserId();
        }else{
        	QuanboComment qc = (QuanboComment)quanboList.get(position);
        	 userId = qc.getUserId();
        }
        // Keyed under R.id.ItemImage so the id can sit beside the plain tag that later holds the
        // avatar file name.
        holder.userAvatar.setTag(R.id.ItemImage,userId);
        holder.userAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userId = (String) v.getTag(R.id.ItemImage);
				System.out.println("userId=========" + userId);
				Intent intent = new Intent(context, GroupMemberActivity.class);
				// NEW_TASK lets startActivity work even when the context passed in is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				Bundle bundle = new Bundle();
				// The stored id must be a decimal integer string; parseInt throws
				// NumberFormatException otherwise, including for null.
				bundle.putInt("friendId",Integer.parseInt(userId));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
        view.setTag(holder);
        // Row 0 is the original message: owner name and avatar are hidden, the text is larger with
        // a minimum height, and the bottom bar shows its comment count and time instead.
        if(position==0){
        	Message messageInfo = (Message)quanboList.get(position);
			holder.showOwnerInfo.setVisibility(View.GONE);
			holder.showAvatar.setVisibility(View.GONE);
			holder.contentView.setText(fileUtil.strToImage(messageInfo.getContent(),context));
			holder.contentView.setMinHeight(80);
			holder.contentView.setTextSize(18);
			holder.bottomInfo.setVisibility(View.VISIBLE);
			holder.bottomCommentsCount.setText(messageInfo.getComments().toString());
			holder.bottomTimeView.setText(BriritraTimeUtil.getTimeFormat(messageInfo.getAddtime()));
			if (messageInfo.getImageSmall() != null) {
				holder.showImage.setVisibility(View.VISIBLE);
				// Pixels, not dp, indent the message image from the left.
				holder.showImage.setPadding(60, 0, 0, 0);
				holder.showImage.setGravity(Gravity.LEFT);
				ImageView imageView = holder.messageImageView;
				final String fileName = messageInfo.getImageSmall();
				if (view.findViewWithTag(fileName) != null) {
					 Log.d("image", "in cache");
						holder.messageImageView = (ImageView)view.findViewWithTag(fileName);
				}
				else{
					  Log.d("image", BriritraApplication.getROOTPATH()+"quanbo/"+fileName+".jpg");
					// Disk is tried first; only when <imageSmall>.jpg is absent is the image
					// fetched over the network.
					if(appState.fileIsExists(BriritraApplication.getROOTPATH()+"quanbo/"+fileName+".jpg"))
					{
						
						imageView.setImageDrawable(loadImage(fileName));
						imageView.setTag(fileName);
					}
					else{
						   Log.d("image", "in http");
							// The message row downloads the URL built from getImageBig but saves
							// the result under the small image name, so later disk lookups find it
							// by fileName.
							asyncImageLoader.loadDrawable(BriritraApplication.getIMAGESERVICEURL()+messageInfo.getImageBig(),
										 new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if(imageDrawable!=null){
										// The cast assumes the loader delivers a BitmapDrawable.
										// After the bitmap is saved and recycled, the view gets a
										// drawable from loadImage rather than the recycled one.
										tmpBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
										appState.saveMyBitmap(fileName, tmpBitmap,BriritraApplication.getROOTPATH()+"quanbo/");
										if(!tmpBitmap.isRecycled()){
											tmpBitmap.recycle();
										}
										imageView.setImageDrawable(loadImage(fileName));
										imageView.setTag(fileName);
									}
								}
						});	
					}
				}
			} else {				
				holder.showImage.setVisibility(View.GONE);
				
			}

        }else{
			// Comment rows show nickname, time and avatar, and hide the bottom bar.
			QuanboComment qc = (QuanboComment) quanboList.get(position);
			holder.contentView.setText(fileUtil.strToImage(qc.getContent(),context));
			holder.memberNameView.setText(qc.getNickName());
			holder.addtimeView.setText(BriritraTimeUtil.getTimeFormat(qc.getAddtime()));
			holder.bottomInfo.setVisibility(View.GONE);
			String avatar = qc.getAvatar();
			Log.d("avatar test","avatar");
			// A null or empty avatar name falls back to default_avatar.
			if(avatar!=null&&!avatar.equals("")){
				   
				if (view.findViewWithTag(avatar) != null) {
					 Log.d("avatar test", "coment in cache");
						holder.userAvatar = (ImageView)view.findViewWithTag(avatar);
				}
				else{
					 Log.d("avatar test", "coment no cache");
						// The returned view replaces holder.userAvatar and then carries the avatar
						// name as its plain tag; the user id stays under R.id.ItemImage, so the
						// click listener still finds it.
						holder.userAvatar = appState.getImageFromService(avatar, holder.userAvatar, asyncImageLoader);
						holder.userAvatar.setTag(avatar);
		
				}
				
			}else{
				 Log.d("avatar test", "no avatar");
				holder.userAvatar.setImageDrawable(context.getResources().getDrawable(R.drawable.default_avatar));
			}
			
			
			if (qc.getImageSmall() != null) {
				holder.showImage.setVisibility(View.VISIBLE);
				ImageView imageView = holder.messageImageView;
				final String fileName = qc.getImageSmall();
				final String imageBig = qc.getImageBig();
				// Only comment rows get a tap handler on the image; it passes the large image name
				// to getBigImage.
				holder.messageImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getBigImage(imageBig);
					}
				});
				if (view.findViewWithTag(fileName) != null) {
					 Log.d("image", "in cache");
						holder.messageImageView = (ImageView)view.findViewWithTag(fileName);
				}
				else{
					  Log.d("image", BriritraApplication.getROOTPATH()+"quanbo/"+fileName+".jpg");
					if(appState.fileIsExists(BriritraApplication.getROOTPATH()+"quanbo/"+fileName+".jpg"))
					{
						
						imageView.setImageDrawable(loadImage(fileName));
						imageView.setTag(fileName);
					}
					else{
						   Log.d("image", "in http");
						   Log.d("debug", BriritraApplication.getIMAGESERVICEURL()+qc.getImageSmall());
							// Unlike the message row, comment rows download imageSmall itself.
							asyncImageLoader.loadDrawable(BriritraApplication.getIMAGESERVICEURL()+qc.getImageSmall(),
										 new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if(imageDrawable!=null){
										tmpBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
										appState.saveMyBitmap(fileName, tmpBitmap,BriritraApplication.getROOTPATH()+"quanbo/");
										if(!tmpBitmap.isRecycled()){
											tmpBitmap.recycle();
										}
										imageView.setImageDrawable(loadImage(fileName));
										imageView.setTag(fileName);
									}
									
								}
						});	
					}
				}
			} else {				
				holder.showImage.setVisibility(View.GONE);
				
			}

			}
        return view;   
	}
	
	
	/**
	 * Parses yyyy-MM-dd HH:mm:ss and turns the age in integer seconds into a relative label: up to
	 * 10 seconds gives the "just now" text, 11 to 60 seconds a seconds count, then whole minutes
	 * below 60, whole hours below 24, otherwise whole days. Example: 10999 ms gives 10 seconds, so
	 * "just now"; 5400000 ms gives 5400 seconds and 90 minutes, so "1" with the hours suffix. A
	 * future time gives a negative difference and also yields "just now". A ParseException returns
	 * null.
	 */
	public String getTimeDifference(String addTime) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		try {
			Date timeDate = sf.parse(addTime);
			Long time = timeDate.getTime();
			Long now = System.currentTimeMillis();
			Long timeD = now - time;
			String rs = null;
			if (timeD / 1000 <= 10) {
				rs = "刚刚";
			} else if ((timeD / 1000) > 10 && (timeD / 1000) <= 60) {
				rs = timeD / 1000 + "秒前";
			} else {
				if (timeD / (1000 * 60) < 60) {
					rs = timeD / (1000 * 60) + "分钟前";
				} else {
					if (timeD / (1000 * 60 * 60) < 24) {
						rs = timeD / (1000 * 60 * 60) + "小时前";
					} else {
						rs = timeD / (1000 * 60 * 60 * 24) + "天前";
					}
				}
			}
			return rs;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;

	}
	
	/**
	 * Performs the same lookup as the message branch of getView (tagged view, then disk, then
	 * download of the large image), working on a given row view and holder.
	 */
	private void getMessageImage(Message messageInfo,View convertView,ViewHolder holder) {
	
		ImageView imageView = holder.messageImageView;
		final String fileName = messageInfo.getImageSmall();
		if (convertView.findViewWithTag(fileName) != null) {
			 Log.d("image", "in cache");
			holder.messageImageView = (ImageView)convertView.findViewWithTag(fileName);
		}
		else{
			  Log.d("image", BriritraApplication.getROOTPATH()+"quanbo/"+fileName+".jpg");
			if(appState.fileIsExists(BriritraApplication.getROOTPATH()+"quanbo/"+fileName+".jpg"))
			{
				
				imageView.setImageDrawable(loadImage(fileName));
				imageView.setTag(fileName);
			}
			else{
				   Log.d("image", "in http");
					asyncImageLoader.loadDrawable(BriritraApplication.getIMAGESERVICEURL()+messageInfo.getImageBig(),
								 new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if(imageDrawable!=null){
								tmpBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
								appState.saveMyBitmap(fileName, tmpBitmap,BriritraApplication.getROOTPATH()+"quanbo/");
								if(!tmpBitmap.isRecycled()){
									tmpBitmap.recycle();
								}
								imageView.setImageDrawable(loadImage(fileName));
								imageView.setTag(fileName);
							}
							
						}
				});	
			}
		}

	}
	/**
	 * Returns the cached drawable when its soft reference still holds one. Otherwise it decodes
	 * <key>.jpg from getQUANBO_IMAGE_PATH() and stores a new soft reference, replacing a cleared
	 * entry. A null decode result is stored too; because get() then returns null, the next call
	 * decodes again.
	 */
	public Drawable loadImage(final String key) {
		Drawable drawable;
		if (imageCache.containsKey(key)) {

			SoftReference<Drawable> softReference = imageCache.get(key);

			if (softReference.get() != null) {

				Log.d("softReference", "has value" + key);
				drawable = softReference.get();

			} else {

				Log.d("softReference", "set value" + key);
				drawable = Drawable.createFromPath(BriritraApplication.getQUANBO_IMAGE_PATH() + key + ".jpg");
				imageCache.put(key, new SoftReference<Drawable>(drawable));
			}

		} else {

			Log.d("softReference", "set value" + key);
			drawable = Drawable.createFromPath(BriritraApplication.getQUANBO_IMAGE_PATH()+ key + ".jpg");
			imageCache.put(key, new SoftReference<Drawable>(drawable));
		}
		return drawable;
	}
	/**
	 * 查看大图
	 * @param imageBig
	 */
	private void getBigImage(final String imageBig){
		
		// A local copy opens at once. Otherwise the image is downloaded, saved under imageBig and
		// opened at the path returned by saveMyBitmap; a null download ends without showing
		// anything.
		if(appState.fileIsExists(BriritraApplication.getROOTPATH()+"quanbo/"+imageBig+".jpg")){
			showBigImage(BriritraApplication.getROOTPATH()+"quanbo/"+imageBig+".jpg");
		}else{
			asyncImageLoader.loadDrawable(BriritraApplication.getIMAGESERVICEURL()+imageBig,
					 new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
					String imageUrl) {
					if(imageDrawable==null){
						return;
					}
					tmpBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
					String filepath=	appState.saveMyBitmap(imageBig, tmpBitmap,BriritraApplication.getROOTPATH()+"quanbo/");
					if(!tmpBitmap.isRecycled()){
						tmpBitmap.recycle();
					}
					showBigImage(filepath);
					}
			});	
		}
	}
	private void showBigImage(String filePath){
		Intent intent = new Intent(); 
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		File file = new File(filePath);      
		intent.setDataAndType(Uri.fromFile(file), "image/*"); 
		context.startActivity(intent); 

	}
	/**
	 * Groups the child views looked up in getView so both row branches can show, hide and fill
	 * them.
	 */
	private class ViewHolder {
		private ImageView userAvatar;
		private TextView memberNameView;
	    private TextView commentsView;
	    private TextView contentView;
	    private TextView addtimeView;
	    private LinearLayout showAvatar;
	    private LinearLayout showOwnerInfo;
	    private LinearLayout bottomInfo;
	    private TextView bottomCommentsCount;
	    private TextView bottomTimeView;
	    private ImageView messageImageView;
	    private LinearLayout showImage;
	}

}
