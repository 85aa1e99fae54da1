/*
 * Downloads an image on a new thread for each call and hands the Drawable to the callback on the
 * main thread. The Drawable is null on any failure, and loadDrawable itself always returns null.
 */
package com.briritra.app.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AsyncImageLoader {

	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		// Bound to the main looper, so the callback runs on the UI thread and may touch views
		// whichever thread called loadDrawable.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// decodeStream returns null for data it cannot decode; that case and a caught
			// IOException both reach the callback as null.
			return bitmap == null ? null : new BitmapDrawable(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
