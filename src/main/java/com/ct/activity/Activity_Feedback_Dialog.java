/*
 * Form for sending a new feedback entry together with a QQ number. The send button validates both
 * fields, shows the progress bar and runs sendtucao on a worker thread. That runnable posts 0 on
 * success or 1 with a reason to handler, which saves the QQ number and closes on success or shows
 * a failure toast. The visible progress bar marks a request in flight and blocks a second send,
 * and a touch that no view consumes closes the activity.
 */
package com.ct.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;
import ys.sdk.order.OrderApi;

public class Activity_Feedback_Dialog extends Activity implements
		OnClickListener {

	private EditText et_input, et_message;
	private Button bt_send;
	private ProgressBar pb_feedback;
	private View dialog;
	private SharedPreferencesInfo spinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_dialog);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		initView();
	}

	private void initView() {

		et_input = (EditText) findViewById(R.id.edittext_feedback);
		et_message = (EditText) findViewById(R.id.edittext_phone);
		// Prefilled from the number saved after the last successful send.
		et_message.setText(spinfo.loadString("feedback_qq"));
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);
		pb_feedback = (ProgressBar) findViewById(R.id.feedback_pb);
		dialog = findViewById(R.id.ll_dialog_feedback);
		dialog.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_send:
			// Three checks run in order: empty content, empty QQ number, QQ number longer than 10
			// characters. Each shows its own toast and stops before any request.
			if (et_input.getText().toString().trim().equals("")) {
				Toast.makeText(this, "亲，你还什么都没写哦！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (et_message.getText().toString().trim().equals("")) {
				Toast.makeText(this, "哎呀，QQ号码还没填哦！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (et_message.getText().toString().trim().length() > 10 ) {
				Toast.makeText(this, "QQ号码错误,请重新填写~", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The progress bar's visibility is the in-flight flag; it is cleared only in handler.
			if (pb_feedback.getVisibility() == View.VISIBLE) {
				return;
			}
			pb_feedback.setVisibility(View.VISIBLE);
			new Thread(sendtucao).start();

			break;

		default:
			break;
		}
	}

	public Runnable sendtucao = new Runnable() {
		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi courseApi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				// The session key, comment, QQ number and username are lowercased, while the token
				// passed to sendLogs is not.
				params.put("sessionkey", spinfo.loadString("token").toLowerCase());
				params.put("classname", "1");
				params.put("comment", et_input.getText().toString().trim().toLowerCase());
				params.put("email", "");
				params.put("fbackurl", "");
				params.put("linkname", "");
				params.put("qq", et_message.getText().toString().trim().toLowerCase());
				params.put("telephone", "");
				params.put("title", "android_app");
				// userdate must be numeric. Otherwise parseInt throws and the failure is
				// reported through the handler with an empty reason.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("username", spinfo.loadString("username").toLowerCase());
				params.put("app_id", "100003");
				orderApi.setSign(params);
				ApiResponse res = courseApi.sendLogs(params,
						spinfo.loadString("token"));
				Message msg = new Message();
				if (res.actSucc()) {
					// A missing TucaoAccess, msg or result throws and is reported as a failure
					// with an empty reason.
					HashMap<String, Object> tucaoAccess = (HashMap<String, Object>) res
							.getResult("TucaoAccess");
					msg.obj = tucaoAccess.get("msg").toString();
					// The result is compared as a float, so both "1" and "1.0" count as success;
					// any other number shows the server's msg as the failure reason.
					if (Float.valueOf(tucaoAccess.get("result").toString()) == 1.0f) {
						msg.what = 0;
						handler.sendMessage(msg);
					} else {
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} else {
					msg.obj = "";
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(1, ""));
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The QQ number is saved only after a successful send, so the list screen and this
				// form prefill it next time.
				spinfo.saveString("feedback_qq", et_message.getText().toString().trim());
				et_input.setText(null);
				et_message.setText(null);
				Toast.makeText(Activity_Feedback_Dialog.this, "吐槽成功", Toast.LENGTH_SHORT).show();
				pb_feedback.setVisibility(View.GONE);
				finish();
				break;
			case 1:
				Toast.makeText(Activity_Feedback_Dialog.this,
						"吐槽失败," + (String) msg.obj + ",请重试", Toast.LENGTH_SHORT).show();
				pb_feedback.setVisibility(View.GONE);
				break;

			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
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
}
