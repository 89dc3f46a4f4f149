/*
 * Sends queued ActionRequests to the server as one signed batch. execute serializes every queued
 * request into {"reqs":[...]} and wraps it in an envelope carrying the app key, a timestamp, the
 * session key and an MD5 sign. It then posts the envelope to the ApiInfo URL and parses the reply.
 * The reply's status, message and server time are kept on the handler, and each element of its rps
 * array is attached to the request at the same position. Requests must therefore be added before
 * execute and read back afterwards.
 */
package ys.sdk.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import ys.util.HttpRequestor;
import ys.util.StringUtil;

public class ActReqHandler{
	
	public static final String STATUS_OK = "OK";
	public final String STATUS_ERROR = "ERROR";
	public final String STATUS_SESSION_KEY_INVALID = "SESSION_KEY_INVALID";
	
	private String _status;
	private String _sessionKey;
	private String _message;
	private DateTime _remoteDateTime;
	
	private List<ActionRequest> _requests;
	
	private ApiInfo _apiInfo;
	
	public ActReqHandler(ApiInfo apiInfo)
	{
		_requests = new ArrayList<ActionRequest>();
		_apiInfo = apiInfo;
	}
	
	public ApiInfo getApiInfo()
	{
		return _apiInfo;
	}
	
	public List<ActionRequest> getRequests() {
		return _requests;
	}

	/**
	 * 调用状态
	 */
	public String getStatus()
	{
		return _status;
	}
	public void setStatus(String status)
	{
		_status = status;
	}
	
	/**
	 * SessionKey随机串
	 */
	public String getSessionKey()
	{
		return _sessionKey;
	}
	public void setSessionKey(String sessionKey)
	{
		_sessionKey = sessionKey;
	}
	
	/**
	 * 	调用时返回的信息
	 * @return
	 */
	public String getMessage()
	{
		return _message;
	}
	
	
	public DateTime	getRemoteDateTime()
	{
		return _remoteDateTime;
	}
	
	/**
	 * 添加行为请求
	 * @param action
	 * @return
	 * @throws Exception 
	 */
	public ActionRequest addRequest(String action) throws Exception
	{
		ActionRequest req = new ActionRequest(action);
		addRequest(req);
		return req;
	}
	
	public void addRequest(ActionRequest req)
	{
		_requests.add(req);
	}
	
	/**
	 * 执行行为请求，不带SessionKey
	 * @throws Exception
	 */
	public void execute() throws Exception
	{
		execute(null);
	}
	
	/**
	 * 执行行为请求，发送数据前将请求字符串写入数据
	 * @param sessionKey SESION随机串
	 * @throws Exception
	 */
	public void execute(String sessionKey) throws Exception
	{
		if (sessionKey == null)
		{
			sessionKey = "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		StringWriter sw = new StringWriter();
		JsonWriter jw = new JsonWriter(sw);
		
		jw.beginObject();
		jw.name("reqs");
		jw.beginArray();
		
		for(ActionRequest req : _requests){
			req.writeJson(jw);
		}
		
		jw.endArray();
		jw.endObject();
		
		String jsonString = sw.toString();
		jw.close();
		sw.close();
		
		// The same timestamp string is used both in the sign and in the envelope.
		String timestamp = DateTime.now().format("yyyy-MM-dd HH:mm:ss");
		String sign = generateSign(timestamp, jsonString);
		
		ApiInfo apiInfo = this.getApiInfo();
		
		// The envelope is "#" appKey "|" timestamp "|" sessionKey "|" sign "$" followed by the
		// JSON. With key "k" and no session key it reads #k|<timestamp>||<sign>${"reqs":[...]}.
		sb.append("#");
		sb.append(apiInfo.getAppKey()).append("|");
		sb.append(timestamp).append("|");
		sb.append(sessionKey).append("|");
		sb.append(sign).append("$");
		sb.append(jsonString);
		
		InputStream stream = HttpRequestor.post(apiInfo.getUrl(), sb.toString());
		
		try {
			readActionResponses(stream);
		} finally {
			stream.close();
		}
	}
	
	private void readActionResponses(InputStream stream) throws IOException, ParseException
	{
		JsonReader jr = new JsonReader(new InputStreamReader(stream, "utf-8"));
		jr.beginObject();
		
		while (jr.hasNext()) {	
			String propName = jr.nextName();
			// Property names are compared case-insensitively. Fields absent from the reply keep
			// their previous values, which are null on a fresh handler.
			if (propName.equalsIgnoreCase("st")) {
				_status = jr.nextString();
			}
			else if (propName.equalsIgnoreCase("msg")) {
				_message = jr.nextString();
			}
			else if (propName.equalsIgnoreCase("dt")) {
				String str = jr.nextString();
				_remoteDateTime = DateTime.parse(str);
			}
			else if(propName.equalsIgnoreCase("rps")){//actionresponse
				// Responses are assigned by position, so the reply's rps order must follow the
				// order of _requests.
				int i=0;
				jr.beginArray();
				while(jr.hasNext()){
					ActionResponse res = new ActionResponse(this);
					res.readInput(jr); 
					ActionRequest req = _requests.get(i);
					req.setResponse(res);
					i++;
				}
				jr.endArray();
			}
		}
		
		jr.endObject();
	}
	
	private String generateSign(String timestamp, String jsonString)
	{
		ApiInfo apiInfo = this.getApiInfo();
		
		StringBuilder sbSource = new StringBuilder();
		
		sbSource.append(apiInfo.getAppKey()).append("|");
		sbSource.append(timestamp).append("|");
		sbSource.append(apiInfo.getAppSecret()).append("|");
		sbSource.append(jsonString);
		
		// The whole source is lowercased before hashing, app secret and JSON included; its form is
		// appKey|timestamp|appSecret|json. The secret goes only into this hash and does not appear
		// in the envelope.
		String srcStr = sbSource.toString().toLowerCase();
		String sign = StringUtil.md5(srcStr);
		return sign.toLowerCase();
	}
}
