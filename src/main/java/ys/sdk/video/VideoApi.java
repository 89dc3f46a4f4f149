/*
 * Wraps calls to remote web-service methods for course viewing history and click logging. Each
 * method posts the caller's data map and token through the inherited post helper to a fixed
 * service URL and method name. It then parses the response text into maps, stores them under a
 * result key on the returned ApiResponse and marks it successful. Two of the methods reject a
 * missing or empty username before any request is sent.
 */
package ys.sdk.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.util.JsonUtil;

public class VideoApi extends BaseApi {
	
	/**
	 * Expects response JSON with an object "list" holding an array "Items". Each item is flattened
	 * into a map of its top-level keys, with nested values kept as JSON objects. For example,
	 * {"list":{"Items":[{"a":1}]}} yields one map {a=1} under "video".
	 */
	public ApiResponse getHistory(Map<String, Object> data, String token) throws Exception {
		String server = "http://api.vendor.example/YSOrder.asmx";
		String method = "GetHotCourseView";
		
		ApiResponse api = post(server, method, data, token);
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			String result = api.responseText();
    		JSONObject json = new JSONObject(result);
    		json = json.getJSONObject("list");
    		JSONArray jArray = json.getJSONArray("Items");
    		for(int i = 0; i < jArray.length(); i++)
    		{
    			JSONObject jItem = jArray.getJSONObject(i);
    			Iterator<String> nameItr = jItem.keys();
    			Map<String, Object> outMap = new HashMap<String, Object>();
    		    while(nameItr.hasNext()) {
    		        String outKey = nameItr.next().toString();
    		        Object outValue = jItem.get(outKey);
    		        outMap.put(outKey, outValue);
    		    }
    		    
    			list.add(outMap);
    		}
        } catch(Exception e){
        	// If the response lacks that shape, the exception is only printed. Whatever items were
        	// collected so far, possibly none, are still stored, and the response is still marked
        	// successful.
        	e.printStackTrace();
        }
		api.setResult("video", list);
		api.actSucc();
		
		return api;
	}
	
	
	/**
	 * Sends no username check first, and stores the whole response, converted by JsonUtil.toMap,
	 * under "result".
	 */
	public ApiResponse deleteUsersCourseView(Map<String, Object> data, String token) throws Exception {
		String server = "http://api.vendor.example/YSOrder.asmx";
		String method = "DeleteUsersCourseView";
		
		ApiResponse api = post(server, method, data, token);
		
		String res = api.responseText();
		Map<String, Object> pMap = JsonUtil.toMap(res);
		
		api.setResult("result", pMap);
		api.actSucc();
		
		return api;
	}
	
	public ApiResponse AddUsersCourseView(Map<String, Object> data, String token) throws Exception {
		String server = "http://api.vendor.example/YSOrder.asmx";
		String method = "AddUsersCourseView";
		
		ApiResponse api;
		// The value is read through toString, so a non-string username is accepted. Null or empty
		// goes to actError without contacting the server.
		String uid = data.get("username") == null ? null : data.get("username").toString();
		if(uid == null || uid.length() == 0)
			api = actError("用户名不能为空！");
		else{
			api = post(server, method, data, token);		
			String res = api.responseText();
			Map<String, Object> pMap = JsonUtil.toMap(res);
			
			api.setResult("video", pMap);
			api.actSucc();
		}
		
		return api;
	}
	
	public ApiResponse CourseClickLog(Map<String, Object> data, String token) throws Exception {
		// Posts to the Finance service rather than the order service used by the other methods.
		String server = "http://api.vendor.example/Finance.asmx";
		String method = "CourseClickLog";
		
		ApiResponse api;
		String uid = data.get("username") == null ? null : data.get("username").toString();
		if(uid == null || uid.length() == 0)
			api = actError("用户名不能为空！");
		else{
			api = post(server, method, data, token);
			// The response is converted with JsonUtil.getMap here, and stored under "log".
			Map<String, Object> rMap = JsonUtil.getMap(api.responseText());
			
			api.setResult("log", rMap);
			api.actSucc();
		}
		return api;
	}
	
}
