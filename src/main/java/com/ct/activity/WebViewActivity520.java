/*
 * Shows a web page from the intent's "title" and "url" extras, watches its links and titles, and
 * handles leaving the page. onCreate posts handler message 0, so the views and the WebView are set
 * up on the main thread after onCreate returns. Three routes lead to the same exit logic: the back
 * key, the back button, and an intercepted "adaction=openapp&view=back" link. That logic either
 * finishes at once or, when the user is logged in, fetches the profile on a worker thread. Worker
 * runnables report only through handler message codes, and the handler then hides the progress
 * bar, clears is_loading and decides whether to finish. Login state and the token travel between
 * steps through the spinfo preferences.
 */
package com.ct.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.umeng.message.PushAgent;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

public class WebViewActivity520 extends Activity implements View.OnClickListener{
	
	private View layout_back;
	private TextView tv_webview;
	private WebView webview;
	private ProgressBar pb_loading;
	
	/**
	 * Both come from the intent extras; url is the first page loaded, and title is shown in
	 * tv_webview.
	 */
	private String url,title;
	
	/**
	 * Written by get_face on a worker thread and read by handler case 6 to refresh MainActivity.
	 */
	private Bitmap face_bitmap;
	
	private SharedPreferencesInfo spinfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		MyApplication.getInstance().addActivity(this);

		//推送的设置
		PushAgent.getInstance(this).onAppStart();
		
		spinfo=new SharedPreferencesInfo(this);
		
		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		// Setup runs from handler case 0, so webview and the other views stay null until the main
		// looper handles this message.
		handler.sendEmptyMessage(0);
		
	}
	/**
	 * Message codes: 0 sets up views; 1 means profile data was saved on exit and starts the avatar
	 * download; 2 means the exit fetch failed, so it shows a toast and finishes; 3 and 4 end a
	 * login fetch and keep the page open; 6 and 7 refresh MainActivity with or without an avatar
	 * and then finish.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initWebView();
				break;
			case 1:
				// is_loading stays true across the avatar download and is cleared only when case 6
				// or 7 arrives.
				new Thread(get_face).start();
				break;
			case 2:
				Toast.makeText(WebViewActivity520.this, "更新用户信息失败", Toast.LENGTH_SHORT).show();
				pb_loading.setVisibility(View.GONE);
				is_loading = false;
				finish();
				break;
			case 3:
				pb_loading.setVisibility(View.GONE);
				is_loading = false;
				break;
			case 4:
				Toast.makeText(WebViewActivity520.this, "更新用户信息失败", Toast.LENGTH_SHORT).show();
				pb_loading.setVisibility(View.GONE);
				is_loading = false;
				break;
			case 6:// 表示刷新用户主页面
					MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"),face_bitmap);
					pb_loading.setVisibility(View.GONE);
					is_loading = false;
					finish();
				break;
			case 7:
				MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"),null);
				pb_loading.setVisibility(View.GONE);
				is_loading = false;
				finish();
				break;
			}
			
		}
		
	};
	
	private void init(){
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_webview);
		tv_webview = (TextView) findViewById(R.id.tv_webview);
		tv_webview.setText(title);
	}
	 /**
	  * Consumes back-key presses: it goes back in page history if it can, otherwise it runs the
	  * exit logic. Other keys go to the default handling.
	  */
	 public boolean onKeyDown(int keyCode,KeyEvent event){  
		  boolean is=true;
		  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {     
		   // On that one fixed page, history is skipped even when canGoBack is true, so back
		   // always leads to the exit logic there.
		   if(webview.canGoBack()&&!webview.getUrl().equalsIgnoreCase("http://m.mediaapp.example/ext-Vipexperience.htm")){  
			  
			    webview.goBack();     
			   }  else{
				   
				   // While a fetch is in flight, further back presses are ignored, so only one
				   // worker thread starts per exit.
				   if(!is_loading){
					   
					   // Logged-in exit chain: stored token → get_userdate → message 1 → get_face
					   // → message 6 or 7 → finish.
					   if(spinfo.loadBoolean("is_login")){
							pb_loading.setVisibility(View.VISIBLE);
							is_loading = true;
							sessionkey = spinfo.loadString("token");
							new Thread(get_userdate).start();
						}else{
						   finish();
						}
				   }
				   
			  }
		 }else{
			  is = super.onKeyDown(keyCode, event);
		  }
		  return is;
	 }
	private void initWebView(){
		webview = (WebView) findViewById(R.id.wv_webview);
		WebSettings webSettings = webview.getSettings();  
		webSettings.setJavaScriptEnabled(true);
		// Pages are always fetched fresh, so a title that carries a login result is not served
		// from cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.requestFocusFromTouch();
		
		webview.setWebViewClient( new WebViewClient() {  
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Decodes percent-escapes first, so an encoded "adaction" parameter is still
				// found.
				String myurl = URLDecoder.decode(url);
				int actionindex = myurl.indexOf("adaction");
				if(actionindex>=0){
					admap.clear();
					
					// Keeps the text from "adaction" onward. For example,
					// "...?x=1&adaction=openapp&view=back" becomes "adaction=openapp&view=back",
					// which fills admap with adaction→openapp and view→back; "x=1" is dropped.
					String str_actioncode = myurl.substring(actionindex);
					
					if(str_actioncode.indexOf("=")>0){
						String [] str_parameter = str_actioncode.split("&");
						
						String [][] str_key_value = new String[str_parameter.length][2];
						
						for (int i = 0; i < str_key_value.length; i++) {
							if(str_parameter[i].indexOf("=")>0){
								// The split limit of 2 keeps any later '=' inside the value, so
								// "a=b=c" gives key "a" and value "b=c".
								str_key_value[i] = str_parameter[i].split("=", 2);
								admap.put(str_key_value[i][0], str_key_value[i][1]);
							}
						}
					}
					// If "adaction" or "view" is missing, get returns null and toString throws;
					// the catch then loads the link as an ordinary page.
					try {
						if(admap.get("adaction").toString().equalsIgnoreCase("openapp")){
							// view=back triggers the same exit logic as the back key.
							if(admap.get("view").toString().equalsIgnoreCase("back")){
								if(!is_loading){
									if(spinfo.loadBoolean("is_login")){
										pb_loading.setVisibility(View.VISIBLE);
										is_loading = true;
										sessionkey = spinfo.loadString("token");
										new Thread(get_userdate).start();
									}else{
										finish();
									}
								}
							}else{//没有关闭该窗口，则正常请求网页链接
								view.loadUrl(url);
							}
						}else{//adaction不是openapp，则正常请求网页链接
							view.loadUrl(url);
						}
							
					} catch (Exception e) {
						view.loadUrl(url);
					}
				}else{//正常的请求网页链接
					view.loadUrl(url);
				}
				// Returning true means the WebView never follows a link by itself; every link that
				// does not exit is loaded again through loadUrl.
				return true;
			
			}  
			       
            //页面加载完过
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pb_loading.setVisibility(View.GONE);
			}
			
			//页面开始加载
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pb_loading.setVisibility(View.VISIBLE);
			} 	
		});
		//设置Web视图  
        webview.setWebChromeClient(new WebChromeClient() {  
            //获取Web页中的进度，可用来更新进度条  
            public void onProgressChanged(WebView view, int newProgress) {  
                super.onProgressChanged(view, newProgress);  
            }  
            
            //获取Web页中的标题
            public void onReceivedTitle(WebView view, String title) {
            	
            	super.onReceivedTitle(view, title);

            	// The title must look like "OK:<key>". The first two characters are compared, the
            	// third is skipped as a separator, and the rest is the key. For example,
            	// "OK:abc123" gives sessionkey "abc123". The length check keeps substring(3)
            	// within range.
            	if(title.length()>=3){
            		
            		// 只认登录页（sso.example）的 "OK:<sessionkey>" 标题
            		if(title.substring(0, 2).equalsIgnoreCase("OK")&&view.getUrl()!=null&&"sso.example".equalsIgnoreCase(Uri.parse(view.getUrl()).getHost())){
            			
            			sessionkey = title.substring(3);
                		spinfo.saveString("token", sessionkey);
                		
                		CookieSyncManager.createInstance(getApplicationContext());
                		String cookiestr = CookieManager.getInstance().getCookie(view.getUrl());
                		// A missing or empty cookie only shows a toast; the login fetch below
                		// still starts.
                		if(cookiestr == null || cookiestr.equalsIgnoreCase("")){
                			Toast.makeText(WebViewActivity520.this, getResources().getString(R.string.hint_read_cookie_fail), Toast.LENGTH_SHORT).show();
                		}else{
                			String [] ss = cookiestr.split(";");
                    		int po;
                    		HashMap<String,String> data = new HashMap<String, String>();
                    		for (String t : ss) {
                    			// Each "name=value" piece is split at its first '=', and spaces
                    			// are removed from the name.
                    			po = t.indexOf("=");
                    			data.put(t.substring(0,po).replace(" ", ""), t.substring(po+1));
                    		}
                		}
                		
                		pb_loading.setVisibility(View.VISIBLE);
    					is_loading = true;
                		// Unlike get_userdate, this fetch ends with message 3 or 4, so the page
                		// stays open after login.
                		new Thread(get_userdate2).start();
            			
            		}
            		
            	}
            }
        });
		webview.loadUrl(url);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			// The back button shares the back key's guard and exit logic.
			if(!is_loading){
				   
				   if(spinfo.loadBoolean("is_login")){
						pb_loading.setVisibility(View.VISIBLE);
						is_loading = true;
						sessionkey = spinfo.loadString("token");
						new Thread(get_userdate).start();
					}else{
					   finish();
					}
			   }
			break;

		default:
			break;
		}
	}
	/**
	 * Reused across intercepted links and cleared at each one that contains "adaction", so keys
	 * from earlier links do not carry over.
	 */
	private Map<String,String> admap = new HashMap<String,String>(); 
	
/**
 * Set before any fetch thread starts and cleared by every handler case from 2 onward.
 */
private boolean is_loading = false;//防止快速点击
	
	/**
	 * Filled from the stored token before get_userdate, or from the page title before
	 * get_userdate2. Both runnables send it with the request.
	 */
	private String sessionkey = "";
	
	//请求用户信息并刷新用户主页
	public Runnable get_userdate = new Runnable() { 
		// Calls "ys.mUser.get" with sessionkey and reads the first row of "users". It stores the
		// profile fields and the token in preferences, then sends 1. A null response or row, or
		// any exception (including a missing field), sends 2 instead.
		public void run() { 
			
			ApiInfo apiInfo=new ApiInfo(); 

		    apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.mediaapp.example/Handler.ashx");
			ActReqHandler arh=new ActReqHandler(apiInfo);

			try {
				ActionRequest req = arh.addRequest("ys.mUser.get");
				arh.execute(sessionkey);
			
				
				ActionResponse res=req.response();
				if(res!=null){
				ActionResult rsUsers=res.getResult("users");
				
				Map<String,Object> map= rsUsers.getMap(0);
				
				if(map!=null){
					
					String userId=map.get("userId").toString();
					String nick=map.get("nick").toString();
					String groupId=map.get("groupId").toString();
					String money=map.get("money").toString();
					String userfen=map.get("userFen").toString();
					// Formats money to two decimals: "12.5" becomes "12.50" and "3" becomes
					// "3.00".
					DecimalFormat df = new DecimalFormat("0.00");
					Double db_money =Double.valueOf(money);
					money=df.format(db_money);
					// When the date is missing, "0" is stored so the "usertime" preference is
					// always written.
					if(map.get("iuserDate")==null){
						spinfo.saveString("usertime", "0");
					}
					else{
						String usertime=map.get("iuserDate").toString();
						spinfo.saveString("usertime", usertime);	
					}
					spinfo.saveBoolean("is_login",true);
					spinfo.saveString("token",sessionkey);
					spinfo.saveString("userdate", userId);
					spinfo.saveString("username", nick);
					spinfo.saveString("GroupID", groupId);
					spinfo.saveString("usermoney", money);
					spinfo.saveString("userfen", userfen);
					handler.sendEmptyMessage(1);

				}else{
					handler.sendEmptyMessage(2);
				}
					
				}else{
					handler.sendEmptyMessage(2);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
					
		 }         
	};
	//请求用户信息并保存
		public Runnable get_userdate2 = new Runnable() { 
			// Runs the same request and stores the same fields as get_userdate, but reports 3 on
			// success and 4 on failure.
			public void run() { 
				
				ApiInfo apiInfo=new ApiInfo(); 

			    apiInfo.setAppKey("YOUR_APP_KEY");
				apiInfo.setAppSecret("YOUR_APP_SECRET");
				apiInfo.setUrl("https://api.mediaapp.example/Handler.ashx");
				ActReqHandler arh=new ActReqHandler(apiInfo);

				try {
					ActionRequest req = arh.addRequest("ys.mUser.get");
					arh.execute(sessionkey);
				
					
					ActionResponse res=req.response();
					if(res!=null){
					ActionResult rsUsers=res.getResult("users");
					
					Map<String,Object> map= rsUsers.getMap(0);
					
					if(map!=null){
						
						String userId=map.get("userId").toString();
						String nick=map.get("nick").toString();
						String groupId=map.get("groupId").toString();
						String money=map.get("money").toString();
						String userfen=map.get("userFen").toString();
						DecimalFormat df = new DecimalFormat("0.00");
						Double db_money =Double.valueOf(money);
						money=df.format(db_money);
						if(map.get("iuserDate")==null){
							spinfo.saveString("usertime", "0");
						}
						else{
							String usertime=map.get("iuserDate").toString();
							spinfo.saveString("usertime", usertime);	
						}
						spinfo.saveBoolean("is_login",true);
						spinfo.saveString("token",sessionkey);
						spinfo.saveString("userdate", userId);
						spinfo.saveString("username", nick);
						spinfo.saveString("GroupID", groupId);
						spinfo.saveString("usermoney", money);
						spinfo.saveString("userfen", userfen);
						handler.sendEmptyMessage(3);

					}else{
						handler.sendEmptyMessage(4);
					}
						
					}else{
						handler.sendEmptyMessage(4);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
						
			 }         
		};
	//生成个人页面的自定义头像
	Runnable get_face = new Runnable() { 
		public void run() { 
			// Builds a 150x150 avatar URL from the stored user id, downloads it and rounds its
			// corners. If the final bitmap is null, message 7 refreshes MainActivity without a
			// picture.
			String path = GetApplicationMessage.CreatCourseImageUrl(spinfo.loadString("userdate"), 150, 150, 6);
			face_bitmap = GetApplicationMessage.getHttpOriginalBitmap(path);
			face_bitmap = GetApplicationMessage.toRoundCorner(face_bitmap, 1.0f);
			if(face_bitmap!=null){
				handler.sendEmptyMessage(6);
			}else{
				handler.sendEmptyMessage(7);
			}
			
	 }
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session calls; each onResume here is matched by the onPause below.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
