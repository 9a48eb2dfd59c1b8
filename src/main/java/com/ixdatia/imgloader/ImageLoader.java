/*
 * DisplayImage serves a cached bitmap at once. Otherwise it may show a placeholder, records the
 * URL as the view's pending one and runs getBitmap on a pool of three threads. The fetched bitmap
 * is posted back to the main thread and applied only if the view still waits for that same URL.
 * getBitmap checks the cache, downloads and decodes on a miss, and caches only successes. Cache
 * and pending map are static, so every instance shares them.
 */
package com.ixdatia.imgloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews. Bitmaps are kept in one memory cache that all loaders
 * share, so an icon fetched by one loader is served at once by the next.
 */
public class ImageLoader {

	private static final int TIMEOUT = 20000;
	/**
	 * Entries leave only through clearCache.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The URL each view is waiting for, so a reused view shows only its latest image.
	private static final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public ImageLoader(Context context) {
	}

	/**
	 * Shows the image at url in imageView, at once when cached, else once loaded in the background.
	 * placeholder is shown meanwhile when it is a resource id of this app; callers also pass a list
	 * position here, which is ignored.
	 */
	public void DisplayImage(final String url, int placeholder, final ImageView imageView) {
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null) {
			// A cache hit clears any older pending URL, so a slower earlier load cannot later
			// overwrite this image.
			pending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Only the top byte of the id is tested. A list position such as 5 has a top byte of 0, so
		// it is skipped and the view keeps its current image.
		if ((placeholder >>> 24) == 0x7f) {
			imageView.setImageResource(placeholder);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		pending.put(imageView, url);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// This check runs on the main thread, after a newer DisplayImage may have
						// set another URL for this view. A failed load leaves the placeholder in
						// place.
						if (loaded != null && url.equals(pending.get(imageView))) {
							pending.remove(imageView);
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	/** The cached bitmap, or one fetched now (blocking) and cached; null on failure or no url. */
	public Bitmap getBitmap(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream in = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Log.e("ImageLoader", url + " failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (bitmap != null) {
			cache.put(url, bitmap);
		}
		return bitmap;
	}

	public void clearCache() {
		cache.clear();
	}
}
