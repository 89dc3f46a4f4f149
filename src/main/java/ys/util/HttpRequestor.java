/*
 * Issues GET and POST requests over HttpURLConnection and returns the raw response stream. Every
 * public overload fills in defaults and delegates to send. The defaults are no query parameters,
 * no body and timeout -1. send builds the URL, applies the read timeout, writes any POST body and
 * opens the input stream. The caller receives the open stream and must read and close it.
 */
package ys.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpRequestor {

	/**
	 * A timeout of -1 leaves the read timeout at the connection's default.
	 */
	public static InputStream get(String queryUrl) throws Exception {
		return send("GET", queryUrl, null, null, -1) ;
	}
	
	public static InputStream get(String queryUrl, int timeout) throws Exception {
		return send("GET", queryUrl, null, null, timeout) ;
	}
	
	public static InputStream get(String queryUrl, Map<String, String> urlParams) throws Exception {
		return send("GET", queryUrl, urlParams, null, -1) ;
	}
	
	public static InputStream get(String queryUrl, Map<String, String> urlParams, int timeout) throws Exception {
		return send("GET", queryUrl, urlParams, null, timeout) ;
	}
	
	public static InputStream post(String queryUrl) throws Exception {
		return send("POST", queryUrl, null, null, -1) ;
	}
	
	public static InputStream post(String queryUrl, int timeout) throws Exception {
		return send("POST", queryUrl, null, null, timeout) ;
	}
	
	public static InputStream post(String queryUrl, Map<String, String> urlParams) throws Exception {
		return send("POST", queryUrl, urlParams, null, -1) ;
	}
	
	public static InputStream post(String queryUrl, Map<String, String> urlParams, int timeout) throws Exception {
		return send("POST", queryUrl, urlParams, null, timeout) ;
	}
	
	/**
	 * postData is sent as the raw request body; no content type header is set here.
	 */
	public static InputStream post(String queryUrl, String postData) throws Exception {
		return send("POST", queryUrl, null, postData, -1) ;
	}
	
	public static InputStream post(String queryUrl, String postData, int timeout) throws Exception {
		return send("POST", queryUrl, null, postData, timeout) ;
	}
	
	public static InputStream post(String queryUrl, Map<String, String> urlParams, String postData) throws Exception {
		return send("POST", queryUrl, urlParams, postData, -1) ;
	}
	
	public static InputStream post(String queryUrl, Map<String, String> urlParams, String postData, int timeout) throws Exception {
		return send("POST", queryUrl, urlParams, postData, timeout) ;
	}
	
	private static InputStream send(String method, String queryUrl, Map<String, String> urlParams, String postData, int timeout) throws Exception {
		String urlStr ;
		HttpURLConnection con ;
		InputStream inputStream ;
		OutputStream outputStream ;
		
		// Parameters are appended through StringUtil.buildUrl only when the map is non-null; an
		// empty map still passes through it.
		urlStr = urlParams != null ? StringUtil.buildUrl(queryUrl, urlParams) : queryUrl ;
		con = (HttpURLConnection) new URL(urlStr).openConnection();
		con.setRequestMethod(method);
		con.setDoInput(true);
		con.setUseCaches(false);
		
		// Only the read timeout is set, not the connect timeout. Zero or a negative value keeps
		// the default.
		if (timeout > 0) {
			con.setReadTimeout(timeout);
		}
		
		// A body is written only for POST with non-null postData. A POST with null data goes out
		// without one. The method name is compared case-insensitively.
		if (method.equalsIgnoreCase("post") && postData != null) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.connect();
			
			outputStream = con.getOutputStream();
			try {
				// getBytes uses the platform default charset, so the bytes of non-ASCII text
				// depend on the JVM's default encoding.
				outputStream.write(postData.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		}
		
		// getInputStream sends the request if it is not yet connected, and throws an IOException
		// for HTTP error status codes of 400 and above.
		inputStream = con.getInputStream() ;
		
		return inputStream ;
	}
	
}
