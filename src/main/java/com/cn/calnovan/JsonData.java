/*
 * Fetches JSON over HTTP and flattens it into lists of string maps. Each fetcher opens the URL,
 * reads the whole body through readStream and parses it as a JSONObject. It then turns each
 * element of one named array into a map of selected string fields, and appends one more map
 * holding only the top-level "modified" value. Callers get the data rows first and the "modified"
 * entry last, so an empty array still yields a one-element list.
 */
package com.cn.calnovan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonData {
	/**
	 * Reads the "advertise" array and keeps image, link and target per row. For a body with two
	 * adverts the result has three maps: index 0 and 1 are adverts, and index 2 is {modified=...}.
	 * A missing key makes getString throw, so the call fails with no partial list.
	 */
	public static List<Map<String, String>> getJSONArray(String path) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// A timeout of zero means the connect never times out, so this can block until the server
		// answers or refuses.
		conn.setConnectTimeout(0);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		InputStream input = conn.getInputStream();
		byte[] data = readStream(input);
		// No charset is passed, so the bytes are decoded with the platform default.
		String json = new String(data);
		JSONObject jsonObject = new JSONObject(json);
		JSONArray jsonArray = jsonObject.getJSONArray("advertise");
		String sj = jsonObject.getString("modified");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			String image = item.getString("image");
			String link = item.getString("link");
			String target = item.getString("target");
			
			map.put("image", image);
			map.put("link", link);
			map.put("target", target);
			list.add(map);
		}
		// Added after the loop so the "modified" map always ends up as the last element.
		Map<String, String> map = new HashMap<String, String>();
		map.put("modified", sj);
		list.add(map);
		return list;
	}
	
		/**
		 * Same flow as getJSONArray over the "course" array, keeping courseId, title, instrName
		 * and views per row.
		 */
		public static List<Map<String, String>> getfreecourse(String path) throws Exception {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream input = conn.getInputStream();
			byte[] data = readStream(input);
			String json = new String(data);
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.getJSONArray("course");
			String sj = jsonObject.getString("modified");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				String courseId = item.getString("courseId");
				String title = item.getString("title");
				String instrName = item.getString("instrName");
				String views = item.getString("views");
				map.put("courseId", courseId);
				map.put("title", title);
				map.put("instrName", instrName);
				map.put("views", views);
				list.add(map);
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("modified", sj);
			list.add(map);
			return list;
		}
		/**
		 * Unlike the other fetchers this is an instance method, so it needs a JsonData object. It
		 * reads the "class" array and keeps clsId, title, sort, descri and imgUrl. The order of
		 * the puts does not matter because HashMap keeps none.
		 */
		public List<Map<String, String>> getrecomclass(String path) throws Exception {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(0);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			InputStream input = conn.getInputStream();
			byte[] data = readStream(input);
			String json = new String(data);
			JSONObject jsonObject = new JSONObject(json);
			JSONArray jsonArray = jsonObject.getJSONArray("class");
			String sj = jsonObject.getString("modified");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				String clsId = item.getString("clsId");
				String title = item.getString("title");
				String imgUrl = item.getString("imgUrl");
				String sort = item.getString("sort");
				String descri = item.getString("descri");
				map.put("clsId", clsId);
				map.put("title", title);
				map.put("sort", sort);
				map.put("descri", descri);
				map.put("imgUrl", imgUrl);
				list.add(map);
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("modified", sj);
			list.add(map);
			return list;
		}
	
	/**
	 * Drains the stream into memory in 1024-byte chunks and returns every byte read; an empty
	 * stream gives an empty array.
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			// read returns -1 only at end of stream, and len can be less than the buffer size, so
			// only the first len bytes are copied.
			while ((len = inputStream.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
		} finally {
			// Runs even when a read throws, so the input is closed on both paths.
			inputStream.close();
		}
		bout.close();
		return bout.toByteArray();
	}
	
	
	/**
	 * Reads the "videos" array, keeping resId, title, target, type and sort per row, then adds the
	 * same trailing "modified" map.
	 */
	public static List<Map<String, String>> getVideoInfo(String path) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(0);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		InputStream input = conn.getInputStream();
		byte[] data = readStream(input);
		String json = new String(data);
		JSONObject jsonObject = new JSONObject(json);
		JSONArray jsonArray = jsonObject.getJSONArray("videos");
		String sj = jsonObject.getString("modified");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			String resId = item.getString("resId");
			String title = item.getString("title");
			String target = item.getString("target");
			String type = item.getString("type");
			String sort = item.getString("sort");
			
			map.put("resId", resId);
			map.put("title", title);
			map.put("target", target);
			map.put("type", type);
			map.put("sort", sort);
			list.add(map);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("modified", sj);
		list.add(map);
		return list;
	}
	
}
