/*
 * Shows a web checkout page for one order. onCreate reads the order code, title and total from the
 * launching intent, then prepares the WebView. If the network is connected it posts message 0. The
 * handler builds a sorted query string, signs a second lowercase-keyed parameter set with MD5 plus
 * a salt, sets a session cookie and loads the payment page. The page reports back through its
 * document title. A "status=2" title whose payway is YINLIAN launches APKActivity with the
 * transaction number. "status=3" or "STATUS=2" sets is_pay_success, which makes leaving the screen
 * return result code 10.
 */
package com.ct.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.unionpay.APKActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ys.util.StringUtil;

public class OrderPayActivity extends Activity implements View.OnClickListener {

	private View layout_back;
	private WebView webView;
	private ProgressBar pb_loading;
	/**
	 * Holds the full query string for the page URL, not a hash; it is written twice, first
	 * unsigned and then with the signature fields appended.
	 */
	private String md5Str;
	private String orderCode;
	private String orderTitle;
	private String totalMoney;
	/**
	 * Set from page titles and read whenever the screen is left, to decide whether result 10 is
	 * returned.
	 */
	private boolean is_pay_success = false;
	private SharedPreferencesInfo spinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		orderCode = getIntent().getStringExtra("orderCode");
		orderTitle = getIntent().getStringExtra("orderTitle");
		// totalMoney must be a numeric string, because the handler formats it with Double.valueOf.
		totalMoney = getIntent().getStringExtra("totalMoney");
		init();
		initWebView();
		initData();
	}

	/**
	 * Without a network only a toast appears and the page is never loaded.
	 */
	private void initData() {
		if (new NetworkState(this).isNetworkConnected()) {
			handler.sendEmptyMessage(0);
		} else {
			Toast.makeText(OrderPayActivity.this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				String date = simpleDateFormat.format(curDate);

				// Two fixed decimals, e.g. "12.5" becomes "12.50" and "3" becomes "3.00"; the same
				// string goes into both the URL and the signed map.
				DecimalFormat df = new DecimalFormat("0.00");
				String price2 = df.format(Double.valueOf(totalMoney));
				// The URL list uses camel-case names and URL-encodes orderCode, orderTitle and the
				// timestamp. The signed map below uses lowercase names and raw values.
				ArrayList<String> list = new ArrayList<String>();
				list.add("action=Pay");
				list.add("charset=utf-8");
				list.add("orderCode=" + encodeValue(orderCode));
				list.add("orderTitle=" + encodeValue(orderTitle));
				list.add("payKey=appkey");
				list.add("source=APP");
				list.add("timeStamp=" + encodeValue(date));
				list.add("totalMoney=" + price2);
				list.add("uid=" + Integer.parseInt(spinfo.loadString("userdate")));
				list.add("sessionkey=" + spinfo.loadString("token"));
				// SetCompare is plain String order on whole "name=value" entries, so uppercase
				// sorts before lowercase, e.g. "orderCode=…" before "orderTitle=…".
				Collections.sort(list, new SetCompare());
				StringBuilder temp = new StringBuilder();
				temp.append(list.get(0));
				for (int i = 1; i < list.size(); i++) {
					temp.append("&");
					temp.append(list.get(i));
				}
				md5Str = temp.toString();
				// app_id, signtype and an empty outerid are signed here but join the URL list only
				// after signing.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("action", "Pay");
				params.put("charset", "utf-8");
				params.put("ordercode", orderCode);
				params.put("ordertitle", orderTitle);
				params.put("paykey", "appkey");
				params.put("source", "APP");
				params.put("timestamp", date);
				params.put("totalmoney", price2);
				params.put("uid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "YOUR_APP_ID");
				params.put("signtype", "MD5");
				params.put("outerid", "");

				// 排序
				Object[] keySet = params.keySet().toArray();
				// Keys sort by natural String order, e.g. "action" < "app_id" < "charset".
				Arrays.sort(keySet);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < keySet.length; i++) {
					sb.append(keySet[i]);
					sb.append("=");
					sb.append(params.get(keySet[i]));
					sb.append("&");
				}
				sb.toString();
				StringBuilder txtjs = new StringBuilder();
				for (int i = 0; i < keySet.length; i++) {
					txtjs.append(keySet[i]);
					txtjs.append("=");
					try {
						// Only these two values are URL-encoded and then lower-cased, escapes
						// included: a time "12:30:00" becomes "12%3a30%3a00".
						if (keySet[i].toString().equalsIgnoreCase("ordertitle")
								|| keySet[i].toString().equalsIgnoreCase("timestamp")) {
							txtjs.append(URLEncoder.encode(params.get(keySet[i])
									.toString(), "UTF-8").toLowerCase());
						} else {
							txtjs.append(params.get(keySet[i]));
						}

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Every pair, the last included, is followed by "&", so the salt is appended
					// directly after a trailing "&".
					txtjs.append("&");
				}
				String md5str2 = txtjs.toString();
				StringBuilder txtjs2 = new StringBuilder();
				txtjs2.append(md5str2);
				txtjs2.append("YOUR_SIGN_SALT");

				// 调用MD5加密方法
				md5str2 = StringUtil.md5(txtjs2.toString());
				// Appended after the sort, so the signing fields stay at the end of the URL in
				// this order.
				list.add("sign=" + md5str2);
				list.add("signType=MD5");
				list.add("outerId=");
				list.add("appId=YOUR_APP_ID");
				StringBuilder temp2 = new StringBuilder();
				temp2.append(list.get(0));
				for (int i = 1; i < list.size(); i++) {
					temp2.append("&");
					temp2.append(list.get(i));
				}
				md5Str = temp2.toString();
				String aUrlParams = "checkout.example/pay.aspx?" + md5Str;
				// Session cookies are cleared, then a "__t" token cookie with a one-hour Max-Age
				// is set and synced before the page is requested.
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.removeSessionCookie();
				String cookieStr = "__t=" + spinfo.loadString("token") + ";Max-Age=3600;Path=/pay.aspx;Domain=.checkout.example; Version=1";
				CookieManager.getInstance().setCookie(aUrlParams, cookieStr);
				CookieSyncManager.getInstance().sync();
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.loadUrl("https://checkout.example/pay.aspx?" + md5Str);
				break;

			default:
				break;
			}
		};
	};

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_order_pay);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) findViewById(R.id.wv_order_pay);
		// 对应js那边，设置可以兼容js
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocusFromTouch();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The progress bar follows each page load: shown on start, hidden on finish.
				pb_loading.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pb_loading.setVisibility(View.VISIBLE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.v("title", title);
				// The page title is the payment status channel; each title change is checked
				// against the markers below.
				if (title.contains("status=3")) {
					is_pay_success = true;
				}
				title.contains("WX");
				if (title.contains("status=2")) {
					HashMap<String, String> map = new HashMap<String, String>();
					String s  = title;
					// The title is split into pairs on "&" and "="; pairs lacking a part or having
					// an empty key or value are skipped. Only the text after the first "=" and
					// before any second "=" is kept. Example: "status=2&payway=YINLIAN&msg=123"
					// opens APKActivity with tn "123".
					String[] sTemp = s.split("&");
					for (String vT : sTemp) {
						String[] vTemp = vT.split("=");
						if (vTemp.length < 2) {
							continue;
						}
						if (vTemp[0].equals("")) {
							continue;
						}
						if (vTemp[0].equals("")) {
							continue;
						}
						if (vTemp[1].equals("")) {
							continue;
						}
						map.put(vTemp[0], vTemp[1]);
					}
					if ("YINLIAN".equals(map.get("payway"))) {
						String tn = map.get("msg");
						Intent intent = new Intent(getApplicationContext(),
								APKActivity.class);
						intent.putExtra("tn", tn);
						intent.putExtra("ordercode", orderCode);
						startActivity(intent);
					}
				}
				// Case-sensitive and separate from "status=2": the upper-case marker records
				// result 10 and closes the screen at once.
				if (title.contains("STATUS=2")) {
					is_pay_success = true;
					if (is_pay_success) {
						Intent intent = new Intent();
						setResult(10, intent);
					}
					finish();

				}
			}

		});
	}

	/**
	 * Null stays null, so the entry reads "orderCode=null"; spaces encode as "+".
	 */
	private static String encodeValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	class SetCompare implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}

	@Override
	public void onBackPressed() {
		// Without the flag no result is set, so the caller receives the default cancelled result.
		if (is_pay_success) {
			Intent intent = new Intent();
			setResult(10, intent);
		}

		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			if (is_pay_success) {
				Intent intent = new Intent();
				setResult(10, intent);
			}
			finish();
			break;

		default:
			break;
		}
	}
	
	   @Override
	    public void onResume() {
	        super.onResume();
	        // Baidu and Umeng page tracking are paired here and in onPause.
	        StatService.onResume(this);
	        MobclickAgent.onResume(this);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        StatService.onPause(this);
	        MobclickAgent.onPause(this);
	    }

}
