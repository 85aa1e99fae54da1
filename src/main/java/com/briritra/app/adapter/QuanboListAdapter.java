/*
 * Binds each Message in the list to a row that shows an avatar, text, a time, a comment count, an
 * optional picture and its comments. Pictures are read from the shared image cache or from disk,
 * or else downloaded, saved to disk and then read back through loadImage, so the decoded drawable
 * lives in the cache. The cache map comes from the application object, so entries outlive this
 * adapter until one of the recycle methods removes them. Tapping a picture opens the stored file
 * in an external viewer, downloading it first when it is not on disk.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class QuanboListAdapter extends BaseAdapter {
	private Context context;

	private LayoutInflater mInflater;
	/**
	 * Holds Message objects: getView casts every item to Message.
	 */
	private ArrayList quanboList;
	private BriritraApplication appState;// 状态保存类
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Last bitmap downloaded by getBigImage; clearMemory recycles it if it has not been recycled
	 * already.
	 */
	private Bitmap tmpBitmap;
	/**
	 * Same map the application returns from getImageCache(), keyed by small-image name or avatar
	 * string; other screens see the same entries.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;
	private ArrayList usedKey = new ArrayList();
	/**
	 * Caches the row's child views on the row itself through setTag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {

		private ImageView userAvatar;
		private TextView memberNameView;
		private TextView commentsView;
		private TextView contentView;
		private TextView addtimeView;
		private LinearLayout showLastComment;
		private TextView commentContentView;
		private TextView commentNicknameView;
		private ImageView messageImageView;
		private LinearLayout showLoding;
		private LinearLayout showImage;
		private ImageView commentMemberAvatar;
		private LinearLayout imageLayout;
		private LinearLayout garyArrow;
		private LinearLayout quanboCommentView;
		private LinearLayout quanboCommentLayout;
		private TextView commentTime;
		
	}

	public QuanboListAdapter(Context context) {
	}

	/**
	 * appState must be non-null because the image cache is taken from it here.
	 */
	public QuanboListAdapter(Context context, ArrayList quanboList,
			BriritraApplication appState) {
		this.context = context;
		this.quanboList = quanboList;
		this.appState = appState;
		this.imageCache = appState.getImageCache();
		mInflater = LayoutInflater.from(context);
		asyncImageLoader = new AsyncImageLoader();

	}

	@Override
	public int getCount() {
		return quanboList.size();
	}

	@Override
	public Object getItem(int position) {
		return quanboList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	/**
	 * Only frees the bitmap kept by getBigImage; the download callback in getView recycles its own
	 * local bitmap at once.
	 */
	public void clearMemory() {
		if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
			tmpBitmap.recycle();

		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Message messageInfo = (Message) quanboList.get(position);
		// A fresh holder is built on every call but is replaced by the stored one when the row is
		// recycled.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.quanbo_content_row, null);
			holder.userAvatar = (ImageView) convertView
					.findViewById(R.id.memberAvatar);
			// Keyed tag, separate from the plain tag used for the avatar URL below; it is set only
			// when the row is first inflated.
			holder.userAvatar.setTag(R.id.ItemImage, messageInfo.getUserId());
			holder.memberNameView = (TextView) convertView
					.findViewById(R.id.memberName);
			holder.commentsView = (TextView) convertView
					.findViewById(R.id.comentCount);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.content);
			holder.addtimeView = (TextView) convertView.findViewById(R.id.time);
			holder.showLastComment = (LinearLayout) convertView
					.findViewById(R.id.showLastComment);
			holder.commentContentView = (TextView) convertView
					.findViewById(R.id.commentContent);
			holder.commentNicknameView = (TextView) convertView
					.findViewById(R.id.commentNickname);
			holder.messageImageView = (ImageView) convertView
					.findViewById(R.id.messageImageView);
			holder.showLoding = (LinearLayout) convertView
					.findViewById(R.id.showLoading);
			holder.showImage = (LinearLayout) convertView
					.findViewById(R.id.showImage);

			holder.commentMemberAvatar = (ImageView) convertView
					.findViewById(R.id.commentUserAvatar);
			holder.imageLayout = (LinearLayout) convertView
					.findViewById(R.id.imageLayout);
			holder.garyArrow = (LinearLayout) convertView
					.findViewById(R.id.garyArrow);
			holder.quanboCommentView = (LinearLayout) convertView
					.findViewById(R.id.quanboCommentView);
			holder.quanboCommentLayout = (LinearLayout) convertView
					.findViewById(R.id.quanboCommentLayout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.userAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userId = messageInfo.getUserId();
				Intent intent = new Intent(context, GroupMemberActivity.class);

				Bundle bundle = new Bundle();

				// Throws NumberFormatException if the user id is not a plain integer.
				bundle.putInt("friendId", Integer.parseInt(userId));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		FileUtil fileUtil = new FileUtil();
		holder.contentView.setText(fileUtil.strToImage(messageInfo
				.getContent(), context));
		holder.memberNameView.setText(messageInfo.getNickName());
		holder.addtimeView.setText(BriritraTimeUtil.getTimeFormat(messageInfo
				.getAddtime()));

		// A null comment count shows as "0".
		if (messageInfo.getComments() != null) {
			holder.commentsView.setText(messageInfo.getComments().toString());
		} else {
			holder.commentsView.setText("0");
		}
		final String avatar = messageInfo.getAvatar();
		Log.d("myavatar", position + ":" + avatar + ":"
				+ messageInfo.getNickName());
		if (avatar != null && !avatar.equals("")) {
			// findViewWithTag also matches the row view itself and its children; a match means a
			// view here already carries this avatar, so the fetch is skipped.
			if (convertView.findViewWithTag(avatar) != null) {
				Log.d("myavatar", "in cache");
				holder.userAvatar = (ImageView) convertView
						.findViewWithTag(avatar);
			} else {
				holder.userAvatar = appState.getImageFromService(avatar,
						holder.userAvatar, asyncImageLoader);
				holder.userAvatar.setTag(avatar);
			}
		} else {
			holder.userAvatar.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.default_avatar));
			// Clearing the tag keeps a later row with a real avatar from matching this default
			// image.
			holder.userAvatar.setTag(null);
		}

		Log.d("adapter", messageInfo.getContent() + "small is"
				+ messageInfo.getImageSmall());
		if (messageInfo.getImageSmall() != null) {
			holder.showImage.setVisibility(View.VISIBLE);
			final ImageView imageView = holder.messageImageView;
			final String fileName = messageInfo.getImageSmall();
			final String imageBig = messageInfo.getImageBig();

			final LinearLayout showLoading = holder.showLoding;
			// Records which picture this ImageView should show; the async callback compares
			// against it, so a row recycled for another item before the download finishes is not
			// given the wrong image.
			imageView.setTag(R.id.ItemImage, fileName);
			holder.imageLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showLoading.setVisibility(View.VISIBLE);
					getBigImage(imageBig, showLoading);
				}
			});
			try {
				// Checks the disk copy under the root path plus "quanbo/" and ".jpg", the same
				// name pattern saveMyBitmap is given below.
				if (appState.fileIsExists(BriritraApplication.getROOTPATH()
						+ "quanbo/" + fileName + ".jpg")) {
					imageView.setImageDrawable(loadImage(fileName));

				} else {
					// The URL is the image-service base plus the big-image name, while the file is
					// saved under the small-image name.
					asyncImageLoader.loadDrawable(
							BriritraApplication.getIMAGESERVICEURL()
									+ messageInfo.getImageBig(),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(
										Drawable imageDrawable, String imageUrl) {
									if (imageDrawable != null) {
										// Local variable that shadows the field, so clearMemory
										// never sees this bitmap.
										Bitmap tmpBitmap = ((BitmapDrawable) imageDrawable)
												.getBitmap();
										appState.saveMyBitmap(fileName,
												tmpBitmap, BriritraApplication
														.getROOTPATH()
														+ "quanbo/");
										// The bitmap is recycled once written to disk; the row
										// then shows a fresh drawable decoded from the file
										// through loadImage.
										if (!tmpBitmap.isRecycled()) {
											tmpBitmap.recycle();
										}

										if (fileName.equals(imageView.getTag(R.id.ItemImage))) {
											imageView
													.setImageDrawable(loadImage(fileName));
										}
									}
								}
							});
				}
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
				Log.d("oom", "oom");

			}

		} else {
			holder.showImage.setVisibility(View.GONE);

		}
		ArrayList quanboCommentList = messageInfo.getQuanboCommentList();
		if (quanboCommentList.size() > 0) {
			// A recycled row still holds the previous item's comment views, so they are removed
			// before new ones are added.
			holder.quanboCommentLayout.removeAllViews();
			holder.showLastComment.setVisibility(View.VISIBLE);

			holder.garyArrow.setVisibility(View.VISIBLE);
			Integer lastCommentId = ((QuanboComment) quanboCommentList.get(0))
					.getCommentId();
			LinearLayout layout = (LinearLayout) convertView
					.findViewWithTag(lastCommentId);

			Log.d("comment", messageInfo.getContent() + "add view"
					+ lastCommentId + "size=" + quanboCommentList.size());

			for (int i = 0; i < quanboCommentList.size(); i++) {
				QuanboComment qc = (QuanboComment) quanboCommentList.get(i);

				// Passing the index lets addCommentView show the separator on every comment but
				// the first.
				holder.quanboCommentLayout.addView(addCommentView(qc, i));
			}
		} else {

			// With no comments the arrow is INVISIBLE, keeping its space, while the comment block
			// is GONE.
			holder.showLastComment.setVisibility(View.GONE);
			holder.garyArrow.setVisibility(View.INVISIBLE);
		}
		Long free = Runtime.getRuntime().freeMemory();
		Log.i("memory", "free" + free);
		Log.d("imagecache", "all size=" + appState.getImageCache().size());

		return convertView;
	}

	/**
	 * Inflates a new view for each call; nothing is reused between rows.
	 */
	private View addCommentView(QuanboComment qc, int position) {
		View content = LayoutInflater.from(context).inflate(
				R.layout.quanbo_comment_list, null);

		TextView commentContent = (TextView) content
				.findViewById(R.id.commentContent);

		String contentComent = qc.getContent();
		// Text longer than 15 characters keeps its first 14 and gains "...": a 20-character
		// comment becomes 14 characters plus the dots, 17 in all; a 15-character comment is kept
		// whole.
		if (contentComent.length() > 15) {
			contentComent = contentComent.substring(0, 14) + "...";
		}
		FileUtil fileUtil = new FileUtil();
		commentContent.setText(fileUtil.strToImage(contentComent, context, 22,
				25));

		final String commentAvatar = qc.getAvatar();
		TextView commentNickname = (TextView) content
				.findViewById(R.id.commentNickname);
		commentNickname.setText(qc.getNickName() + ": ");

		TextView commentTime = (TextView) content
				.findViewById(R.id.commentTime);

		commentTime.setText(BriritraTimeUtil.getTimeFormat(qc.getAddtime()));

		ImageView commentAvatarView = (ImageView) content
				.findViewById(R.id.commentUserAvatar);

		appState.getImageFromService(commentAvatar, commentAvatarView,
				asyncImageLoader);

		Log.d("avatar test", commentAvatar);
		if (position > 0) {
			LinearLayout fenge = (LinearLayout) content.findViewById(R.id.fenge);
			fenge.setVisibility(View.VISIBLE);
		}
		return content;

	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" time into a relative label in Chinese; unparseable input
	 * returns null. Integer division truncates: 90 s gives 90000 ms, 90 is over 60 seconds, and
	 * 90000 / 60000 = 1, so the label is one minute ago. Exactly 60 s still falls in the seconds
	 * branch.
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
			if ((timeD / 1000) <= 10) {
				rs = "刚刚";
			} else if ((timeD / 1000) <= 60) {
				rs = timeD / 1000 + "秒前";
			} else if ((timeD / (1000 * 60)) < 60) {
				rs = timeD / (1000 * 60) + "分钟前";
			} else if ((timeD / (1000 * 60 * 60)) < 24) {
				rs = timeD / (1000 * 60 * 60) + "小时前";
			} else {
				rs = timeD / (1000 * 60 * 60 * 24) + "天前";
			}
			return rs;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setImageCache(String tag, Drawable imageDrawable,
			View convertView) {
		// Searches the given view and its children for one whose plain tag equals the string;
		// nothing happens if none matches.
		ImageView viewCache = (ImageView) convertView.findViewWithTag(tag);
		if (viewCache != null) {
			viewCache.setImageDrawable(imageDrawable);
		}
	}

	/**
	 * Hands the file to whatever installed app handles ACTION_VIEW for an image MIME type, using a
	 * file Uri.
	 */
	private void showBigImage(String filePath) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "image/*");
		context.startActivity(intent);
	}

	/**
	 * loadingView is hidden on each path shown: after opening a stored file, when the download
	 * yields null, and after opening a freshly saved file.
	 */
	private void getBigImage(final String imageBig, final View loadingView) {
		if (appState.fileIsExists(BriritraApplication.getROOTPATH() + "quanbo/"
				+ imageBig + ".jpg")) {
			showBigImage(BriritraApplication.getROOTPATH() + "quanbo/"
					+ imageBig + ".jpg");
			loadingView.setVisibility(View.GONE);
			
		} else {
			asyncImageLoader.loadDrawable(
					BriritraApplication.getIMAGESERVICEURL() + imageBig,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(
								Drawable imageDrawable, String imageUrl) {
							if (imageDrawable == null) {
								loadingView.setVisibility(View.GONE);
								return;
							}
							// Kept in the field so clearMemory can reach it; it is recycled right
							// after saving, and the viewer opens the path saveMyBitmap returns
							// rather than the bitmap.
							tmpBitmap = ((BitmapDrawable) imageDrawable)
									.getBitmap();
							String filepath = appState.saveMyBitmap(imageBig,
									tmpBitmap,
									BriritraApplication.getROOTPATH()
											+ "quanbo/");
							
							if (!tmpBitmap.isRecycled()) {
								tmpBitmap.recycle();
							}
							showBigImage(filepath);
							loadingView.setVisibility(View.GONE);

						}
					});
		}
	}

	/**
	 * Returns a cached drawable while its soft reference is alive; otherwise decodes the jpg named
	 * key from the quanbo image path and stores a new soft reference. Drawable.createFromPath
	 * returns null for a missing or undecodable file, and that null is cached too, so the next
	 * call takes the reload branch again.
	 */
	public Drawable loadImage(String key) {
		System.out.println("loadddddddddddddddddddddddddddddddddddddddddddddddd");
		Drawable drawable = null;
		Long free = Runtime.getRuntime().freeMemory();
		Log.i("softReference1", "free" + free);
		if (imageCache.containsKey(key)) {
			SoftReference<Drawable> softReference = imageCache.get(key);
			if (softReference.get() != null) {
				Log.d("softReference1", "has value");
				drawable = softReference.get();
			} else
				try {
					Log.v("softReference1", "set value1" + key);
					drawable = Drawable.createFromPath(BriritraApplication
							.getQUANBO_IMAGE_PATH()
							+ key + ".jpg");

					imageCache.put(key,
							new SoftReference<Drawable>(drawable));
				} catch (Exception e) {
					drawable = null;
				}
		} else {
			Log.i("softReference1", "set value" + key);
			Long memeory = Runtime.getRuntime().freeMemory()/1000;
			Log.i("loading memory",imageCache.size()+":memory="+memeory);
			drawable = Drawable.createFromPath(BriritraApplication.getQUANBO_IMAGE_PATH()
					+ key + ".jpg");
			imageCache.put(key,
					new SoftReference<Drawable>(drawable));
		}

		return drawable;
	}
	public void recycleWhenReflash() {
		int k=0;
		
		// Starts at index 5, so the images of the first five items stay cached: a list of 12 items
		// releases entries for indices 5 to 11, seven in all.
		for (int i=5;i<this.quanboList.size();i++) {
			Message message = (Message) quanboList.get(i);
			String key = message.getImageSmall();
			SoftReference<Drawable> softReference = imageCache.get(key);
			if (softReference != null) {
				Drawable drawable = softReference.get();
				if (drawable != null) {
					// A drawable still held is recycled through the application before its entry
					// is dropped; a cleared reference is just removed.
					appState.recycleDrawable(drawable);
					imageCache.remove(key);

				} else {
					imageCache.remove(key);
				}
			} else {
				// k counts items that had no cache entry and is used only in this log line.
				Log.d("loading memory","k="+ k);
				k = k+1;
				imageCache.remove(key);
			}

			Log.d("imagecache", "size=" + appState.getImageCache().size());
		Log.i("loading memory",imageCache.size()+"recycle:"+this.quanboList.size());
		Log.i("loading memory",appState.getAvatarCache().size()+" avatar recycle");
		Log.i("memory test", imageCache.size()+"test");

		}
	}
	/**
	 * Walks every item and releases both its small-image entry and its avatar entry from the same
	 * map. Entries whose soft reference has already been cleared are left in the map.
	 */
	public void recycleImageCache(){
		for (int i=0;i<this.quanboList.size();i++) {
			Message message = (Message) quanboList.get(i);
			String key = message.getImageSmall();
			SoftReference<Drawable> softReference = imageCache.get(key);
			if (softReference != null) {
				Drawable drawable = softReference.get();
				if (drawable != null) {
					appState.recycleDrawable(drawable);
					imageCache.remove(key);

				}
			}
			String avatar = message.getAvatar();
			SoftReference<Drawable> softReferenceAvatar = imageCache
					.get(avatar);
			if (softReferenceAvatar != null) {
				Drawable avatarDrawable = softReferenceAvatar.get();
				if (avatarDrawable != null) {
					appState.recycleDrawable(avatarDrawable);
					imageCache.remove(avatar);
				}
			}

			Log.d("imagecache", "size=" + appState.getImageCache().size());
			
		Log.i("loading memory",imageCache.size()+"recycle");
		Log.i("loading memory",appState.getAvatarCache().size()+" avatar recycle");
		}
	}
	

	/**
	 * Keys are copied into a list first so entries can be removed without changing the map during
	 * its own iteration, which would throw ConcurrentModificationException.
	 */
	public void recycleAllImageCache() {
		Iterator<Map.Entry<String,SoftReference<Drawable>>> it = imageCache.entrySet().iterator();
		
		ArrayList recycleArray = new ArrayList();
		while(it.hasNext()){
			Map.Entry entry = it.next();
			recycleArray.add(entry.getKey());
		}
		for(int i=0;i<recycleArray.size();i++){
			String key = (String) recycleArray.get(i);
			
			SoftReference<Drawable> softReference = imageCache.get(key);
			// A cleared reference yields null; the entry is removed either way, so the map is
			// empty afterwards.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				
				appState.recycleDrawable(drawable);
			}
			imageCache.remove(key);
	
		}
		
	}
}
