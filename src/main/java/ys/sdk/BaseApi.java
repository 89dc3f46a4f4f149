/*
 * Base class for API clients, offering two ways to call the server. execute wraps one
 * ActionRequest in an ActReqHandler call and maps the returned status and action result into an
 * ApiResponse. post sends form-encoded parameters to url/method and returns the raw reply text.
 * createApiClient builds a subclass instance with a fixed ApiInfo. The sign helpers take an MD5 of
 * the sorted, URL-encoded parameters plus a fixed salt; they differ in which parts are lowercased
 * and in whether the result is stored as params["sign"] or returned.
 */
package ys.sdk;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ApiInfo;
import ys.util.HttpRequestor;
import ys.util.IOUtil;
import ys.util.StringUtil;

public class BaseApi {
	
	private ApiInfo _apiInfo;
	public void setApiInfo(ApiInfo apiInfo) {
		_apiInfo = apiInfo;
	}
	public ApiInfo getApiInfo() {
		return _apiInfo;
	}
	
	/**
	 * 使用ActReqHandler封装的请求方式
	 * @param req
	 * @return
	 * @throws Exception
	 */
	protected ApiResponse execute(ActionRequest req) throws Exception {
		return execute(req, null);
	}
	
	/**
	 * 使用ActReqHandler封装的请求方式
	 * @param req
	 * @param sessionKey
	 * @return
	 * @throws Exception
	 */
	protected ApiResponse execute(ActionRequest req, String sessionKey) throws Exception {
		// Each call builds a fresh handler from _apiInfo, so setApiInfo must have been called
		// first; no handler state carries over between calls.
		if (_apiInfo == null)
			throw new Exception("未设置ApiInfo");

		ActReqHandler arh = new ActReqHandler(_apiInfo);
		arh.addRequest(req);
		if (sessionKey != null && sessionKey.length() > 0)
			arh.execute(sessionKey);
		else
			arh.execute();

		ApiResponse apiRes = new ApiResponse();
		String status = arh.getStatus();
		apiRes.setStatusCode(status);
		apiRes.setApiMessage(arh.getMessage());

		// Only status "OK" marks the call as succeeded. Any other status leaves apiSucc and
		// actSucc at false, while the server's status and message are still copied.
		if (arh.getStatus().equals("OK")) {
			apiRes.setApiSucc(true);
			// The handler has attached the reply for this request to req itself, matched by its
			// position in the reply's rps array.
			ActionResponse res = req.response();
			apiRes.setActMessage(res.message());
			if (res.succ()) {
				apiRes.setActSucc(true);
			}
		}

		return apiRes;
	}
	
	protected ApiResponse post(String url, String method,Map<String, Object> params)
			throws Exception {
		return post(url, method,params, null);
	}

	protected ApiResponse post(String url, String method,Map<String, Object> params,
			String sessionKey) throws Exception {
		
		// This writes into the caller's map, so the entry stays there after the call. A null
		// session key is sent as an empty value.
		params.put("sessionkey", sessionKey == null ? "" : sessionKey);
		
		 url = url+"/"+method;
		 StringBuilder sbPostData = new StringBuilder();
		 
		 Boolean isFirst = true;
		 // Pairs follow the map's iteration order and are joined by '&'. Only values are
		 // URL-encoded in UTF-8; keys go out as they are. For {a:"x y"} with no session key, the
		 // body holds a=x+y and sessionkey= in map order. A null value throws NullPointerException
		 // at toString.
		 for (String key : params.keySet()) {
		     if (isFirst)
		         isFirst = false;
		     else
		    	 sbPostData.append("&");
		     
		     Object val = params.get(key);
		     String valStr = val.toString();
		     sbPostData.append(key + "=" + URLEncoder.encode(valStr, "UTF-8"));
		   
		 }
		 
		InputStream stream = HttpRequestor.post(url, sbPostData.toString());
		
		String responseText;
		// The stream is closed even if reading fails. The text is stored unparsed, both success
		// flags are set true once it is read, and statusCode stays empty.
		try {
			responseText = IOUtil.inputStreamToString(stream);
		} finally {
			stream.close();
		}
		
		ApiResponse apiRes = new ApiResponse();
		
		apiRes.setApiSucc(true);
		apiRes.setResponseText(responseText);
		apiRes.setActSucc(true);
		
		return apiRes;
	}

	/**
	 * Only the transport side is set; actSucc keeps its false default.
	 */
	protected ApiResponse sysError(String msg) {
		ApiResponse res = new ApiResponse();
		res.setApiSucc(false);
		res.setApiMessage(msg);
		return res;
	}

	/**
	 * Only the action side is set; apiSucc also keeps its false default.
	 */
	protected ApiResponse actError(String msg) {
		ApiResponse res = new ApiResponse();
		res.setActSucc(false);
		res.setActMessage(msg);
		return res;
	}

	/**
	 * tClass needs a public no-argument constructor, otherwise getConstructor throws
	 * NoSuchMethodException. This instance's own ApiInfo is not used; each client gets a new
	 * ApiInfo with the fixed key, secret and URL.
	 */
	public <T extends BaseApi> T createApiClient(Class tClass) throws Exception {
		Constructor localConstructor = tClass.getConstructor(new Class[] {});
		T o = (T) localConstructor.newInstance();
		ApiInfo apiInfo = new ApiInfo();
		apiInfo.setAppKey("YOUR_APP_KEY");
		apiInfo.setAppSecret("YOUR_APP_SECRET");
		apiInfo.setUrl("http://api.example/Handler.ashx");
		o.setApiInfo(apiInfo);
		return o;
	}

	
	public void setSign(Map<String, Object> params){
		
		 // Keys are sorted in natural string order, so the sign does not depend on map order. An
		 // existing "sign" entry is included, so signing the same map twice gives a different
		 // value.
		 Object[] array = params.keySet().toArray(); 
		
		 Arrays.sort(array);
		 StringBuilder result = new StringBuilder();
		
		for(int i=0;i<array.length; i++){
			Log.d(null, "key====="+array[i]+params.get(array[i]));
			result.append(array[i]);
			result.append("=");
			result.append(params.get(array[i]));
			result.append("&");
		}
		String md5str = result.toString();
		
		result = new StringBuilder();
		// Only this second string is signed: sorted pairs of the form k=encoded(v)&, keeping the
		// trailing '&'. The whole string, keys and percent escapes included, is lowercased before
		// the salt is appended. For example, {b:"X Y", a:"1"} gives "a=1&b=X+Y&", which is signed
		// as "a=1&b=x+y&" plus salt. A null value throws NullPointerException, which this catch
		// does not cover.
		for(int i=0;i<array.length; i++){
			result.append(array[i]);
			result.append("=");
			try {
				result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result.append("&");
		}
		md5str = result.toString();
		md5str =md5str.toLowerCase();
		md5str = md5str + "YOUR_SIGN_SALT";
		String sign = StringUtil.md5(md5str);
		params.put("sign", sign);
		Log.v("sign", sign);
	}
	
	public void setSignModifyPassword(Map<String, Object> params){
		Object[] array = params.keySet().toArray(); 
		
		 Arrays.sort(array);
		 StringBuilder result = new StringBuilder();
		
		// Builds the same sorted, encoded pairs as setSign but lowercases nothing, so "X Y" is
		// signed as X+Y.
		for(int i=0;i<array.length; i++){
			result.append(array[i]);
			result.append("=");
			try {
				result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result.append("&");
		}
		result.append("YOUR_SIGN_SALT");
		
		String md5str = result.toString();
		md5str= StringUtil.md5(md5str);
		Log.v("modifypassword_md5", md5str);
		params.put("sign", md5str);
	}
	
	

	
	
	public void setSignSendEmail(Map<String, Object> params){
		
		Object[] array = params.keySet().toArray(); 
		
		 Arrays.sort(array);
		 StringBuilder result = new StringBuilder();
		
		for(int i=0;i<array.length; i++){
			result.append(array[i]);
			result.append("=");
			try {
				// Only the encoded value is lowercased; keys keep their case. Because any
				// Exception is caught, a null value prints a stack trace and contributes just
				// "key=&".
				String Paramvalue = URLEncoder.encode(params.get(array[i]).toString(),"utf-8");
				Paramvalue = Paramvalue.toLowerCase();
				result.append(Paramvalue);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			result.append("&");
		}
		result.append("YOUR_EMAIL_SIGN_SALT");
		
		String md5str = result.toString();
		md5str= StringUtil.md5(md5str);
		Log.v("modifypassword_md5", md5str);
		params.put("sign", md5str);
	}
	
	
	
	
	public  String generateSignWithChinese(Map<String, Object> params){
		
		 Object[] array = params.keySet().toArray(); 
		
		 Arrays.sort(array);
		 StringBuilder result = new StringBuilder();
		
		for(int i=0;i<array.length; i++){
			Log.d(null, "key====="+array[i]+params.get(array[i]));
			result.append(array[i]);
			result.append("=");
			result.append(params.get(array[i]));
			result.append("&");
		}
		String md5str = result.toString();
		
		result = new StringBuilder();
		for(int i=0;i<array.length; i++){
			result.append(array[i]);
			result.append("=");
			try {
				
				// Lowercasing applies only to values for which StringUtil.checkChs is true or that
				// contain '|' or '~', and it affects letters and escapes alike. So "A|B" is signed
				// as a%7cb, while "AB" stays AB. The sign is returned and params is left
				// unchanged.
				if(StringUtil.checkChs(params.get(array[i]).toString()) 
						||  params.get(array[i]).toString().contains("|")
						||  params.get(array[i]).toString().contains("~"))
				{
					
					result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8").toLowerCase());
				}else
				{
					result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8"));
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result.append("&");
		}
		
		result.append("YOUR_SIGN_SALT");
		
		
		md5str = result.toString();
		
		String sign = StringUtil.md5(md5str);
		
		return sign;
	}
	
	
	public  String generateSignWithScheduled(Map<String, Object> params){
		
		 Object[] array = params.keySet().toArray(); 
		
		 Arrays.sort(array);
		 StringBuilder result = new StringBuilder();
		
		for(int i=0;i<array.length; i++){
			Log.d(null, "key====="+array[i]+params.get(array[i]));
			result.append(array[i]);
			result.append("=");
			result.append(params.get(array[i]));
			result.append("&");
		}
		String md5str = result.toString();
		
		result = new StringBuilder();
		for(int i=0;i<array.length; i++){
			result.append(array[i]);
			result.append("=");
			try {
				
				{
					// Every encoded value is lowercased here, so "AB" is signed as ab. The sign is
					// returned, not stored.
					result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8").toLowerCase());
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result.append("&");
		}
		
		result.append("YOUR_SIGN_SALT");
		
		
		md5str = result.toString();
		
		String sign = StringUtil.md5(md5str);
		
		return sign;
	}
	
	
	
	public void setSignhavechina2(Map<String, Object> params){
		
		 Object[] array = params.keySet().toArray(); 
		
		 Arrays.sort(array);
		 StringBuilder result = new StringBuilder();
		
		for(int i=0;i<array.length; i++){
			Log.d(null, "key====="+array[i]+params.get(array[i]));
			result.append(array[i]);
			result.append("=");
			result.append(params.get(array[i]));
			result.append("&");
		}
		String md5str = result.toString();
		
		result = new StringBuilder();
		for(int i=0;i<array.length; i++){
			result.append(array[i]);
			result.append("=");
			try {
				
				// Uses the same rule as generateSignWithChinese with ',' added to the trigger
				// characters, so "A,B" becomes a%2cb. Unlike that method, the sign is put into
				// params as "sign".
				if(StringUtil.checkChs(params.get(array[i]).toString()) 
						||  params.get(array[i]).toString().contains("|")
						||  params.get(array[i]).toString().contains("~")
						||  params.get(array[i]).toString().contains(","))
				{
					
					result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8").toLowerCase());
				}else
				{
					result.append(URLEncoder.encode(params.get(array[i]).toString(),"UTF-8"));
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result.append("&");
		}
		
		result.append("YOUR_SIGN_SALT");
		
		
		md5str = result.toString();
		
		String sign = StringUtil.md5(md5str);
		params.put("sign", sign);
	}
}
