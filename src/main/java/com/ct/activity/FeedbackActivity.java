/*
 * Collects a feedback text and a QQ contact, checks them, and posts them with stored session data
 * on a background thread. onCreate posts message 0 so that init binds the views once onCreate has
 * returned. A valid submit click shows the progress bar and starts sendtucao. sendtucao reports
 * its outcome back through handler message 1 (accepted) or 2 (failed, with text in obj). The
 * handler hides the bar and shows a toast on the main thread. A separate row opens a confirm
 * dialog that starts a call intent.
 */
package com.ct.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.cn.update.NetworkState;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private View layout_back;
	private ProgressBar pb_feedback;
	private TextView tv_say;
	private ImageView iv_face;
	private View layout_tel;
	private EditText et_content;
	private EditText et_qq;
	private Button bt_submit;
	
	private SharedPreferencesInfo spinfo;

	/**
	 * Runs on the thread that created the activity, so outcomes from the worker thread are shown
	 * here. In case 2, msg.obj is cast to String and placed between the fail and retry strings, so
	 * senders put a String there, which is empty when there is no server text.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				break;
			case 1:
				pb_feedback.setVisibility(View.GONE);
				// Both fields are emptied only on success; after a failure the typed text stays so
				// it can be sent again.
				et_content.setText(null);
				et_qq.setText(null);
				Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.hint_feedback_success), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				pb_feedback.setVisibility(View.GONE);
				Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.hint_feedback_fail)+(String)msg.obj+getResources().getString(R.string.hint_feedback_retry), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		// init runs from a handler message, so the views are bound on a later pass of the main
		// loop, after onCreate has returned.
		handler.sendEmptyMessage(0);
	}

	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		
		pb_feedback = (ProgressBar) findViewById(R.id.pb_feedback);
		
		// random falls in 0..imgs.length-1 and indexes both arrays, so says and imgs must keep the
		// same length and order. For example, Math.random() 0.63 times 5 gives 3.15, which
		// truncates to index 3: face4 with feedback_say_04.
		int random = (int) (Math.random() * imgs.length);
		iv_face = (ImageView) findViewById(R.id.iv_face);
		iv_face.setImageResource(imgs[random]);
		tv_say = (TextView) findViewById(R.id.tv_say);
		tv_say.setText(getResources().getString(says[random]));
		
		layout_tel = findViewById(R.id.layout_tel);
		layout_tel.setOnClickListener(this);
		
		et_content = (EditText) findViewById(R.id.et_content);
		et_qq = (EditText) findViewById(R.id.et_qq);
		
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.layout_back:
			finish();
			break;
			
		// 提交反馈
		case R.id.bt_submit:
			// The checks run in order (content, QQ present, QQ length). Only the first failing one
			// shows a toast, and nothing is sent. Text is trimmed first, so whitespace-only input
			// counts as empty.
			if (et_content.getText().toString().trim().equals("")) {
				Toast.makeText(this, getResources().getString(R.string.hint_feedback_miss_content), Toast.LENGTH_SHORT).show();
			} else {
				if (et_qq.getText().toString().trim().equals("")) {
					Toast.makeText(this, getResources().getString(R.string.hint_feedback_miss_qq), Toast.LENGTH_SHORT).show();
				} else {
					// A trimmed QQ value of 11 or more characters is rejected and one of 10
					// passes; its characters are not checked to be digits.
					if (et_qq.getText().toString().trim().length() > 10) {
						Toast.makeText(this, getResources().getString(R.string.hint_feedback_qq_error), Toast.LENGTH_SHORT).show();
					} else {
						NetworkState nets = new NetworkState(this);
						if (nets.isNetworkConnected()) {
							// The bar is shown only when a request actually starts; the handler
							// hides it again on either outcome.
							pb_feedback.setVisibility(View.VISIBLE);
							new Thread(sendtucao).start();
						} else {
							Toast.makeText(this, getResources().getString(R.string.hint_network), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			break;
			
		// 拨打电话
		case R.id.layout_tel:
			// The dialog is shown first, then its window content is replaced by the custom layout.
			// The title, message and both buttons are therefore looked up in that layout, not set
			// through the builder.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.alert_dialog_style_01);
			((TextView)window.findViewById(R.id.tv_title_alertdialog)).setText(getResources().getString(R.string.hint_tel_title));
			((TextView)window.findViewById(R.id.tv_desc_alertdialog)).setText(getResources().getString(R.string.hint_tel_message));
			Button one = ((Button)window.findViewById(R.id.bt_one_alertdialog));
			one.setText(getResources().getString(R.string.hint_yes));
			one.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = "4000000000";
					// ACTION_CALL dials directly rather than opening the dialer, which needs the
					// CALL_PHONE permission. The dialog is dismissed after the activity is
					// started.
					Intent in = new Intent("android.intent.action.CALL", Uri.parse("tel:" +number));
					startActivity(in);
					dialog.dismiss();
				}
			});
			Button two = ((Button)window.findViewById(R.id.bt_two_alertdialog));
			two.setText(getResources().getString(R.string.hint_no));
			two.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	// 表情文字
	private int[] says = { R.string.feedback_say_01, R.string.feedback_say_02, R.string.feedback_say_03, R.string.feedback_say_04, R.string.feedback_say_05 };
	// 表情图标
	private int[] imgs = { R.drawable.face1, R.drawable.face2, R.drawable.face3, R.drawable.face4, R.drawable.face5 };

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the StatService and MobclickAgent calls in onPause; each pair has to stay in
		// matching lifecycle methods.
		StatService.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		MobclickAgent.onPause(this);
	}
	
	
	// 提交反馈数据后台线程
	public Runnable sendtucao = new Runnable() {
		// Each submit that passes validation starts a new thread running this same Runnable.
		public void run() {
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi courseapi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// The stored values are lower-cased. If loadString returned null, this would throw
				// NullPointerException, which the catch below turns into message 2.
				params.put("sessionkey", spinfo.loadString("token").toLowerCase());
				params.put("classname", "1");
				params.put("comment", et_content.getText().toString().trim().toLowerCase());
				params.put("email", "");
				params.put("fbackurl", "");
				params.put("linkname", "");
				params.put("qq", et_qq.getText().toString().trim().toLowerCase());
				params.put("telephone", "");
				params.put("title", "android_app");
				// "userdate" must hold a decimal integer. Otherwise parseInt throws, and the catch
				// below logs it and sends handler message 2 with empty text.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				// username is lower-cased like the other text fields; userid above is sent as an
				// int.
				params.put("username", spinfo.loadString("username").toLowerCase());

				params.put("app_id", "100003");

				// setSign receives the completed map. Any new parameter must be put above this
				// call so that it is present when setSign runs.
				orderApi.setSign(params);
				// The token goes out twice: lower-cased inside params, and as stored in the second
				// argument.
				ApiResponse res = courseapi.sendLogs(params, spinfo.loadString("token"));
				Message msg = new Message();
				// There are two failure paths. If actSucc is false, message 2 carries empty text.
				// If TucaoAccess has a result other than 1, message 2 carries the server's msg.
				// The result is parsed as a float, so "1" and "1.0" both count as success.
				if (res.actSucc()) {
					HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res.getResult("TucaoAccess");
					msg.obj = videoAccessList.get("msg").toString();
					if (Float.valueOf(videoAccessList.get("result").toString()) == 1) {
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						msg.what = 2;
						handler.sendMessage(msg);
					}
				} else {
					msg.obj = "";
					msg.what = 2;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any exception, such as a missing TucaoAccess entry, msg or result key, ends as
				// message 2 with empty text, so the progress bar is still hidden.
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(2, ""));
			}
		}
	};
}
