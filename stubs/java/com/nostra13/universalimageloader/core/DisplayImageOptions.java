/*
 * Stand-in for Universal Image Loader's DisplayImageOptions. The app builds only the defaults,
 * so it holds no option.
 */
package com.nostra13.universalimageloader.core;

public class DisplayImageOptions {

	public static class Builder {
		public DisplayImageOptions build() {
			return new DisplayImageOptions();
		}
	}
}
