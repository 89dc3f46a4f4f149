/*
 * Holds the outcome of an action call: a status code, an optional message and an ordered list of
 * named result tables parsed from a compact JSON object. readInput matches keys s, m and r
 * case-insensitively and passes the r array to readResults, which builds one ActionResult per
 * entry and fills its rows. Results go into a list that keeps their order and, when named, into a
 * map for lookup; a later result with the same name replaces the earlier one in the map, but both
 * stay in the list.
 */
package ys.sdk.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.util.StringUtil;

public class ActionResponse {
	
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR = 0;
	
	/**
	 * Defaults to STATUS_OK, so a payload with no s key reads as success.
	 */
	private int _statusCode = STATUS_OK;
	private String _message = null;
	private List<ActionResult> _listResult = new ArrayList<ActionResult>();
	private Map<String, ActionResult> _mapResult = new HashMap<String, ActionResult>();
	
	private ActReqHandler actReqHandler;
    public ActionResponse(ActReqHandler arh) {
    	actReqHandler = arh;
    }
    
    public int statusCode(){
    	return _statusCode;
    }
    
    public Boolean succ(){
    	return _statusCode == STATUS_OK ? true : false;
    }
    
    public String message(){
    	return _message;
    }
    
    public List<ActionResult> results(){
    	return _listResult;
    }
    
    public Boolean hasResults(){
    	return _listResult.size() > 0 ? true : false;
    }
    
    /**
     * Throws IndexOutOfBoundsException when there are no results, so check hasResults first.
     */
    public ActionResult firstResult(){
    	return _listResult.get(0);
    }
    
    public ActionResult addResult(String name, String fileds) {
    	ActionResult ar = new ActionResult(name, fileds);
    	addResult(ar);
    	return ar;
    }
    
    /**
     * A result with a null or empty name goes only into the list, so getResult and hasResult
     * cannot find it.
     */
    public void addResult(ActionResult result) {
		_listResult.add(result);
		String name = result.getName();
		if(!StringUtil.isNullOrEmpty(name)){
			_mapResult.put(name, result);
		}
	}
    
    public int resultCount(){
    	return _listResult.size();
    }
    
    public Boolean hasResult(String name){
    	return _mapResult.containsKey(name);
    }
    
    public ActionResult getResult(String name){
    	return _mapResult.get(name);
    }
    
    
    public void readInput(JsonReader jr) throws IOException {
    	jr.beginObject();
    	while (jr.hasNext()) {
	    	String propName = jr.nextName();
	    	if(propName.equalsIgnoreCase("s")){
	    		_statusCode = jr.nextInt();
	    	} else if(propName.equalsIgnoreCase("m")){
	    		_message = jr.nextString();
		    } else if(propName.equalsIgnoreCase("r")){
		    	readResults(jr);
		    }
    	}
    	jr.endObject();
    }
    
    /**
     * Expects an array of objects with n (name), f (comma-separated field names) and v (an array
     * of row arrays). The result is created when v is read, so f must come before v; otherwise
     * fields is still "" and splits to one empty field name.
     */
    public void readResults(JsonReader jr) throws IOException {
    	String rsName = "";
    	String fields = "";
    	jr.beginArray();
    	while (jr.hasNext()) {
    		jr.beginObject();
    		// Reset for each object so one entry's name and fields do not carry over into the
    		// next.
    		rsName = "";
    		fields = "";
	    	while (jr.hasNext()) {
		    	String propName = jr.nextName();
		    	if(propName.equalsIgnoreCase("n")){
		    		rsName = jr.nextString();
		    	} else if(propName.equalsIgnoreCase("f")){
		    		fields = jr.nextString();
			    } else if(propName.equalsIgnoreCase("v")){
			    	String[] arrFields = fields.split(",");
			    	ActionResult result = new ActionResult(rsName, arrFields);
			    	_listResult.add(result);
			    	if(StringUtil.isNullOrEmpty(rsName) == false){
						_mapResult.put(rsName, result);
					}
			    	jr.beginArray();
			    	while (jr.hasNext()) {
			    		jr.beginArray();
			    		// Row width is fixed by the field count, so a row must not have more cells
			    		// than there are fields; a shorter row leaves its trailing slots null.
			    		Object[] arrObj = new Object[arrFields.length];
			    		int i = 0;
			    		while (jr.hasNext()) {
			    			// Gson's nextString also returns numbers as their text, so numeric
			    			// cells are stored as String. Booleans fall through to nextBoolean,
			    			// and a JSON null is consumed by nextNull and leaves the slot null.
			    			try{
			    				arrObj[i] = jr.nextString();
			    			} catch (Exception e){
			    				try{
				    				arrObj[i] = jr.nextInt();
				    			} catch (Exception e1){
				    				try{
					    				arrObj[i] = jr.nextDouble();
					    			} catch (Exception e2){
					    				try{
						    				arrObj[i] = jr.nextLong();
						    			} catch (Exception e3){
						    				try{
							    				arrObj[i] = jr.nextBoolean();
							    			} catch (Exception e4){
							    				jr.nextNull();
							    			}
						    			}
					    			}
				    			}
			    			}
			    			i += 1;
			    		}
			    		jr.endArray();
			    		result.addValues(arrObj);
			    	}
			    	jr.endArray();
			    }

	    	}
	    	jr.endObject();
    	}
    	jr.endArray();
    }
}
