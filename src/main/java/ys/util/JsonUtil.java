/*
 * Parses JSON text with org.json and copies each object's top-level keys into a HashMap: once for
 * a single object, or once per element for an array. The get methods differ only in where they
 * find that object or array: the root, the list object of a paged reply, its Items array, or an
 * obj array.
 */
package ys.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON文本转Map/List。
 * <br>getMap系列保留org.json的值类型（整数为Integer，嵌套对象toString()仍为JSON）；
 * <br>toMap经Gson转换，数字一律为Double。
 */
public class JsonUtil {

	public static Map<String, Object> getMap(String json) throws JSONException {
		return map(new JSONObject(json));
	}

	/**
	 * 分页结果 {"list":{"TotalPages":..,"TotalItems":..,"Items":[..]}} 的 list 对象
	 */
	public static Map<String, Object> getMap2(String json) throws JSONException {
		return map(new JSONObject(json).getJSONObject("list"));
	}

	/**
	 * 分页结果的 list.Items
	 */
	public static List<Map<String, Object>> getList2(String json) throws JSONException {
		return list(new JSONObject(json).getJSONObject("list").getJSONArray("Items"));
	}

	/**
	 * JSON数组 [{..},{..}]
	 */
	public static List<Map<String, Object>> getList(String json) throws JSONException {
		return list(new JSONArray(json));
	}

	/**
	 * 签到日期列表 {"result":1,"obj":[{..},..]}
	 */
	public static List<Map<String, Object>> getListSignIn(String json) throws JSONException {
		return list(new JSONObject(json).getJSONArray("obj"));
	}

	public static Map<String, Object> toMap(String json) {
		return new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
	}

	/**
	 * Copies only one level: a nested object or array is stored as the org.json value itself, and
	 * a JSON null becomes JSONObject.NULL rather than Java null.
	 */
	private static Map<String, Object> map(JSONObject jItem) throws JSONException {
		Map<String, Object> outMap = new HashMap<String, Object>();
		Iterator<String> nameItr = jItem.keys();
		while (nameItr.hasNext()) {
			String outKey = nameItr.next();
			outMap.put(outKey, jItem.get(outKey));
		}
		return outMap;
	}

	private static List<Map<String, Object>> list(JSONArray jArray) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < jArray.length(); i++) {
			// Every element must be an object; a number or string in the array makes getJSONObject
			// throw.
			list.add(map(jArray.getJSONObject(i)));
		}
		return list;
	}
}
