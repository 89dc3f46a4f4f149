/*
 * Stores one result table as a list of field names and a list of rows whose entries line up with
 * those fields by position. getMap and getList turn rows into field-to-value maps.
 */
package ys.sdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionResult {

	private List<Object[]> _values = new ArrayList<Object[]>();
	private String _name;
	private String[] _fields;
	
	public ActionResult(String name, String fields) {
		_name = name;
		// For example, "id,name" gives two fields, and an empty string gives one empty field name.
		_fields = fields.split(",");
	}
	
	public ActionResult(String name, String[] fields) {
		_name = name;
		_fields = fields;
	}
	
	public String getName(){
		return _name;
    }
    
    public String[] fields(){
    	return _fields;
    }
    
    public int count(){
    	return _values.size();
    }
    
    public HashMap<String, Object> getMap(int index) throws Exception{
    	if(index < 0){
    		throw new Exception("index不能小于0");
    	}
    	// Valid indexes run from 0 to count()-1, so on an empty table every index fails here.
    	if(index > _values.size() - 1){
    		throw new Exception("index超出索引范围");
    	}
       	HashMap<String, Object> map = new HashMap<String, Object>();
    	Object[] arr = _values.get(index);
    	int i = 0;
    	for(String field : _fields){
    		// Fields past the end of a short row map to null, and row entries beyond the last
    		// field are ignored.
    		if(i < arr.length){
    			map.put(field, arr[i]);
    		}
    		else{
    			map.put(field, null);
    		}
    		i += 1;
    	}
    	return map;
    }
	
    public List<HashMap<String, Object>> getList() throws Exception{
    	int count = count();
    	List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    	for(int i = 0; i < count; i++){
    		HashMap<String, Object> map = getMap(i);
    		list.add(map);
    	}
    	return list;
    }
    
    public void addValues(Object[] vals) {
		_values.add(vals);
	}

}
