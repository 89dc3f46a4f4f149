/*
 * Lets the user write a short review of a course and posts it to the course API. The course id and
 * class id arrive as intent extras. On submit the text is checked, the inputs are locked and
 * add_review runs on its own thread. It reports through the handler: 0 closes the screen with
 * result 11, and 1 unlocks the inputs for another try. Any touch that reaches the activity itself
 * closes it.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

public class DetailReview extends Activity implements View.OnClickListener {

	/**
	 * Both come from the extras read in onCreate. id must parse as an integer or the submit fails.
	 */
	private String id,fenlei_id;
	private SharedPreferencesInfo spinfo;
	private ProgressBar pb_loading;
	private Button bt_back, bt_submit;
	private EditText et_input;

	/**
	 * Trimmed review text, copied in onClick before the thread starts, so the request uses the
	 * text as it was when submitted.
	 */
	private String usersay = "";

	// 提交点评
	Runnable add_review = new Runnable() {

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("http://api.courses.example/Handler.ashx");
			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				// 第一步.addRequest 添加一个请求
				ActionRequest req = arh.addRequest("cos.courseReview.add");

				Map<String, Object> kv = new HashMap<String, Object>();
				// The review is tied to the user id and name stored in preferences.
				// Integer.parseInt throws on a null or non-numeric id, which ends in message 1.
				kv.put("userId", spinfo.loadString("userdate"));
				kv.put("userName", spinfo.loadString("username"));
				kv.put("sayIp", "127.0.0.1");
				kv.put("courseId", Integer.parseInt(id));
				kv.put("classId", fenlei_id);
				kv.put("sayText", usersay);
				req.addParam("cosReview", kv);

				// 第二步、arh.execute 开始执行
				arh.execute();
				// 第三步、获取响应
				ActionResponse res = req.response();

				if (res == null) {
					handler.sendEmptyMessage(1);
				} else {
					ActionResult rsVersions = res.getResult("cosReviews");
					// Success needs a cosReviews result whose first map does not print as an empty
					// string. A null response, a missing result or an exception all report
					// failure.
					if (rsVersions == null
							|| rsVersions.getMap(0).toString().equals("")) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	};

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 点评成功
			case 0:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(DetailReview.this,
						getResources().getString(R.string.hint_review_success),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				// Returns result code 11 to the caller before closing.
				setResult(11, intent);
				finish();
				break;
			// 点评失败
			case 1:
				// Unlocks the inputs locked in onClick so the user can edit and resend.
				et_input.setEnabled(true);
				bt_submit.setEnabled(true);
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(DetailReview.this,
						getResources().getString(R.string.hint_review_fail),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_review);
		MyApplication.getInstance().addActivity(this);
		spinfo = new SharedPreferencesInfo(this);
		id = getIntent().getStringExtra("id");
		fenlei_id = getIntent().getStringExtra("fenlei_id");
		init();
	}

	private void init() {
		pb_loading = (ProgressBar) findViewById(R.id.pb_detail_review);
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
		et_input = (EditText) findViewById(R.id.et_input);
		View layout_dialog = findViewById(R.id.layout_dialog);
		// 拦截对话框区域的点击，避免触发 onTouchEvent 关闭页面
		layout_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by a child view, such as taps outside the dialog area, close the
		// screen.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_submit:
			// The text is trimmed before both checks, so whitespace-only input is refused and the
			// 200-character limit counts only the trimmed text.
			if (et_input.getText().toString().trim().equals("")) {
				Toast.makeText(this,
						getResources().getString(R.string.hint_feedback_miss_content),
						Toast.LENGTH_SHORT).show();
			} else if (et_input.getText().toString().trim().length() > 200) {
				Toast.makeText(this,
						getResources().getString(R.string.hint_review_over200),
						Toast.LENGTH_SHORT).show();
			} else {
				// Locking the input and button stops a second submit from starting another thread
				// until the handler answers.
				et_input.setEnabled(false);
				bt_submit.setEnabled(false);
				usersay = et_input.getText().toString().trim();
				pb_loading.setVisibility(View.VISIBLE);
				new Thread(add_review).start();
			}
			break;
		case R.id.bt_back:
			finish();
			break;
		}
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
