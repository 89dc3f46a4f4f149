/*
 * Opens an uncached HTTP GET connection and returns its response stream. On any IOException,
 * including an HTTP error status, it prints the stack trace and returns null. The caller owns the
 * stream and must close it.
 */
package com.cn.calnovan;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * GET请求的响应流，失败时返回null
	 */
	public static InputStream getStreamFromURL(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			return conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
