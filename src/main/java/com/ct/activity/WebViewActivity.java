/*
 * Shows a web page whose address arrives in the launching intent's "url" extra, and turns
 * specially formed links tapped inside it into native screens of the app. onCreate posts message 0
 * to the handler, which wires up the views and then configures and loads the WebView. Page titles
 * come back from the chrome client as message 1 and are written into the title bar. Each link
 * containing "adaction" is parsed into admap and dispatched on its "view" parameter; several
 * targets open only for a logged-in user, and unknown values fall back to a version-update check.
 * The back key steps back through the WebView history before closing the screen.
 */
package com.ct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.cn.update.VersionUpdate;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络链接界面
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	// 初始化控件
	private WebView webview;
	private View layout_back;
	private TextView tv_webview;
	private ProgressBar pb_loading;
	/**
	 * Initial address from the intent's "url" extra; getStringExtra gives null when the extra is
	 * absent.
	 */
	private String url;
	/**
	 * Parameters of the most recent adaction link, cleared and rebuilt for each such link; a
	 * repeated key keeps its last value.
	 */
	private Map<String, String> admap = new HashMap<String, String>();
	/**
	 * Read for the "is_login" flag that gates several native targets.
	 */
	private SharedPreferencesInfo spinfo;// sp包装类
	/**
	 * Built on the thread that constructs the activity, so its messages run on the UI thread,
	 * where views may be touched. Message 0 sets up the screen; message 1 carries a page title in
	 * obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// init must run first: it assigns pb_loading, which the page-start and page-finish
				// callbacks installed by initWebView use once loading begins.
				init();
				initWebView();
				break;
			case 1:
				// Shows the title string sent from onReceivedTitle.
				tv_webview.setText((String) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);

		url = getIntent().getStringExtra("url");

		// Setup is posted rather than called directly, so it runs after onCreate returns, on a
		// later pass of the message loop.
		handler.sendEmptyMessage(0);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebView() {
		webview = (WebView) findViewById(R.id.wv_webview);

		// 获取设置对象
		WebSettings webSettings = webview.getSettings();
		// 支持JavaScript
		webSettings.setJavaScriptEnabled(true);
		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.requestFocusFromTouch();
		
		webview.setWebViewClient(new WebViewClient() {
			// Handles link navigation in the page and always returns true, so the WebView never
			// follows a link by itself: ordinary links are reloaded explicitly with loadUrl, and
			// adaction links become native screens.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Decoded once so parameter names and separators written as %XX escapes are
				// visible to indexOf and split below; the one-argument decode uses the platform
				// default charset.
				String myurl = URLDecoder.decode(url);
								
				// Matches anywhere in the decoded address, not only as a parameter name.
				if (myurl.indexOf("adaction") >= 0) {
					admap.clear();
					String actioncode = "";
					int i = 0;
					int count = 0;
					String str_actioncode = "adaction=";
					
					actioncode = myurl;
				
					// Parsing starts at the first "adaction", so any parameters before it are
					// dropped. Example: "p?a=9&adaction=openapp&view=class&classid=42" becomes
					// "adaction=openapp&view=class&classid=42".
					int actionindex = actioncode.indexOf("adaction");
					if (actionindex >= 0) {
						str_actioncode = actioncode.substring(actionindex);
					}
					
					// 将 key=value&key=value 形式的参数解析到 admap 中
					if (str_actioncode.indexOf("=") > 0) {
						String[] str_parameter;
						// Split on "&", then each piece on its first "=" only, so a value may
						// itself contain "="; a piece with no "=" or beginning with "=" is
						// skipped. The example yields adaction=openapp, view=class, classid=42.
						str_parameter = str_actioncode.split("&");
						count = str_parameter.length;
						String[][] str_key_value;
						str_key_value = new String[count][2];
						for (i = 0;i < count; i++) {
							if (str_parameter[i].indexOf("=") > 0) {
								str_key_value[i] = str_parameter[i].split("=", 2);
								admap.put(str_key_value[i][0], str_key_value[i][1]);
							}
						}
					}
					
					
					
					// A key the chosen branch needs but the link lacks makes get return null and
					// throws NullPointerException; the empty catch absorbs it, so the tap does
					// nothing and the method still returns true.
					try {
						if (admap.get("adaction").toString().equalsIgnoreCase("openapp")) {
							// Dispatch on view, compared ignoring case; each branch reads its own
							// further parameters from admap.
							if (admap.get("view").toString().equalsIgnoreCase("class")) { //跳转某课程详情页面
								
								Intent intent_detail = new Intent(WebViewActivity.this, DetailActivity.class);
								intent_detail.putExtra("id", admap.get("classid").toString());
								startActivity(intent_detail);
								
							} else if (admap.get("view").equalsIgnoreCase("combo")) { //跳转某套餐内课程列表页面
								
								Intent intent = new Intent(WebViewActivity.this,
										SystematicActivity.class);
								intent.putExtra("tag", admap.get("tag").toString());
								startActivity(intent);
								
							} else if (admap.get("view").equalsIgnoreCase("fav")) { //跳转某限免套餐详情页面
								
								Intent intent = new Intent(WebViewActivity.this,
										LimitActivity.class);
								intent.putExtra("id", admap.get("id").toString());
								startActivity(intent);
								
							} else if (admap.get("view").equalsIgnoreCase("pic")) { //图片的点击事件不做处理
								
							} else if (admap.get("view").equalsIgnoreCase("web")) { //网页链接（包括活动等）

								// Loads the raw, undecoded address in this same WebView.
								view.loadUrl(url);
								
							} else if (admap.get("view").equalsIgnoreCase("combohome")) { //跳转到套餐首页
								
								
								startActivity(new Intent(WebViewActivity.this,
										SystematicHomeActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("combolist")) { //跳转某具体套餐下课程列表页面
								
								Intent intent = new Intent(WebViewActivity.this,
										SystematicListActivity.class);
								intent.putExtra("id", admap.get("id").toString());
								// title is decoded again on top of the decode of the whole
								// address, so a title encoded twice in the link arrives readable.
								intent.putExtra("title", URLDecoder.decode(admap.get("title").toString()));
								
								startActivity(intent);
								
							} else if (admap.get("view").equalsIgnoreCase("freemore")) { //跳转到首页限免
								
								startActivity(new Intent(WebViewActivity.this,
										FreeMoreActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("favmore")) { //跳转到首页精品
								
								startActivity(new Intent(WebViewActivity.this,
										LimitMoreActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("vip")) { //跳转到会员中心
								
								startActivity(new Intent(WebViewActivity.this,
										VipActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("new")) { //跳转到分类首页的最新课程页面
								
								startActivity(new Intent(WebViewActivity.this,
										SideslipNewActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("hot")) { //跳转到分类首页的最热课程页面
								
								startActivity(new Intent(WebViewActivity.this,
										SideslipHotActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("outside")) { //跳转到第三方链接
								
								// Hands the whole decoded address, adaction parameters included,
								// to any app handling ACTION_VIEW; if none exists, startActivity
								// throws and the catch below absorbs it.
								Uri uri = Uri.parse(myurl);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								
							} else if (admap.get("view").equalsIgnoreCase("askhome")) { //跳转到我要问主页
								
								Intent intent_askhome = new Intent(WebViewActivity.this, AskHomeActivity.class);
								intent_askhome.putExtra("to", "ask");
								startActivity(intent_askhome);
								
							} else if (admap.get("view").equalsIgnoreCase("asknew")) { //跳转到最新问答主页
								
								Intent intent_askhome = new Intent(WebViewActivity.this, AskHomeActivity.class);
								intent_askhome.putExtra("to", "new");
								startActivity(intent_askhome);
								
							} else if (admap.get("view").equalsIgnoreCase("askdetail")) { //跳转问答详情页
								
								Intent intent_askdetail = new Intent(WebViewActivity.this, AskDetailActivity.class);
								intent_askdetail.putExtra("id", admap.get("queid").toString());
								
								startActivity(intent_askdetail);
								
							} else if (admap.get("view").equalsIgnoreCase("askcat")) { //分类问题界面
								
								Intent intent_askcat = new Intent(WebViewActivity.this, AskComboActivity.class);
								intent_askcat.putExtra("id", admap.get("id").toString());
								startActivity(intent_askcat);
								
							} else if (admap.get("view").equalsIgnoreCase("askcenter")) { //跳转到问答中心
								
								// Login-gated targets read the stored "is_login" flag and open
								// LoginActivity instead when it is false.
								if (spinfo.loadBoolean("is_login")) {	
									// Request code 1 here; the question-writing target below uses
									// 0.
									startActivityForResult(new Intent(
											WebViewActivity.this, AskCenterActivity.class), 1);
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("asksearch")) { //跳转到问答搜索
								
								Intent intent_askhome = new Intent(WebViewActivity.this, AskHomeActivity.class);
								intent_askhome.putExtra("to", "ask");
								intent_askhome.putExtra("search", true);
								// key gets the same second decode as title.
								intent_askhome.putExtra("search_key", URLDecoder.decode(admap.get("key").toString()));
								startActivity(intent_askhome);
								
							} else if (admap.get("view").equalsIgnoreCase("askadd")) { //跳转到写问题界面
								
								if (spinfo.loadBoolean("is_login")) {	
									startActivityForResult(new Intent(
											WebViewActivity.this, AskWriteActivity.class), 0);
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("classcat")) {//跳转到分类界面
								
								Intent intent_classcat = new Intent(WebViewActivity.this, SideslipComboActivity.class);
								intent_classcat.putExtra("id", admap.get("id").toString());
								intent_classcat.putExtra("title",URLDecoder.decode(admap.get("title").toString()));
								startActivity(intent_classcat);
								
							} else if (admap.get("view").equalsIgnoreCase("search")) {//跳转到搜索界面
								
								Intent intent_classcat = new Intent(WebViewActivity.this, SearchDetailActivity.class);
								intent_classcat.putExtra("key", URLDecoder.decode(admap.get("key").toString()));
								startActivity(intent_classcat);
								
							} else if (admap.get("view").equalsIgnoreCase("signin")) { //签到
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(
											WebViewActivity.this, SignInActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("alreadybuy")) { //已购课程
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(
											WebViewActivity.this, PurchasedActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("collection")) { //收藏
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(
											WebViewActivity.this, CollectActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("history")) { //历史浏览
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(WebViewActivity.this,
											HistoryActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("push")) { //消息中心
								
								
									startActivity(new Intent(
											WebViewActivity.this, PushActivity.class));

								
							} else if (admap.get("view").equalsIgnoreCase("exchange")) { //兑换课程
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(
											WebViewActivity.this, ExchangeActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("shopcart")) { //购物车
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(
											WebViewActivity.this, ShopCartActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("order")) { //我的订单
								
								if (spinfo.loadBoolean("is_login")) {	
									
									startActivity(new Intent(
											WebViewActivity.this, OrderActivity.class));
									
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}
								
							} else if (admap.get("view").equalsIgnoreCase("appset")) { //设置
								
								
									startActivity(new Intent(
											WebViewActivity.this, SettingActivity.class));
								
							} else if (admap.get("view").equalsIgnoreCase("feedback")) { //意见反馈
								
								if (spinfo.loadBoolean("is_login")) {
									
									startActivity(new Intent(
											WebViewActivity.this, Activity_Feedback.class));
								} else {
									startActivity(new Intent(WebViewActivity.this,
											LoginActivity.class));
								}

								
							} else if (admap.get("view").equalsIgnoreCase("about")) { //关于
								
								
									startActivity(new Intent(
											WebViewActivity.this, AboutActivity.class));
								
							} else {
								// Any unrecognised view value falls through to an update check:
								// with a network connection VersionUpdate runs, given pb_loading;
								// otherwise a short toast shows the hint_updata string.
								if (new NetworkState(WebViewActivity.this)
									.isNetworkConnected()) {
									VersionUpdate versionUpdate = new VersionUpdate(
											WebViewActivity.this, pb_loading);
									versionUpdate.checkUpdate();
								} else {
									Toast.makeText(
											WebViewActivity.this,
											getResources().getString(
													R.string.hint_updata),
											Toast.LENGTH_SHORT).show();
								}
							}
							
							
						} else {
							// Same fallback when adaction holds anything other than openapp.
							if (new NetworkState(WebViewActivity.this)
									.isNetworkConnected()) {
								VersionUpdate versionUpdate = new VersionUpdate(
										WebViewActivity.this, pb_loading);
								versionUpdate.checkUpdate();
							} else {
								Toast.makeText(
										WebViewActivity.this,
										getResources().getString(
												R.string.hint_updata),
										Toast.LENGTH_SHORT).show();
							}
						} 
						
					} catch (Exception e) {
					}

					
				} else {
					// Links without adaction load in place using the original, undecoded address.
					view.loadUrl(url);
				}
				
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the bar shown by onPageStarted once the page is done.
				pb_loading.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown at the start of every page load, including ones started from the link
				// handler above.
				pb_loading.setVisibility(View.VISIBLE);
			}

		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress values are not displayed; only page start and finish toggle the bar.
				super.onProgressChanged(view, newProgress);
			}

			// The title is passed to the handler as message 1 rather than set on the view here.
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = title;
				handler.sendMessage(msg);
			};
		});

		// Loads the intent address after both clients are installed, so the first page already
		// gets link, progress and title handling.
		webview.loadUrl(url);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);

		pb_loading = (ProgressBar) findViewById(R.id.pb_webview);
		tv_webview = (TextView) findViewById(R.id.tv_webview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back area closes the screen at once, without walking the WebView history as the back
		// key does.
		case R.id.layout_back:
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 百度移动统计代码
		StatService.onResume(this);
		// Starts the analytics session for both tracking services; each call pairs with its
		// onPause counterpart.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 百度移动统计代码
		StatService.onPause(this);
		// Ends the analytics sessions opened in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the press of the back key is handled: the WebView history is unwound one page per
		// press, and the activity finishes once no history remains. Returning true stops the
		// system from also acting on the press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
			return true;
		}
		// Every other key, and the back key's release, keep default handling.
		return super.onKeyDown(keyCode, event);
	}
}
