/*
 * Mutable settings holder for an app key, app secret, URL and an HTTP-request flag; every field
 * starts null except the flag, which starts true.
 */
package ys.sdk.core;

public class ApiInfo {
	private String _appKey;
	private String _appSecret;
    private String _url;	
    /**
     * This is a boxed Boolean, so setIsHttpRequest(null) is accepted and getIsHttpRequest then
     * returns null.
     */
    private Boolean _isHttpRequest = true;
    
    public void setAppKey(String appKey){
    	_appKey = appKey;
    }
    
    public String getAppKey(){
    	return _appKey;
    }
    
    public void setIsHttpRequest(Boolean isHttpRequest) {
    	_isHttpRequest = isHttpRequest;
    }
    
    public Boolean getIsHttpRequest(){
    	return _isHttpRequest;
    }

    
    public void setAppSecret(String appSecret){
    	_appSecret = appSecret;
    }
    
    public String getAppSecret(){
    	return _appSecret;
    }
	
	public void setUrl(String url){
		_url = url;
	}
	
	public String getUrl(){
		return _url;
	}
}
