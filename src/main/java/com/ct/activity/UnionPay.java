/*
 * Starts a UnionPay payment for the transaction number in the intent extra tn and, when the
 * payment plugin reports success, records the payment on the course service. onCreate hands tn and
 * mMode to UPPayAssistEx.startPay and offers to install the plugin if it is missing or outdated.
 * The plugin's answer arrives in onActivityResult. On success, two worker threads run getDetail
 * and updateAllStatus for the order code from the intent. Each stores its ActionResult in a field
 * before posting to handler, which reads that field on the main thread.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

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

/**
 * 银行卡支付接口
 *
 */
public class UnionPay extends Activity {

	/*****************************************************************
	 * mMode参数解释: 
	 * "00" - 启动银联正式环境 
	 * "01" - 连接银联测试环境
	 *****************************************************************/
	private String mMode = "00";
	/**
	 * Built in onCreate; the worker threads read the stored user id and token from it, so they
	 * depend on onCreate having run first.
	 */
	private SharedPreferencesInfo spinfo;
	private String money;
	/**
	 * Set by the worker threads and read in handler; each is assigned before its message is
	 * posted.
	 */
	private ActionResult detailResult;
	private ActionResult statusResult;
	private String result;
	
	private ProgressDialog mLoadingDialog = null;
	private String ordercode;
	//获取订单详情
	Runnable getDetail =new Runnable(){
		@Override
		public void run() {
			ApiInfo api = new ApiInfo();
			api.setAppKey("YOUR_APP_KEY");
			api.setAppSecret("YOUR_APP_SECRET");
			api.setUrl("http://api.course-service.example/Handler.ashx");
			ActReqHandler requestHandler = new ActReqHandler(api);

			ActionRequest req;
			try {
				// Reads the list under payInExDetails for this order with pay way YINLIAN.
				req = requestHandler.addRequest("pay.pay.getDetail");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("orderCode", ordercode);
				params.put("payWay", "YINLIAN");
				req.addParam("prm", params);
				requestHandler.execute();
				ActionResponse res = req.response();
				// If response() returns null this throws, and the exception is only printed, so no
				// message is posted.
				detailResult=res.getResult("payInExDetails");
					handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	};
	//修改订单支付状态
	Runnable updateAllStatus = new Runnable() {
		@Override
		public void run() {
			ApiInfo api = new ApiInfo();
			api.setAppKey("YOUR_APP_KEY");
			api.setAppSecret("YOUR_APP_SECRET");
			api.setUrl("http://api.course-service.example/Handler.ashx");
			ActReqHandler requestHandler = new ActReqHandler(api);

			ActionRequest req;
			try {
				req = requestHandler.addRequest("pay.pay.updateAllStatus");
				Map<String, Object> params = new HashMap<String, Object>();
				// The stored user id is text parsed to a long; a missing or non-numeric value
				// throws, so the update is not sent.
				params.put("userId",Long.parseLong(spinfo.loadString("userdate")));
				params.put("orderCode", ordercode);
				params.put("status", "PAIED");
				req.addParam("prm", params);
				requestHandler.execute();
				ActionResponse res = req.response();
				statusResult = res.getResult("result");
				// Message 2 is posted only when the response carries a result entry.
				if(statusResult!=null){
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	private static final String LOG_TAG = "PayDemo";
	private static final String TN_URL_01 = "http://203.0.113.10:8080/sim/gettn";

	/**
	 * Values compared with the return code of UPPayAssistEx.startPay in onCreate.
	 */
	private static final int PLUGIN_VALID = 0;
	private static final int PLUGIN_NOT_INSTALLED = -1;
	private static final int PLUGIN_NEED_UPGRADE = 2;

	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		spinfo = new SharedPreferencesInfo(this);
			
			String tn = this.getIntent().getStringExtra("tn");
			ordercode = this.getIntent().getStringExtra("ordercode");
			
			// tn is passed on as given from the launching intent; the plugin's answer comes back
			// through onActivityResult.
			int ret = UPPayAssistEx.startPay(UnionPay.this, null, null, tn, mMode);
			// Both codes lead to the same install prompt; any other code is only logged.
			if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
				Log.e(LOG_TAG, " plugin not found or need upgrade!!!");

				// 插件未安装
				AlertDialog.Builder builder = new AlertDialog.Builder(UnionPay.this);
				builder.setTitle("提示");
				builder.setMessage("完成购买需要安装银联支付控件，是否安装？");

				// The confirm-labelled button is set as the negative button and launches the
				// plugin installer; the cancel-labelled one is the positive button and just closes
				// the dialog.
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UPPayAssistEx.installUPPayPlugin(UnionPay.this);
						dialog.dismiss();

					}
				});

				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} 
			Log.e(LOG_TAG, ""+ret);
		
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No dialog is shown when the plugin hands back no intent.
		if (data == null) {
			return;
		}

		/*
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		String msg = "";
		// pay_result is expected to be success, fail or cancel; any other string leaves msg empty,
		// and an empty result dialog is still shown.
		String str = data.getExtras().getString("pay_result");
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
			// Both requests run at once on separate threads, so their messages can reach handler
			// in either order.
			new Thread(getDetail).start();
			new Thread(updateAllStatus).start();
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);

		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	int startpay(Activity act, String tn, int serverIdentifier) {
		return 0;
	}
	Handler handler =new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			case 1:
				try{	
					// Takes money from the first detail row; a null detailResult or a missing
					// field is caught and printed.
					money=detailResult.getMap(0).get("money").toString();
				}
				catch(Exception e){
					e.printStackTrace();	
				}
			case 2:
				try{	
					// The status update counts as done only when num in the first row is the text
					// 1; any other value shows nothing.
					result=statusResult.getMap(0).get("num").toString();
					if(result.equals("1")){
						Toast.makeText(UnionPay.this, "更新成功", Toast.LENGTH_SHORT).show();
					}
				}
				catch(Exception e){
					e.printStackTrace();	
				}
			}
		};
	};
	
	/**
	 * Sends a course status update signed through OrderApi.setSign, with the stored token as
	 * session key, and logs the VideoAccess result. It posts message 3 whether or not the request
	 * succeeded.
	 */
	public Runnable UpdateCourseStatus = new Runnable() {

		@Override
		public void run() {
			BaseApi base = new BaseApi();
			OrderApi orderapi= new OrderApi();
			// 修改订单状态
			try {
				CourseApi course = (CourseApi) base.createApiClient(CourseApi.class);
				Map<String, Object> signParams = new HashMap<String, Object>();
				// Unlike updateAllStatus, this parses the stored user id as an int.
				signParams.put("userid",Integer.parseInt(spinfo.loadString("userdate")));
				signParams.put("ID", "");
				signParams.put("Course_zt", 2);
				signParams.put("sessionkey", spinfo.loadString("token"));
				signParams.put("app_id", "YOUR_APP_ID");
				orderapi .setSign(signParams);

				ApiResponse res = orderapi.UpdateOrderStatus(signParams, spinfo.loadString("token"));

				Log.v("返回1", "" + res);
				if (res.actSucc()) {
					HashMap<String, Object> map = (HashMap<String, Object>) res.getResult("VideoAccess");
					Log.v("返回2", "" + map);
		
					for (int i = 0; i < map.size(); i++) {
						String ret_rightcode = map.get("result").toString();
						Log.v("返回3", ret_rightcode + "");

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
		}
	};
	/**
	 * Each analytics onResume here is paired with the matching onPause below.
	 */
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
}
