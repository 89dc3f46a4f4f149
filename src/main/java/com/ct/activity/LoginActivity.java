/*
 * Runs a web-based sign-in screen and then loads the signed-in user's profile, avatar and login
 * points. Page loads and remote calls run on worker threads. Each worker reports back by sending a
 * numbered message to one handler on the main thread, and the handler updates the views and starts
 * the next step. The steps run in this order: check the page, show it, read the session key from
 * the page title, fetch the profile, fetch the avatar, award points, then finish. Fields such as
 * sessionkey, face_bitmap and add_fen are written by one step and read by the next, and the
 * handler message orders each write before its read.
 */
package com.ct.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.order.OrderApi;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	private WebView webview;
	private SharedPreferencesInfo spinfo;
	private View layout_back;
	/**
	 * Set from the page title on the main thread, then read by the getUserName worker when it
	 * makes the profile call.
	 */
	private String sessionkey;
	private ProgressBar pb_loading;
	private View layout_error;
	private ImageView iv_network,iv_data;
	/**
	 * Rounded avatar written by get_face, then read by the handler for message 6 after that worker
	 * sends it.
	 */
	private Bitmap face_bitmap;
	/**
	 * Points granted by add_jifen_login, written before message 8 is sent so the handler can add
	 * them to the stored total.
	 */
	private long add_fen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);		
		MyApplication.getInstance().addActivity(this);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		spinfo = new SharedPreferencesInfo(this);		
				
		// View setup is posted as message 0 instead of being called directly, so init and
		// initWebView run on the next pass of the main loop, after onCreate returns.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back=findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		
		pb_loading=(ProgressBar)findViewById(R.id.pb_login);
		
		layout_error=findViewById(R.id.layout_error);
		layout_error.setOnClickListener(this);
		iv_network=(ImageView)findViewById(R.id.iv_network);
		iv_data=(ImageView)findViewById(R.id.iv_data);
		
		// Only shows a notice; the login page still loads even when a login flag is already
		// stored.
		if (spinfo.loadBoolean("is_login")) {
			Toast.makeText(LoginActivity.this, "已经登录", Toast.LENGTH_SHORT).show();
		}
	}

	private void initWebView() {
		webview = (WebView) findViewById(R.id.wv_login);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Skipping the cache, together with the random query suffix added in the handler, makes
		// each visit fetch a fresh login page.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.requestFocusFromTouch();
		webview.setWebViewClient(new WebViewClient() {
             @Override 
             public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                 view.loadUrl(url);
                 return true; 
             }

             @Override
             public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	 super.onPageStarted(view, url, favicon);
            	 pb_loading.setVisibility(View.VISIBLE);
             }

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pb_loading.setVisibility(View.GONE);
			}

         }
		);
		webview.setWebChromeClient(new WebChromeClient(){
		    //WebChromeClient主要处理解析，渲染网页等浏览器做的事情
		    public void onReceivedTitle(WebView view,String title){
		        super.onReceivedTitle(view, title);
		        // A page title of the form "OK:<sessionkey>" signals a successful login
		        if ((title.length()>=3)&&(title.substring(0, 2).equalsIgnoreCase("OK"))&&isLoginHost(view.getUrl())) {
		        	// The key starts at index 3, after the two-letter prefix and one separator, so
		        	// a title of "OK:abc" gives "abc".
		        	sessionkey=title.substring(3);
		        	spinfo.saveString("token", sessionkey);
		        	
					CookieSyncManager.createInstance(getApplicationContext());
					CookieManager cookieManager = CookieManager.getInstance();
					
					String cookiestr = cookieManager.getCookie(view.getUrl());

					if (cookiestr == null || cookiestr.equalsIgnoreCase("")) {
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.hint_read_cookie_fail), Toast.LENGTH_SHORT).show();
					} else {
						// Splits the cookie header into name=value pairs; entries without "=" are
						// skipped, and spaces are removed from names only.
						String[] ss = cookiestr.split(";");
						HashMap<String, String> data = new HashMap<String, String>();
						
						for (String t : ss) {
							int po = t.indexOf("=");
							if (po < 0) {
								continue;
							}
							data.put(t.substring(0, po).replace(" ", ""), t.substring(po + 1));
						}
					}
					// The progress bar stays visible until the profile step ends in success or
					// failure.
					pb_loading.setVisibility(View.VISIBLE);
					new Thread(getUserName).start();
		        }
		    }
		    
		});

		// 清除cookie即退出登录
		CookieSyncManager.createInstance(this);
		// Cookies are cleared before the page loads, so an earlier session cannot sign the user in
		// without the form.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		if (new NetworkState(LoginActivity.this).isNetworkConnected()) {
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(load_url).start();
		} else {
			handler.sendEmptyMessage(3);
		}
		
	}
	/**
	 * Sends a HEAD request to see whether the login page answers. Only status 200 leads to message
	 * 1, which loads the page. Any other status, or -1 after an I/O error, leads to message 2, the
	 * data-error view.
	 */
	Runnable load_url=new Runnable() {
		@Override
		public void run() {
			Message msg=new Message();
			if (getRespStatus("https://sso.example/login.aspx?t=c")==200) {
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(2);
			}
		}
	};

	/**
	 * Returns false for a null URL or any other host, so an "OK" title is accepted only on the
	 * login host.
	 */
	private boolean isLoginHost(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		return "sso.example".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * Returns the HTTP status code, or -1 when the request throws IOException. The finally block
	 * shuts down the client's connection manager whether the request succeeds or fails.
	 */
	private int getRespStatus(String url) {
		int status=-1;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpHead head = new HttpHead(url);
			HttpResponse resp = client.execute(head);
			status = resp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		return status;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.layout_error:
			// Tapping the error panel repeats the same network check and page probe that
			// initWebView runs.
			if (new NetworkState(LoginActivity.this).isNetworkConnected()) {
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(load_url).start();
			} else {
				handler.sendEmptyMessage(3);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Fetches the user record for the session key through a signed API request. Each failure path
	 * clears the stored login fields and the cookies, then sends message 5, which reloads the
	 * login page. On success it stores the profile and sends message 4.
	 */
	public Runnable getUserName=new Runnable() {
		
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.example/Handler.ashx");
			
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try{
				ActionRequest req = arh.addRequest("ys.mUser.get");
				// The session key captured from the page title is the credential for this call, so
				// this worker must start only after sessionkey is set.
				arh.execute(sessionkey);
				
				ActionResponse res = req.response();
				
				// With no response, the stored login state is cleared so a later screen does not
				// see a partial login.
				if(res == null)
				{
					spinfo.saveBoolean("is_login", false);
					spinfo.saveString("token", "");
					spinfo.saveString("userdate", "");
					spinfo.saveString("username", "");
					spinfo.saveString("GroupID", "");
					spinfo.saveString("usertime", "");
					spinfo.saveString("usermoney", "");
					spinfo.saveString("userfen", "");
					
					CookieSyncManager.createInstance(getApplicationContext());
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					handler.sendEmptyMessage(5);
				}
				else
				{
					ActionResult rsUsers = res.getResult("users");
					// Only the first row of the "users" result is read.
					Map<String, Object> map = rsUsers.getMap(0);
					
					if (map==null) {
						spinfo.saveBoolean("is_login", false);
						spinfo.saveString("token", "");
						spinfo.saveString("userdate", "");
						spinfo.saveString("username", "");
						spinfo.saveString("GroupID", "");
						spinfo.saveString("usertime", "");
						spinfo.saveString("usermoney", "");
						spinfo.saveString("userfen", "");
						
						CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookie();
						handler.sendEmptyMessage(5);
					} else {
						String userId = map.get("userId").toString();
						String nick = map.get("nick").toString();
						String groupId = map.get("groupId").toString();
						String money = map.get("money").toString();
						String userfen = map.get("userFen").toString();
						
						// Money is stored with exactly two decimals, so "12.5" becomes "12.50".
						DecimalFormat df = new DecimalFormat("0.00");
						Double db_money = Double.valueOf(money);
						money = df.format(db_money);
						
						String usertime = null;
						// A missing expiry date is stored as "0" instead of leaving the key
						// unchanged.
						if (map.get("iuserDate")==null) {
							spinfo.saveString("usertime", "0");
						} else {
							usertime = map.get("iuserDate").toString();
							spinfo.saveString("usertime", usertime);
						}
						
						spinfo.saveBoolean("is_login", true);
						spinfo.saveString("token", sessionkey);
						spinfo.saveString("userdate", userId);
						spinfo.saveString("username", nick);
						spinfo.saveString("GroupID", groupId);
						spinfo.saveString("usermoney", money);
						spinfo.saveString("userfen", userfen);
						
						handler.sendEmptyMessage(4);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}
	};	
	/**
	 * Created while the activity's fields are set up on the main thread, so every case here runs
	 * on the UI thread. Cases 0 to 3 cover page loading, 4 to 5 the profile result, 6 to 7 the
	 * avatar result, and 8 to 9 the points result.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initWebView();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				
				layout_error.setVisibility(View.GONE);
				iv_data.setVisibility(View.GONE);
				iv_network.setVisibility(View.GONE);
				
				// Appends a random number to the query, for example "...t=c&42.17", so each load
				// uses a different URL.
				webview.loadUrl("https://sso.example/login.aspx?t=c&"+Math.random()*100);
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				
				layout_error.setVisibility(View.VISIBLE);
				iv_data.setVisibility(View.VISIBLE);
				break;
			case 3:
				pb_loading.setVisibility(View.GONE);
				layout_error.setVisibility(View.VISIBLE);
				iv_network.setVisibility(View.VISIBLE);
				break;
			case 4:
				new Thread(get_face).start();
				// Refreshes the profile tab only when the main screen shows tab 3.
				if (FragmentMain.now_flag==3) {
					FragmentMy.bt_refresh_userinfo.performClick();
				}
				break;
			case 5:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.hint_login_fail), Toast.LENGTH_SHORT).show();
				webview.loadUrl("https://sso.example/login.aspx?t=c&"+Math.random()*100);
				break;
			case 6:
				new Thread(add_jifen_login).start();
				// Messages 6 and 7 differ only in whether a rounded avatar or null is passed to
				// the main screen.
				MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"),face_bitmap);
				break;
			case 7:
				new Thread(add_jifen_login).start();
				MainActivity.refreshDisplay(spinfo.loadBoolean("is_login"),spinfo.loadString("username"),null);
				break;
			case 8:
				pb_loading.setVisibility(View.GONE);
				// Assumes the stored points string parses as a long, as set by getUserName. For
				// example, "120" plus an add_fen of 5 is stored as "125".
				long new_fen=Long.parseLong(spinfo.loadString("userfen"))+add_fen;
				spinfo.saveString("userfen", new_fen+"");
				if (FragmentMain.now_flag==3) {
					FragmentMy.bt_refresh_ycoin.performClick();
				}
				// The success text has its "$" placeholder replaced with the number of points just
				// granted.
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.hint_login_success)+","+
						getResources().getString(R.string.hint_reply_jifen_login_success).replace("$", add_fen+""),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 9:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.hint_login_success), Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		};
	};
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
	
	Runnable get_face=new Runnable() {
		
		@Override
		public void run() {
			// Builds a 150 by 150 avatar URL from the stored user id, then downloads the image and
			// rounds its corners.
			String path=GetApplicationMessage.CreatCourseImageUrl(spinfo.loadString("userdate"), 150, 150, 6);
			face_bitmap=GetApplicationMessage.toRoundCorner(GetApplicationMessage.getHttpOriginalBitmap(path),1);
			if (face_bitmap!=null) {
				handler.sendEmptyMessage(6);
			} else {
				handler.sendEmptyMessage(7);
			}
		}
	};
	
	/**
	 * Asks the order API to grant the login points. A "result" of 1 stores the amount in add_fen
	 * and sends message 8. A null response, a failed action, any other result or an exception
	 * sends message 9, which still reports a successful login and closes the screen.
	 */
	Runnable add_jifen_login=new Runnable() {

		@Override
		public void run() {
				BaseApi baseApi=new BaseApi();
				try {
					OrderApi orderApi=baseApi.createApiClient(OrderApi.class);
				
					String act_name="首次登录得积分";
					Map<String, Object>  getMap=new HashMap<String, Object>();
					getMap.put("act_name", act_name);
					getMap.put("jifen_id", "5");
					getMap.put("money", "0");
					getMap.put("session_key", spinfo.loadString("token"));
					getMap.put("user_name", spinfo.loadString("username"));
					// The stored user id must parse as an int, or the exception leads to message
					// 9.
					getMap.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
					getMap.put("app_id", "YOUR_APP_ID");
					// The signature is computed over every entry already in the map, so it must be
					// added last.
					getMap.put("sign", baseApi.generateSignWithChinese(getMap));
					
					ApiResponse res=orderApi.addUserJiFen(getMap, spinfo.loadString("token"));
					
					if(null==res){
						handler.sendEmptyMessage(9);	
					} else {
						if(res.actSucc()){
							HashMap<String, Object> AddUserJiFen = (HashMap<String, Object>)res.getResult("AddUserJiFen");							
							if (Integer.parseInt(AddUserJiFen.get("result").toString())==1) {
								add_fen=Long.parseLong(AddUserJiFen.get("obj").toString());
								handler.sendEmptyMessage(8);
							} else {
								// The server's text goes into msg.obj, but case 9 shows only the
								// generic success text.
								Message msg=new Message();
								msg.what=9;
								msg.obj=AddUserJiFen.get("msg").toString();
								handler.sendMessage(msg);
							}
						} else {
							handler.sendEmptyMessage(9);			
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(9);
				}
		}
	};
}
