/*
 * A named table of rows used as one parameter of an ActionRequest. Field names give the columns,
 * and each row is an Object array matched to them by position. writeJson emits the table as
 * {"n":name,"f":fields,"v":[[...],...]}. Readers look up columns through a name-to-index map built
 * once in the constructor, and a row may be shorter or longer than the field list.
 */
package ys.sdk.core;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ys.util.ArrayUtil;
import ys.util.StringUtil;

public class ActReqParam {
	
	private String _name;
	private String[] _fields;
	private Map<String, Integer> _dictFieldIndex;
	
	private List<Object[]> _values;
	
	public ActReqParam(String name, String[] fields){
		_dictFieldIndex = new ConcurrentHashMap<String, Integer>();
		_values = new ArrayList<Object[]>();
		_name = name;
		_fields = fields;
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				// If a field name appears twice, the later position wins.
				_dictFieldIndex.put(fields[i], i);
			}
		}
	}
	
	private String getName(){
		return _name;
	}
	
	/**
	 * 全部参数集合
	 * @return
	 */
	public String[] fields(){
		return _fields;
	}
	
	/**
	 * 获取一共有多少行数据
	 * @return
	 */
	public int count(){
		return _values.size();
	}
	
	
	/**
	 * 获取第i行，字段名为fieldName位置的数据
	 * @param index
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public Object get(int index, String fieldName) throws Exception
	{
		if (index < 0 || index > _values.size() -1)
			throw new Exception("index超出范围");
		if (!_dictFieldIndex.containsKey(fieldName))
			throw new Exception("字段" + fieldName + "不存在");
		int colIndex = _dictFieldIndex.get(fieldName);
		Object[] arr = _values.get(index);
		// A row shorter than the field list yields null for the missing columns: with fields
		// [a,b,c] and row [1,2], c gives null.
		if (colIndex > arr.length-1)
			return null;
		return arr[colIndex];
	}
	
	/**
	 * 取返回结果的第一个值
	 */
	public Object firstValue(){
		
		if (_values.size() == 0)
			return null;
		Object[] arr = _values.get(0);
		if (arr.length == 0)
			return null;
		return arr[0];
	}
	
	/**
	 * 对于返回多行的值，可以使用此方法获取指定的一行数据
	 * @param index
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> getMap(int index) throws Exception{
		
		if (index < 0)
			throw new Exception("index不能小于0");
		if (index > _values.size() - 1)
			throw new Exception("index超出范围");
		Object[] vals = _values.get(index);
		int valsLen = vals.length;
		Map<String, Object> map = new HashMap<String, Object>(valsLen);
		// Values beyond the field list are dropped: fields [a,b] with row [1,2,3] give {a=1,b=2}.
		int len = Math.min(valsLen, _fields.length);
		for (int i=0;i< len; i++) {
			String alias = _fields[i];
			map.put(alias, vals[i]);
		}
		return map;
	}
	
	/**
	 * 返回集合中第一个map对象数据
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> firstMap() throws Exception{
		return getMap(0);
	}
	
	public void addValues(Object[] vals){
		_values.add(vals);
	}
	public void addValues(List<Object> vals){
		// The list's elements are copied into a new array, so later changes to the list do not
		// reach the stored row.
		_values.add(vals.toArray(new Object[vals.size()]));
	}
	
	/**
	 * 返回paramName字段，索引为index数据
	 * @param index
	 * @param paramName
	 * @return
	 * @throws Exception
	 */
	public Object getValue(int index, String paramName) throws Exception{
		
		if (index < 0)
			throw new Exception("index不能小于0");
		if (index > _values.size() - 1)
			throw new Exception("index超出索引范围");
		if (!_dictFieldIndex.containsKey(paramName))
			throw new Exception("不存在字段名:" + paramName);
		int i = _dictFieldIndex.get(paramName);
		Object[] arr = _values.get(index);
		return i < arr.length ? arr[i] : null;
	}
	
	/**
	 * Any failure, whether a bad index or an unknown field, returns null, which cannot be told
	 * apart from a stored null.
	 */
	public Object tryGetValue(int index, String paramName)
	{
		Object o = null;
		try{
			o = this.get(index, paramName);
		} catch(Exception e){}
		
		return o;
	}
	
	public void writeJson(JsonWriter jw) throws IOException
	{
		jw.beginObject();
		// The name is left out when null or empty, but "f" and "v" are always written.
		if (!StringUtil.isNullOrEmpty(_name)) {
			jw.name("n").value(_name);
		}
		jw.name("f").value(ArrayUtil.join(",",_fields));
		
		jw.name("v");
		jw.beginArray();
		for(Object[] objs : _values){
			jw.beginArray();
			for(Object obj : objs){
				// Strings become JSON strings, and Integer, Double, Long and other Numbers become
				// JSON numbers. Booleans become JSON booleans, and null becomes JSON null;
				// instanceof is false for null, so it reaches that branch. Anything else is
				// written through toString.
				if(obj instanceof String){
					jw.value(obj.toString());
				}else if(obj instanceof Integer){
					jw.value(Integer.parseInt(obj.toString()));
				}
				else if(obj instanceof Boolean){
					jw.value(Boolean.parseBoolean(obj.toString()));
				}else if(obj instanceof Double){
					jw.value(Double.parseDouble(obj.toString()));
				}else if(obj instanceof Long){
					jw.value(Long.parseLong(obj.toString()));
				}else if(obj==null){
					jw.nullValue();
				}else if(obj instanceof Number){
					jw.value((Number)obj);
				}else{
					jw.value(obj.toString());
				}
			}
			jw.endArray();
		}
		jw.endArray();
		
		jw.endObject();
	}
	
	
	
	
}
