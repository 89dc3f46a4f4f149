/*
 * Abstract payment activity that takes a transaction number ("tn") and an order code from its
 * launching intent and passes the tn to a subclass's doStartUnionPayPlugin in onCreate. When the
 * plugin reports "success" in onActivityResult and the network is up, two background threads
 * start. getDetail loads paid detail records and posts message 1, and the UI handler then takes
 * the POINT amount into money. updateAllStatus marks the order paid, sends a second order-status
 * update that carries money, and posts message 3. Message 3 finishes the activity only when the
 * returned code is "1.0". run() is a separate path: it fetches a tn over HTTP and hands it to
 * handleMessage through mHandler.
 */
package com.unionpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.configdata.SharedPreferencesInfo;
import com.cn.update.NetworkState;
import com.ct.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;
import ys.util.StringUtil;

public abstract class BaseActivity extends Activity implements Handler.Callback, Runnable {

	public final static String LOG_TAG = "PayDemo";

	/**
	 * Source of the transaction number read by run().
	 */
	private static final String TN_URL_01 = "http://203.0.113.10:8080/sim/gettn";// 银联提供读取TN地址
	private Context mContext = null;
	private int mGoodsIdx = 0;
	private Handler mHandler = null;
	private ProgressDialog mLoadingDialog = null;

	/**
	 * Mode passed with each plugin launch, both from onCreate and from handleMessage.
	 */
	private final String mMode = "00";
	private SharedPreferencesInfo spinfo;

	public final static int PLUGIN_NOT_INSTALLED = -1;
	public final static int PLUGIN_VALID = 0;
	public final static int PLUGIN_NEED_UPGRADE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		// The handler is built with this activity as its Callback, so a message posted by run() on
		// a worker thread is handled in handleMessage on the main thread.
		mHandler = new Handler(this);
		spinfo = new SharedPreferencesInfo(this);
		String tn = getIntent().getStringExtra("tn");
		// ordercode is kept for the later order-status requests and for getSign.
		ordercode = getIntent().getStringExtra("ordercode");
		doStartUnionPayPlugin(this, tn, mMode);// 调用银联支付
	}

	@Override
	public boolean handleMessage(Message msg) {

		Log.e(LOG_TAG, " " + msg.obj);
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		// A null or empty obj means run() got nothing back, so an error dialog is shown instead of
		// starting the plugin.
		if (null != msg.obj && ((String) msg.obj).length() != 0) {
			String tn = (String) msg.obj;
			// The tn actually launched is the intent's extra, which replaces the string carried by
			// the message.
			tn = getIntent().getStringExtra("tn");
			// 开始银联支付
			doStartUnionPayPlugin(this, tn, mMode);// 调用银联支付
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("错误提示");
			builder.setMessage("网络连接失败,请重试!");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}

		// Returning false lets the Handler go on to its own handleMessage after this callback.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// With no result intent nothing is done, not even the network check.
		if (data == null) {
			return;
		}

		// The result is compared ignoring case, and only "success" leads to server work; the
		// "fail" and "cancel" branches do nothing.
		String str = data.getExtras().getString("pay_result");
		if (str.equalsIgnoreCase("success")) {
			// 结果result_data为成功时，去商户后台查询一下再展示成功
			NetworkState ns = new NetworkState(this);
			boolean isConnected = ns.isNetworkConnected();

			if (isConnected) {
				// 处理订单
				new Thread(getDetail).start();
				new Thread(updateAllStatus).start();
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.hint_network),
						Toast.LENGTH_SHORT).show();
			}
		} else if (str.equalsIgnoreCase("fail")) {

		} else if (str.equalsIgnoreCase("cancel")) {

		}

	}

	@Override
	public void run() {

		String tn = null;
		InputStream is;
		try {
			String url = TN_URL_01;// 此处TN_URL为银联后台生成TN的地址
			URL myURL = new URL(url);
			URLConnection ucon = myURL.openConnection();
			// 120000 ms, that is a two-minute connect timeout.
			ucon.setConnectTimeout(120000);
			is = ucon.getInputStream();
			int i = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Bytes are copied one at a time until end of stream, then decoded with the platform
			// default charset.
			while ((i = is.read()) != -1) {
				baos.write(i);
			}
			tn = baos.toString();
			is.close();
			baos.close();

		} catch (Exception e) {
			// On any exception tn stays null, which handleMessage treats as a failed connection.
			e.printStackTrace();
		}

		// The message is posted whether or not the fetch worked, so handleMessage always gets the
		// chance to dismiss the loading dialog.
		Message msg = mHandler.obtainMessage();
		msg.obj = tn;
		mHandler.sendMessage(msg);
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Log.e(LOG_TAG, " " + v.getTag());

		}
	};

	public abstract void updateTextView(TextView tv);

	public abstract void doStartUnionPayPlugin(Activity activity, String tn,
			String mode);

	int startpay(Activity act, String tn, int serverIdentifier) {

		// Returns 0 for any input.
		return 0;
	}

	// =====获取订单交易记录======
	Runnable getDetail = new Runnable() {

		@Override
		public void run() {

			ApiInfo ai = new ApiInfo();
			ai.setAppKey("YOUR_APP_KEY");
			ai.setAppSecret("YOUR_APP_SECRET");
			ai.setUrl("http://api.service.example/Handler.ashx");

			ActReqHandler arh = new ActReqHandler(ai);
			ActionRequest payDetail;
			try {
				payDetail = arh.addRequest("pay.pay.listDetail");
				HashMap<String, Object> prm = new HashMap<String, Object>();
				prm.put("orderCode", ordercode);
				// Only this order's records with status PAIED are requested.
				prm.put("status", "PAIED");
				payDetail.addParam("prm", prm);
				arh.execute();

				ActionResponse response = payDetail.response();

				rsdetail = response.getResult("payInExDetails");
				Log.d("", rsdetail.toString());
				// Message 1 makes the UI handler scan rsdetail for the POINT payment amount.
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	// ======更改消费订单状态=======
	Runnable updateAllStatus = new Runnable() {

		@Override
		public void run() {

			ApiInfo ai = new ApiInfo();
			ai.setAppKey("YOUR_APP_KEY");
			ai.setAppSecret("YOUR_APP_SECRET");
			ai.setUrl("http://api.service.example/Handler.ashx");

			ActReqHandler arh = new ActReqHandler(ai);
			ActionRequest ar;
			try {
				ar = arh.addRequest("pay.pay.updateAllStatus");
				HashMap<String, Object> prm = new HashMap<String, Object>();
				// The stored "userdate" string is parsed as a long; a missing or non-numeric value
				// throws here and the outer catch skips the whole update.
				prm.put("userId", Long.parseLong(spinfo.loadString("userdate")));
				prm.put("orderCode", ordercode);
				prm.put("status", "PAIED");
				prm.put("returnData", "");
				prm.put("appId", "YOUR_APP_ID");
				// The signature covers userid, ordercode, status and app_id, matching the values
				// in this map.
				prm.put("sign", getSign());

				ar.addParam("prm", prm);
				arh.execute();

				ActionResponse response = ar.response();
				rsresult = response.getResult("result");
				if (rsresult != null) {
					// Only a "num" of "1" in the first result row leads on to the second
					// order-status call and to message 3.
					result = rsresult.getMap(0).get("num").toString();
					if (result.equals("1")) {

						// ================得到userid ordercode
						BaseApi api = new BaseApi();
						OrderApi oderapi = new OrderApi();

						try {
							CourseApi courseAPI = (CourseApi) api
									.createApiClient(CourseApi.class);

							HashMap<String, Object> prm1 = new HashMap<String, Object>();
							// The same preference is parsed as an int here, so a value above
							// 2147483647 throws into the inner catch, and message 3 is still sent.
							prm1.put("userid", Integer.parseInt(spinfo
									.loadString("userdate")));
							prm1.put("orderno", ordercode);
							prm1.put("orderstatus", 2);
							// money is 0 unless message 1 has already been handled.
							prm1.put("payjf", money);
							prm1.put("payfsname", "yinlian");
							prm1.put("app_id", "YOUR_APP_ID");
							oderapi.setSign(prm1);

							ApiResponse res = oderapi.UpdateOrderStatus(prm1,
									spinfo.loadString("token"));
							Log.v("返回1", res + "");
							if (res.actSucc()) {
								HashMap<String, Object> vrs = (HashMap<String, Object>) res
										.getResult("update");
							
								Log.v("返回2",vrs+"");
								// Each pass reads the same "result" key, so ret_rightcode ends up
								// holding that one value.
								for (int i = 0; i < vrs.size(); i++) {
									ret_rightcode = vrs.get("result")
											.toString();
									Log.v("返回3",ret_rightcode+"");
								}
							
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// ==============end
						handler.sendEmptyMessage(3);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	private ActionResult rsresult;
	private ActionResult rsdetail;
	private String result;
	private int money;
	private String ordercode;
	private String ret_rightcode;

	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the activity.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					if (rsdetail != null) {
						for (int i = 0; i < rsdetail.count(); i++) {
							// If several rows are POINT, the last one wins; a row without payWay
							// throws and ends the scan, leaving money unchanged.
							if (rsdetail.getMap(i).get("payWay").toString()
									.equals("POINT")) {
								money = Integer.parseInt(rsdetail.getMap(i)
										.get("money").toString());
							}
						}
					}
					Log.d("money", "jf" + money);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 2:
				try {
					result = rsresult.getMap(0).get("num").toString();
					if (result.equals("1")) {

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// Exact string match; any other code, or null, leaves the activity open.
				if("1.0".equals(ret_rightcode)){
				finish();
			}
			}
		}
	};

	private String getSign() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", Long.parseLong(spinfo.loadString("userdate")));
		params.put("ordercode", ordercode);
		params.put("status", "PAIED");
		params.put("app_id", "YOUR_APP_ID");

		// Natural string order gives app_id, ordercode, status, userid, so the signed text reads
		// "app_id=…&ordercode=…&status=PAIED&userid=…&" with a trailing ampersand.
		Object[] key = (Object[]) params.keySet().toArray();

		// 对参数名进行排序
		Arrays.sort(key);
		StringBuilder keyValues = new StringBuilder();
		for (int i = 0; i < key.length; i++) {
			Log.d(null, "key=====" + key[i] + params.get(key[i]));
			keyValues.append(key[i]).append("=").append(params.get(key[i]))
					.append("&");
		}

		// The sign key is appended straight after that trailing ampersand, and the MD5 of the
		// whole string is returned.
		String md5str = StringUtil.md5(keyValues.toString() + "YOUR_SIGN_KEY");
		return md5str;
	}
}
