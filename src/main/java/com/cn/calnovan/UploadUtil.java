/*
 * Builds a multipart/form-data POST by hand. A random UUID boundary comes before each text field
 * and each file part, and a closing boundary ends the body. The response body is read through
 * JsonData.readStream and decoded as UTF-8.
 */
package com.cn.calnovan;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

public class UploadUtil {

	/**
	 * multipart/form-data 上传：params 为文本字段，files 为文件字段（键为字段名），返回响应文本
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files) throws Exception {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Every part is written before getInputStream is called, and that call sends the request.
		// If any write fails, the connection is dropped and the same exception is rethrown.
		try (OutputStream out = conn.getOutputStream()) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> e : files.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + e.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// Each file is read fully into memory before it is written, so a large file needs
				// that much heap.
				out.write(Files.readAllBytes(e.getValue().toPath()));
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The boundary followed by "--" marks the end of the multipart body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (Exception ex) {
			conn.disconnect();
			throw ex;
		}
		return new String(JsonData.readStream(conn.getInputStream()), "UTF-8");
	}
}
