/*
 * Holds one named action and its parameter tables. writeJson serializes it as
 * {"act":action,"prms":[...]} inside ActReqHandler's batch, and after the handler runs, the
 * server's reply is available through response(). Parameters are kept in insertion order for
 * serialization and by name for lookup.
 */
package ys.sdk.core;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.util.StringUtil;

public class ActionRequest {

	private String _action;
	private ActionResponse _response;
	private List<ActReqParam> _listParams;
	private Map<String, ActReqParam> _mapParams;

	public ActionRequest(String action) throws Exception
	{
		_listParams = new ArrayList<ActReqParam>();
		_mapParams = new HashMap<String, ActReqParam>();

		if (StringUtil.isNullOrEmpty(action))
			throw new Exception("action参数不能为空");

		_action = action;
	}

	/**
	 * 行为名
	 * @return
	 */
	public String getAction() {
		return _action;
	}

	public void setAciton(String action) {
		_action = action;
	}

	/**
	 * 调用行为之后的返回值
	 * @return
	 */
	public ActionResponse response() {
		return _response;
	}

	public void setResponse(ActionResponse response) {
		_response = response;
	}

	/**
	 * 当前参数字典
	 * @return
	 */
	public Map<String, ActReqParam> params() {
		return _mapParams;
	}

	/**
	 * 添加参数名与值，并且作为一个参数对
	 * @param name
	 * @param map
	 * @return
	 */
	public ActionRequest addParam(String name, Map<String, Object> map) {
		List<String> fields = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for(Map.Entry<String, Object> entry : map.entrySet())
		{
			fields.add(entry.getKey().toString());
			// Each map becomes a one-row table whose values are turned into strings, with null
			// kept as null, so they are sent as JSON strings. Column order follows the map's
			// iteration order.
			values.add(entry.getValue() == null ? null : entry.getValue().toString());
		}
		
		ActReqParam param = new ActReqParam(name, fields.toArray(new String[fields.size()]));

		param.addValues(values);

		_listParams.add(param);
		// Reusing a name keeps both tables in the list, so both are sent, while lookup by name
		// returns the newer one.
		_mapParams.put(name, param);

		return this;
	}

	/**
	 * 获取第一条数据集
	 * @return
	 */
	public ActReqParam firstParam() {
		return (this._listParams.size() > 0) ? this._listParams.get(0) : null;
	}

	/**
	 * 根据参数名称，判断是否存在此参数，如果存在返回参数集合，否则为null
	 * @param paramName
	 * @return
	 */
	public ActReqParam getParam(String paramName) {
		return !this._mapParams.containsKey(paramName) ? null : this._mapParams.get(paramName);
	}
	
	public void addValues(String[] vals){
	}
	
	public void writeJson(JsonWriter jw) throws IOException
	{
		jw.beginObject();
		jw.name("act").value(_action);
		jw.name("prms");
		jw.beginArray();
		
		for(ActReqParam param : _listParams){
			param.writeJson(jw);
		}
		
		jw.endArray();
		jw.endObject();
	}
}
