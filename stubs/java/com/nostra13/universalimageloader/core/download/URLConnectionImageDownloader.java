/*
 * Stand-in for Universal Image Loader's URLConnectionImageDownloader: opens http and https URIs
 * with the given connect and read timeouts (milliseconds).
 */
package com.nostra13.universalimageloader.core.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionImageDownloader {

	private final int connectTimeout;
	private final int readTimeout;

	public URLConnectionImageDownloader(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public InputStream getStream(String uri) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return new BufferedInputStream(connection.getInputStream());
	}
}
