/*
 * Creates a course order on the server, then opens a signed payment page in an embedded WebView
 * and watches page titles for the payment outcome. onCreate builds the order total and the course
 * string from the launching Intent, either for one course or for a cart list. It then wires the
 * WebView clients and, if the network is up, starts AddUsersOrder on a background thread. That
 * runnable signs and posts the order, stores the returned order id and sends message 0 to the
 * handler, which signs the payment query, sets the token cookie and loads the page. A title with a
 * success status sets is_pay_success and finishes with result code 10, which back and close also
 * report once success was seen.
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
import com.cn.welrolor.POCart;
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

import org.json.JSONException;
import org.json.JSONObject;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.order.OrderApi;
import ys.util.StringUtil;

public class PayActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private View layout_back;
	/**
	 * Launch mode from the "from" extra: "normal" for one course, "cart" for a list; any other
	 * value leaves pay_str and order_price null and price at 0.
	 */
	private String from;
	private String title;
	private String courseId;
	private String courseType;
	private int courseCount;
	/**
	 * Course string sent with the order: type#id*count for a single course, or, for a cart, type
	 * groups joined by | with ids joined by ~, e.g. a#1~2|c#7.
	 */
	private String pay_str;
	/**
	 * Per-type pieces of the cart course string; each stays empty when the cart has no item of
	 * that type, so concatenating them drops that group.
	 */
	private String pay_str_a = "";
	private String pay_str_b = "";
	private String pay_str_c = "";
	private double price = 0;
	private ArrayList<POCart> pay_list = new ArrayList<POCart>();
	private ArrayList<POCart> a_pay_list = new ArrayList<POCart>();
	private ArrayList<POCart> b_pay_list = new ArrayList<POCart>();
	private ArrayList<POCart> c_pay_list = new ArrayList<POCart>();
	private SharedPreferencesInfo spinfo;
	/**
	 * Total as two-decimal text, used as alltotal in the order and as totalMoney/totalmoney in the
	 * payment query.
	 */
	private String order_price;
	/**
	 * Set by AddUsersOrder on its worker thread before message 0 is sent; read by the handler and
	 * by the payway launch in onReceivedTitle.
	 */
	private String order_id;
	private String md5Str;
	private ProgressBar pb_loading;
	private boolean is_pay_success = false;// 用户是否支付成功

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		MyApplication.getInstance().addActivity(this);
		// 初始化
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		spinfo = new SharedPreferencesInfo(this);
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		StringBuilder hint = new StringBuilder();
		// from must be non-null; equals on a missing extra throws here.
		if (from.equals("normal")) {
			title = getIntent().getStringExtra("title");
			courseId = getIntent().getStringExtra("courseId");
			courseType = getIntent().getStringExtra("courseType");
			courseCount = getIntent().getIntExtra("courseCount", 1);
			pay_str = courseType + "#" + courseId + "*" + courseCount;
			// Rounds unit price times count to cents: price "12.5" with courseCount 3 gives
			// round(3750)/100d = 37.5, which is formatted below as "37.50".
			price = Math.round(Double.parseDouble(intent
					.getStringExtra("price")) * courseCount * 100d) / 100d;
			DecimalFormat df = new DecimalFormat("0.00");
			order_price = df.format(price);
		} else if (from.equals("cart")) {
			pay_list.clear();
			// The Serializable list replaces the empty one, and its first item supplies the title,
			// so an empty list throws here.
			pay_list = (ArrayList<POCart>) getIntent().getExtras()
					.getSerializable("pay_list");
			title = pay_list.get(0).title;
			price = 0;
			// Items are bucketed by courseType a, b or c, ignoring case; an item of any other type
			// still adds to price but is left out of pay_str.
			for (int i = 0; i < pay_list.size(); i++) {
				if (pay_list.get(i).courseType.equalsIgnoreCase("a")) {
					a_pay_list.add(pay_list.get(i));
				} else if (pay_list.get(i).courseType.equalsIgnoreCase("b")) {
					b_pay_list.add(pay_list.get(i));
				} else if (pay_list.get(i).courseType.equalsIgnoreCase("c")) {
					c_pay_list.add(pay_list.get(i));
				}
				// Each item is rounded to cents before it is added, so the total is a sum of
				// rounded prices.
				price = price
						+ Math.round(Double.parseDouble(pay_list.get(i).price)
								* 100d) / 100d;
			}
			DecimalFormat df = new DecimalFormat("0.00");
			order_price = df.format(price);
			if (a_pay_list.size() > 0) {
				StringBuilder a_result = new StringBuilder();
				a_result.append(a_pay_list.get(0).courseId);
				for (int i = 1; i < a_pay_list.size(); i++) {
					a_result.append("~" + a_pay_list.get(i).courseId);
				}
				pay_str_a = a_result.toString();
				// A group gets a trailing | only when a later group follows, so the joined string
				// never ends in |; a ids 1,2 with c id 7 give a#1~2| then c#7.
				if (b_pay_list.size() > 0 || c_pay_list.size() > 0) {
					pay_str_a = "a#" + pay_str_a + "|";
				} else {
					pay_str_a = "a#" + pay_str_a;
				}
			}
			if (b_pay_list.size() > 0) {
				StringBuilder b_result = new StringBuilder();
				b_result.append(b_pay_list.get(0).courseId);
				for (int i = 1; i < b_pay_list.size(); i++) {
					b_result.append("~" + b_pay_list.get(i).courseId);
				}
				pay_str_b = b_result.toString();
				if (c_pay_list.size() > 0) {
					pay_str_b = "b#" + pay_str_b + "|";
				} else {
					pay_str_b = "b#" + pay_str_b;
				}
			}
			if (c_pay_list.size() > 0) {
				StringBuilder c_result = new StringBuilder();
				c_result.append(c_pay_list.get(0).courseId);
				for (int i = 1; i < c_pay_list.size(); i++) {
					c_result.append("~" + c_pay_list.get(i).courseId);
				}
				pay_str_c = c_result.toString();
				pay_str_c = "c#" + pay_str_c;
			}
			pay_str = pay_str_a + pay_str_b + pay_str_c;
		}
		// 初始化布局
		init();
		// 初始化WebView
		initWebView();
		// 初始化数据
		initData();
	}

	/**
	 * 初始化布局
	 */
	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_pay);
	}

	/**
	 * 初始化WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = (WebView) this.findViewById(R.id.wv_pay);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocusFromTouch();
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 重写此方法，以便点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The bar, first shown when the order request starts, reappears on each page start
				// and hides when each page finishes.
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
			public void onReceivedTitle(final WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.v("title", title);
				// status=3 counts as paid and result 10 tells the caller; finish() does not
				// return, so the checks below still run on the same title.
				if (title.contains("status=3")) {
					is_pay_success = true;
					Toast.makeText(
							PayActivity.this,
							PayActivity.this.getResources().getString(
									R.string.hint_play_success),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(10, intent);
					finish();
				}
				title.contains("WX");
				if (title.contains("status=2")) {
					HashMap<String, String> map = new HashMap<String, String>();
					String text = title;
					// Parses the title as a query string: status=2&payway=YINLIAN&msg=123 gives
					// payway YINLIAN and msg 123; pairs with an empty key or value are dropped,
					// and any text after a second = in a pair is lost.
					String[] pairs = text.split("&");
					for (String s : pairs) {
						String[] pair = s.split("=");
						if (pair.length > 1 && !pair[0].equals("")
								&& !pair[1].equals(""))
							map.put(pair[0], pair[1]);
					}
					// This payway passes the msg value as tn, plus the order id, to APKActivity,
					// while this activity stays open underneath.
					if ("YINLIAN".equals(map.get("payway"))) {
						String tn = map.get("msg");
						Intent intent = new Intent(PayActivity.this,
								APKActivity.class);
						intent.putExtra("tn", tn);
						intent.putExtra("ordercode", order_id);
						startActivity(intent);
					}
				}
				// Uppercase STATUS=2 is treated as paid, the same way status=3 is.
				if (title.contains("STATUS=2")) {
					is_pay_success = true;
					Toast.makeText(
							PayActivity.this,
							PayActivity.this.getResources().getString(
									R.string.hint_play_success),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(10, intent);
					finish();
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Without a connection only a toast is shown; no order is created and the WebView stays
		// blank.
		NetworkState networkState = new NetworkState(this);
		if (networkState.isNetworkConnected()) {
			pb_loading.setVisibility(View.VISIBLE);
			new Thread(AddUsersOrder).start();
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.hint_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 用户按返回键
	 */
	@Override
	public void onBackPressed() {
		// Result 10 is set only after a success title; otherwise nothing is set here before the
		// activity closes.
		if (is_pay_success) {
			Intent intent = new Intent();
			setResult(10, intent);
		}
		super.onBackPressed();
		finish();
	}

	/**
	 * 退出支付页面
	 */
	protected void onDestroy() {
		super.onDestroy();
		// 移除所有数据
		price = 0;
		a_pay_list.clear();
		b_pay_list.clear();
		c_pay_list.clear();
		pay_list.clear();
	}

	/**
	 * Plain compareTo order, the same order sorting would give without a comparator.
	 */
	class SetCompare implements Comparator<String> {
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}

	/**
	 * 为控件添加点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Close behaves like back: it reports result 10 only after success, then finishes.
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

	/**
	 * 请求 AddUsersOrder，创建订单
	 */
	Runnable AddUsersOrder = new Runnable() {

		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			Map<String, Object> rsOrderid;
			try {
				OrderApi order = (OrderApi) baseApi
						.createApiClient(OrderApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// userdate must hold an integer; a parse failure, like any other error in this
				// block, reaches the catch below and leaves no order id and no page.
				params.put("userid",
						Integer.parseInt(spinfo.loadString("userdate")));
				params.put("app_id", "APP_ID_PLACEHOLDER");
				params.put("username", spinfo.loadString("username"));
				params.put("truename", "");
				params.put("oicq", "");
				params.put("email", "");
				params.put("mobilephone", "");
				params.put("address", "");
				params.put("zipcode", "");
				params.put("alltotal", order_price);
				params.put("payfsname", "");
				params.put("alltotalfen", 0);
				params.put("fp", 0);
				params.put("fptt", "");
				params.put("ip", "");
				params.put("course", pay_str);
				params.put("get_order_userid", 0);
				params.put("sessionkey", spinfo.loadString("token"));
				// Keys are signed in ascending String order, which for these keys starts address,
				// alltotal, alltotalfen, app_id.
				Object[] key = params.keySet().toArray();
				Arrays.sort(key);
				StringBuilder hint = new StringBuilder();
				for (int i = 0; i < key.length; i++) {
					hint.append(key[i]).append("=").append(params.get(key[i]))
							.append("&");
				}
				hint.toString();
				StringBuilder md5Key = new StringBuilder();
				for (int i = 0; i < key.length; i++) {
					md5Key.append(key[i]).append("=");
					// Values that pass StringUtil.checkChs or contain | or ~ are URL-encoded and
					// then lowercased; all others are only URL-encoded. Course a#1~2|c#7 becomes
					// a%231%7e2%7cc%237, because URLEncoder turns # ~ | into %23 %7E %7C.
					if (StringUtil.checkChs(params.get(key[i]).toString())
							|| params.get(key[i]).toString().contains("|")
							|| params.get(key[i]).toString().contains("~")) {
						md5Key.append(
								URLEncoder.encode(params.get(key[i]).toString(),
										"UTF-8").toLowerCase()).append("&");
					} else {
						md5Key.append(
								URLEncoder.encode(params.get(key[i]).toString(),
										"UTF-8")).append("&");
					}
				}
				// The salt follows the final & directly, and the MD5 of the whole string is sent
				// as sign.
				md5Key.append("SIGN_SALT_PLACEHOLDER");
				String md5str = md5Key.toString();
				String sign = StringUtil.md5(md5str);
				params.put("sign", sign);
				// The result's order map must contain Order_id; its string form becomes order_id
				// before message 0 hands the next step to the handler.
				rsOrderid = (Map<String, Object>) order.AddUsersOrder(params,
						spinfo.loadString("token")).getResult("order");
				order_id = rsOrderid.get("Order_id").toString();
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	};

	/**
	 * 获取微信支付地址并加载
	 */
	Runnable GetPayUrl = new Runnable() {

		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("signtype", "sha1");
				params.put("bank_type", "wx");
				params.put("body", title);
				params.put("out_trade_no", order_id);
				params.put("total_fee", order_price);
				params.put("fee_type", "1");
				params.put("uid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("spbill_create_ip", "127.0.0.1");
				params.put("input_charset", "gbk");
				params.put("productid", order_id);
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "APP_ID_PLACEHOLDER");
				Object[] key = params.keySet().toArray();
				Arrays.sort(key);
				StringBuilder hint = new StringBuilder();
				for (int i = 0; i < key.length; i++) {
					Log.d(null, "key=====" + key[i]);
					hint.append(key[i]).append("=")
							.append(params.get(key[i])).append("&");
				}
				hint.toString();
				// Every value is URL-encoded, and the whole string is lowercased before the salt
				// is added, so the C and E replacements below can only change the salt.
				StringBuilder md5Key = new StringBuilder();
				for (int i = 0; i < key.length; i++) {
					md5Key.append(key[i]).append("=");
					try {
						md5Key.append(URLEncoder.encode(
								params.get(key[i]).toString(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					md5Key.append("&");
				}
				String md5str = md5Key.toString().toLowerCase();
				md5str = md5str + "SIGN_SALT_PLACEHOLDER";
				md5str = md5str.replace("C", "c").replace("E", "e");
				String sign = StringUtil.md5(md5str);
				// The JSON repeats the signed fields plus sign and is sent as the single parms
				// value with the payClass below; the response's result map must hold url, which
				// the WebView then loads.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("signtype", "sha1");
				jsonObj.put("bank_type", "wx");
				jsonObj.put("body", title);
				jsonObj.put("out_trade_no", order_id);
				jsonObj.put("total_fee", order_price);
				jsonObj.put("fee_type", "1");
				jsonObj.put("spbill_create_ip", "127.0.0.1");
				jsonObj.put("input_charset", "gbk");
				jsonObj.put("productid", order_id);
				jsonObj.put("sessionkey", spinfo.loadString("token"));
				jsonObj.put("uid", Integer.parseInt(spinfo.loadString("userdate")));
				jsonObj.put("app_id", "APP_ID_PLACEHOLDER");
				jsonObj.put("sign", sign);

				String params_json = jsonObj.toString();
				OrderApi order = (OrderApi) baseApi
						.createApiClient(OrderApi.class);
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("parms", params_json);
				parms.put("payClass", "WeiXinFactory");
				ApiResponse res = order.getPayUrl(parms,
						spinfo.loadString("token"));
				Map<String, Object> rsOrderid = (Map<String, Object>) res
						.getResult("result");
				String url = rsOrderid.get("url").toString();
				Log.d(null, "url===========" + url);
				webView.loadUrl(url);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 生成签名后的支付地址并在WebView中打开
	 */
	Handler handler = new Handler() {
		// The handler belongs to the thread that created the activity, so the WebView and cookie
		// work here runs on the UI thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				String date = formatter.format(curDate);
				String ordercode = order_id;
				String ordertitle = StringUtil.ToSBC(title);
				// list holds the query fields with camelCase keys, sorted and joined by & for the
				// URL; the signature is built separately from the lowercase-keyed params map
				// below.
				ArrayList<String> list = new ArrayList<String>();
				list.add("action=Pay");
				list.add("charset=utf-8");
				list.add("orderCode=" + ordercode);
				list.add("orderTitle=" + ordertitle);
				list.add("payKey=appkey");
				list.add("source=APP");
				list.add("timeStamp=" + date);
				list.add("totalMoney=" + order_price);
				list.add("uid=" + Integer.parseInt(spinfo.loadString("userdate")));
				list.add("sessionkey=" + spinfo.loadString("token"));
				Collections.sort(list, new SetCompare());
				StringBuilder before_md5_str = new StringBuilder();
				before_md5_str.append(list.get(0));
				for (int i = 1; i < list.size(); i++) {
					before_md5_str.append("&" + list.get(i));
				}
				md5Str = before_md5_str.toString();

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("action", "Pay");
				params.put("charset", "utf-8");
				params.put("ordercode", ordercode);
				params.put("ordertitle", ordertitle);
				params.put("paykey", "appkey");
				params.put("source", "APP");
				params.put("timestamp", date);
				params.put("totalmoney", order_price);
				params.put("uid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("sessionkey", spinfo.loadString("token"));
				params.put("app_id", "APP_ID_PLACEHOLDER");
				params.put("signtype", "MD5");
				params.put("outerid", "");

				// Signature keys sort as action, app_id, charset, ordercode, ordertitle, outerid,
				// paykey, sessionkey, signtype, source, timestamp, totalmoney, uid, so app_id,
				// signtype and outerid are signed even though the URL list gets them only after
				// sorting.
				Object[] key = params.keySet().toArray();
				Arrays.sort(key);
				StringBuilder hint = new StringBuilder();
				for (int i = 0; i < key.length; i++) {
					Log.d(null, "key=====" + key[i]);
					hint.append(key[i]).append("=")
							.append(params.get(key[i])).append("&");
				}
				hint.toString();
				StringBuilder md5Key = new StringBuilder();
				for (int i = 0; i < key.length; i++) {
					md5Key.append(key[i]).append("=");
					try {
						// Only these two values are encoded and lowercased, which turns the
						// timestamp's space into + and its colons into %3a; every other value is
						// appended raw.
						if(key[i].toString().equalsIgnoreCase("ordertitle")||key[i].toString().equalsIgnoreCase("timestamp")){
							md5Key.append(
									URLEncoder.encode(params.get(key[i]).toString(),
											"UTF-8").toLowerCase());
						}else{
							md5Key.append(
									params.get(key[i]));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					md5Key.append("&");
				}
				String md5str_1 = md5Key.toString();
				StringBuilder sb = new StringBuilder();
				sb.append(md5str_1);
				sb.append("SIGN_SALT_PLACEHOLDER");
				String sign = StringUtil.md5(sb.toString());
				// These four entries are added after sorting, so they follow the sorted fields in
				// this order, and sign is not part of its own input.
				list.add("sign=" + sign);
				list.add("signType=MD5");
				list.add("outerId=");
				list.add("appId=APP_ID_PLACEHOLDER");

				StringBuilder before_md5_str_1 = new StringBuilder();
				before_md5_str_1.append(list.get(0));
				for (int i = 1; i < list.size(); i++) {
					before_md5_str_1.append("&" + list.get(i));
				}
				md5Str = before_md5_str_1.toString();
				String url = "https://pay.coursepay.example/pay.aspx?" + md5Str;
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				// Session cookies are cleared first; then the token is set as a one-hour __t
				// cookie scoped to the pay page path and flushed with sync before the load, so the
				// page receives the session.
				cookieManager.removeSessionCookie();
				String cookies = "__t=" + spinfo.loadString("token")
						+ ";Max-Age=3600;Path=/pay.aspx;Domain=.coursepay.example ; Version=1";
				CookieManager.getInstance().setCookie(url, cookies);
				CookieSyncManager.getInstance().sync();
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				// With no cache, each load fetches a fresh payment page.
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.loadUrl("https://pay.coursepay.example/pay.aspx?" + md5Str);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// These analytics calls pair with the ones in onPause, so both services see each visit to
		// this screen.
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
