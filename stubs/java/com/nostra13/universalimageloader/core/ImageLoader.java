/*
 * Stand-in for Universal Image Loader's ImageLoader (no served version has the members the app
 * calls). It fetches each URI off the main thread, "assets://name" from the app's assets and any
 * other URI through the configured URLConnectionImageDownloader, decodes it and reports to the
 * listener on the main thread. A view that is handed a newer URI before an older load ends gets
 * onLoadingCancelled for the older one.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private static final String ASSETS = "assets://";
	private static ImageLoader instance;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> latestUris = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ImageLoaderConfiguration configuration;

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void init(ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Unlike the library's displayImage, this never sets the bitmap on the view, which serves only
	 * as the key for the cancel check, and it keeps no cache, so every call fetches and decodes
	 * again.
	 */
	public void displayImage(final String uri, final ImageView imageView, final ImageLoadingListener listener) {
		final ImageLoaderConfiguration config = configuration;
		latestUris.put(imageView, uri);
		listener.onLoadingStarted();
		executor.execute(() -> {
			Bitmap bitmap = null;
			FailReason reason = FailReason.IO_ERROR;
			try (InputStream in = uri.startsWith(ASSETS)
					? config.context.getAssets().open(uri.substring(ASSETS.length()))
					: config.downloader.getStream(uri)) {
				bitmap = BitmapFactory.decodeStream(in);
				reason = FailReason.DECODING_ERROR;
			} catch (IOException e) {
				// reported below as IO_ERROR
			}
			final Bitmap loaded = bitmap;
			final FailReason failReason = reason;
			mainHandler.post(() -> {
				if (!uri.equals(latestUris.get(imageView))) {
					listener.onLoadingCancelled();
				} else if (loaded != null) {
					listener.onLoadingComplete(loaded);
				} else {
					listener.onLoadingFailed(failReason);
				}
			});
		});
	}
}
