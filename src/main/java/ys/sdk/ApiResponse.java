/*
 * Holds the outcome of one API call. Transport-level fields are apiSucc, apiMessage and
 * statusCode, and action-level fields are actSucc and actMessage. It also keeps the raw reply text
 * and a case-sensitive map of named extra results. Strings start as "" and flags start as false,
 * so any field a caller does not set keeps these defaults.
 */
package ys.sdk;

import java.util.HashMap;
import java.util.Map;

public class ApiResponse {
	
	private String _responseText = "";
	public void setResponseText(String responseText) {
		_responseText = responseText;
	}
	public String responseText() {
		return _responseText;
	}
	
	private Boolean _apiSucc = false;
	/**
	 * 异常与否结果。
	 * <br>如果API调用时发生异常，则此值为false，否则为true
	 * @param apiSucc
	 */
	public void setApiSucc(Boolean apiSucc) {
		_apiSucc = apiSucc;
	}
	/**
	 * 异常与否结果。
	 * <br>如果API调用时发生异常，则此值为false，否则为true
	 */
	public Boolean apiSucc() {
		return _apiSucc;
	}
	
	private String _apiMessage = "";
	/**
	 * 如果API调用时异常（即ApiSucc值为false），则此属性中存放异常信息。
	 * @param apiMessage
	 */
	public void setApiMessage(String apiMessage) {
		_apiMessage = apiMessage;
	}
	
	/**
	 * 如果API调用时异常（即ApiSucc值为false），则此属性中存放异常信息。
	 */
	public String apiMessage() {
		return _apiMessage;
	}
	
	private String _statusCode = "";
	/**
	 * 设置API返回状态代码，状态定义可参考ActReqHandler中的定义
	 * @param statusCode
	 */
	public void setStatusCode(String statusCode) {
		_statusCode = statusCode;
	}
	/**
	 * 获取API返回的状态代码，状态定义可参考ActReqHandler中的定义
	 */
	public String statusCode() {
		return _statusCode;
	}
	
	private Boolean _actSucc = false;
	/**
	 * 动作执行成功标志。
	 * @param actSucc
	 */
	public void setActSucc(Boolean actSucc) {
		_actSucc = actSucc;
	}
	/**
	 * 动作执行成功标志。
	 */
	public Boolean actSucc() {
		return _actSucc;
	}
	
	private String _actMessage = "";
	public void setActMessage(String actMessage) {
		_actMessage = actMessage;
	}
	public String actMessage() {
		return _actMessage;
	}
	
	private Map<String, Object> _mapResults = new HashMap<String, Object>();
	/**
	 * 按名称保存一个结果值（键名区分大小写）
	 * @param resultName
	 * @param val
	 */
	public void setResult(String resultName, Object val) {
		_mapResults.put(resultName, val);
	}
	/**
	 * 按名称获取结果值（键名区分大小写），不存在时返回null
	 * @param resultName
	 * @return
	 */
	public <T> T getResult(String resultName) {
		// The cast is unchecked because the type is inferred from the caller's assignment. A
		// stored value of another type therefore fails with ClassCastException at that assignment,
		// not here.
		return (T) _mapResults.get(resultName);
	}
	
}
