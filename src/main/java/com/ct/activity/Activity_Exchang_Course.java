/*
 * Lists exchangeable courses in a grid, lets the user pick the required number of them, and
 * submits the picks in one exchange request. Intent extras supply the course ids, the required
 * count and the exchange code. getcourse loads the list on a worker thread and posts to handler,
 * which builds the adapter; the adapter then reports picks to handler2, which tracks check_count
 * and the "picked/required" label. Confirming in the dialog joins the picked ids and runs
 * getCourceExchange on another thread; success ends the activity with result code 2.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.melritra.control.Adapter_GridView;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

public class Activity_Exchang_Course extends Activity implements
		OnClickListener {

	private GridView gv;

	private TextView tv_choose;

	private Button btn_choose;

	/**
	 * Course ids from the "ids" extra, sent unchanged as the courseIds query value.
	 */
	private String ids;

	private List<HashMap<String, Object>> datas;

	/**
	 * Required number of picks, from the "count" extra (0 when absent); it is both the adapter's
	 * limit and the label's denominator.
	 */
	private int count;

	private int image_width, image_height;

	private SharedPreferencesInfo spinfo;

	/**
	 * Exchange code from the Intent, passed as the code parameter of the exchange.
	 */
	private String code;

	private HashMap<String, Object> CourceExchange;

	/**
	 * Rebuilt when the list arrives; its mSelectedIds list is the source of the ids sent in the
	 * exchange.
	 */
	private Adapter_GridView adapter;

	// 获取可兑换的课程列表
	Runnable getcourse = new Runnable() {

		@Override
		public void run() {
			// Worker-thread load: it requests courses with display 1 and grade main among the
			// given ids, at the same 353 by 279 size the adapter uses, and stores the courses list
			// in datas. Message 0 follows even when the call throws.
			BaseApi baseApi = new BaseApi();
			try {
				CourseApi courseApi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> mapQry = new HashMap<String, Object>();
				mapQry.put("display", 1);
				mapQry.put("courseIds", ids);
				mapQry.put("grade", "main"); 
				ApiResponse res = courseApi.getCourseList(mapQry, 353, 279);
				res.actMessage();
				datas = (List<HashMap<String, Object>>) res.getResult("courses");
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	};

	// 进行课程兑换
	Runnable getCourceExchange = new Runnable() {

		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi api = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// A stored user id that is not numeric throws here. Like any exception in this
				// block, it is logged and reported to the handler as a failure.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("code", code);
				params.put("session_key", spinfo.loadString("token"));
				params.put("username", spinfo.loadString("username"));
				params.put("selected_ids", selected_ids);
				params.put("app_id", "100003");
				// Signing is called once the map holds every request parameter.
				baseApi.setSignhavechina2(params);
				ApiResponse res = orderApi.CourceExchange(params,
						spinfo.loadString("token"));
				// A successful call with result 1 sends message 1, and one with another result
				// sends message 2 with the server's msg text. A failed call or any exception sends
				// message 2 with no text, so the fallback toast appears.
				if (res.actSucc()) {
					CourceExchange = (HashMap<String, Object>) res
							.getResult("CourceExchange");
					// Logs the whole result map at verbose level before its result value is
					// checked.
					Log.v("CourceExchange", CourceExchange.toString());
					//兑换成功
					if (Integer.parseInt(CourceExchange.get("result").toString()) == 1) {
						handler.sendEmptyMessage(1);
					} else {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = CourceExchange.get("msg").toString();
						handler.sendMessage(msg);
					}

				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}

		}
	};

	// 显示课程兑换商品列表
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread. Message 0 installs a new adapter over the loaded datas,
			// message 1 reports success and closes, and message 2 shows msg.obj, or a fixed
			// fallback text when it is null or empty.
			switch (msg.what) {
			case 0:
				adapter = new Adapter_GridView(Activity_Exchang_Course.this, datas,
						image_width, image_height, count, handler2);
				gv.setAdapter(adapter);
				tv_choose.setText(adapter.mSelectedIds.size() + "/" + count);
				break;
			case 1:
				Intent intent = new Intent();
				// Result code 2 marks a successful course exchange for the caller; the combo
				// screen in this package uses 3 instead.
				setResult(2, intent); 
				finish();
				break;
			case 2:
				String my_msg = (String) msg.obj;
				if(my_msg == null || my_msg.equals("")){
					Toast.makeText(Activity_Exchang_Course.this, "界面加载失败",
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(Activity_Exchang_Course.this, my_msg,
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Comma-joined picked ids, set by the dialog's OK handler before the exchange thread starts
	 * and read by that thread.
	 */
	private String selected_ids;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchang_course);
		MyApplication.getInstance().addActivity(this); // 将当前Activity加入Application统一管理
		// 消息推送初始化
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart(); // 统计应用启动数据
		spinfo = new SharedPreferencesInfo(Activity_Exchang_Course.this);
		image_width = 353;
		image_height = 279;
		// initView has to come first because getIntentData writes tv_choose. count is still 0
		// while initView builds the first, empty adapter, which the load result later replaces.
		initView();
		getIntentData();
		readData();
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}

	private void initView() {
		gv = (GridView) findViewById(R.id.gv_exchang_course);
		datas = new ArrayList<HashMap<String, Object>>();
		adapter = new Adapter_GridView(Activity_Exchang_Course.this, datas,
				image_width, image_height, count, handler2);
		gv.setAdapter(adapter);
		tv_choose = (TextView) findViewById(R.id.tv_choose_exchang_course);
		btn_choose = (Button) findViewById(R.id.btn_choose_exchang_course);
		btn_choose.setOnClickListener(this);
	}

	private void getIntentData() {
		ids = getIntent().getStringExtra("ids");
		count = getIntent().getIntExtra("count", 0);
		code = getIntent().getStringExtra("code");
		tv_choose.setText("0/" + count);
	}

	private void readData() {
		NetworkState NetworkReadState = new NetworkState(
				Activity_Exchang_Course.this);
		if (NetworkReadState.isNetworkConnected()) {
			new Thread(getcourse).start();
		} else {
			Toast.makeText(Activity_Exchang_Course.this, R.string.hint_network,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_choose_exchang_course:
			// Proceeds only when at least one course is picked and the pick count has reached
			// count. For example, with count 2, one pick gives the "choose 2" toast and two picks
			// open the dialog.
			if (check_count == 0 || check_count < count) {
				Toast.makeText(Activity_Exchang_Course.this, "请先选择" + count + "个课程", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 弹出dialog
				final AlertDialog dialog = new AlertDialog.Builder(
						Activity_Exchang_Course.this).create();
				dialog.show();
				Window window = dialog.getWindow();
				// 设置窗口里的内容
				window.setContentView(R.layout.alert_dialog_style_01);
				((TextView) window.findViewById(R.id.tv_title_alertdialog))
						.setText("提示");
				((TextView) window.findViewById(R.id.tv_desc_alertdialog))
						.setText("确认兑换后不可更改哦~");
				Button btn_one = (Button) window
						.findViewById(R.id.bt_one_alertdialog);
				btn_one.setText("确定");
				btn_one.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Builds the comma list from the adapter's selection, e.g. [5, 9] becomes
						// "5,9", appending the first id before the loop so no leading comma
						// appears.
						StringBuilder str = new StringBuilder();
						str.append(adapter.mSelectedIds.get(0));
						for (int i = 1; i < adapter.mSelectedIds.size(); i++) {
							str.append(",").append(adapter.mSelectedIds.get(i));
						}
						selected_ids = str.toString();
						NetworkState NetworkReadState = new NetworkState(
								Activity_Exchang_Course.this);
						if (NetworkReadState.isNetworkConnected()) {
							new Thread(getCourceExchange).start();
						} else {
							Toast.makeText(Activity_Exchang_Course.this, R.string.hint_network,
									Toast.LENGTH_SHORT).show();
						}
						// Closes the dialog whether or not a network connection was found.
						dialog.dismiss();
					}
				});
				Button btn_cancle = (Button) window
						.findViewById(R.id.bt_two_alertdialog);
				btn_cancle.setText("取消");
				btn_cancle.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

					}
				});

			}
			break;

		default:
			break;
		}
	}

	/**
	 * Pick count updated from handler2 messages; it gates the confirm button and is shown in the
	 * label.
	 */
	private int check_count = 0;
	//在Adapter回调Activity刷新ui事件
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Adapter codes: 0 adds a pick, 1 removes one, and 10 signals a pick beyond the
			// allowed number and only shows a toast.
			switch (msg.what) {
			case 0:
				check_count++;
				tv_choose.setText(check_count + "/" + count);
				break;
			case 1:
				check_count--;
				tv_choose.setText(check_count + "/" + count);
				break;
			case 10:
				Toast.makeText(Activity_Exchang_Course.this, "已经超过可选数量了哦",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		// Each analytics service is told the page is visible here, matched by the pause calls in
		// onPause.
		super.onResume();
		// 百度统计
		StatService.onResume(this);
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);
		// 友盟统计
		MobclickAgent.onPause(this);
	}
}
