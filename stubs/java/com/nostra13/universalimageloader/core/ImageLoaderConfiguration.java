/*
 * Stand-in for Universal Image Loader's ImageLoaderConfiguration: the app's context (for assets)
 * and the downloader that the ImageLoader stand-in uses.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

public class ImageLoaderConfiguration {

	final Context context;
	final URLConnectionImageDownloader downloader;

	private ImageLoaderConfiguration(Builder builder) {
		context = builder.context;
		downloader = builder.downloader;
	}

	public static class Builder {
		private final Context context;
		private URLConnectionImageDownloader downloader;

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		/**
		 * The options are dropped here, while the library's Builder keeps them as the defaults for
		 * display calls.
		 */
		public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
			return this;
		}

		public Builder imageDownloader(URLConnectionImageDownloader downloader) {
			this.downloader = downloader;
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
