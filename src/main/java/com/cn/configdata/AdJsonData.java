/*
 * Downloads a JSON object from a URL and returns two of its string fields in a map: the requested
 * key and "modified". Both public methods go through read and differ only in the key they pass.
 */
package com.cn.configdata;

import com.cn.calnovan.HttpUtils;
import com.cn.calnovan.JsonData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 读取 {"modified":"…","activity":[…]} / {"modified":"…","keywords":"a,b,c"} 形式的配置JSON
 */
public class AdJsonData {

	/**
	 * "activity"：活动数组的JSON文本；"modified"
	 */
	public static Map<String, String> getActivityJSONArray(String path) throws Exception {
		return read(path, "activity");
	}

	/**
	 * "keywords"：逗号分隔的热门关键字；"modified"
	 */
	public Map<String, String> getKeyWordJSONArray(String path) throws Exception {
		return read(path, "keywords");
	}

	private static Map<String, String> read(String path, String key) throws Exception {
		// The whole response is decoded as UTF-8 before it is parsed. optString gives an empty
		// string for an absent key, so the map always holds both entries.
		JSONObject json = new JSONObject(new String(JsonData.readStream(HttpUtils.getStreamFromURL(path)), "UTF-8"));
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, json.optString(key));
		map.put("modified", json.optString("modified"));
		return map;
	}
}
