/*
 * Changes the logged-in user's password. onCreate posts message 0 so the view lookups in init run
 * on a later pass of the main thread. Submit checks the three fields locally and, if the network
 * is up, runs changepw on a new thread. changepw builds a parameter map from the stored token and
 * user id, calls the change-password API, and reports through handler codes. Code 1 is success and
 * closes the screen. Code 2 is failure, with an optional server message. Code 3 is no response: it
 * clears the login flag and opens LoginActivity.
 */
package com.ct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

public class ModifyPasswordActivity extends Activity implements View.OnClickListener{

	private View layout_back;
	private Button bt_submit;
	private EditText et_pw_original,et_pw,et_pw_again;
	/**
	 * Trimmed field values captured on submit; changepw reads pw and original from its worker
	 * thread, so they are set before that thread starts.
	 */
	private String original,pw,again;
	private SharedPreferencesInfo spinfo;
	private ProgressBar pb_loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		MyApplication.getInstance().addActivity(this);
		PushAgent.getInstance(this).onAppStart();
		spinfo = new SharedPreferencesInfo(this);
		// Until message 0 is handled the views are null; listeners are only attached in init, so
		// no click can reach onClick earlier.
		handler.sendEmptyMessage(0);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Created on the main thread and bound to its looper, so codes 1 to 3 posted from changepw's
	 * worker thread run their UI changes on the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				break;
			case 1:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_set_pw_success),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				pb_loading.setVisibility(View.GONE);
				// obj is null when code 2 comes from sendEmptyMessage, which selects the generic
				// failure text; a server "msg" string is shown as is.
				String my_msg = (String) msg.obj;
				if (my_msg == null || my_msg.equals("")) {
					Toast.makeText(ModifyPasswordActivity.this,
							getResources()
									.getString(R.string.hint_set_pw_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ModifyPasswordActivity.this, my_msg,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				pb_loading.setVisibility(View.GONE);
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_set_pw_fail) + getResources().getString(R.string.hint_login_again),
						Toast.LENGTH_SHORT).show();
				// The stored session is marked logged out before LoginActivity opens; this screen
				// is not finished and stays underneath.
				spinfo.saveBoolean("is_login", false);
				startActivity(new Intent(ModifyPasswordActivity.this,LoginActivity.class));
				break;
			default:
				break;
			}
		};
	};
	
	private void init() {
		layout_back = findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.pb_modify_password);
		et_pw_original = (EditText) findViewById(R.id.et_pw_original);
		et_pw = (EditText) findViewById(R.id.et_pw);
		et_pw_again = (EditText) findViewById(R.id.et_pw_again);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.bt_submit:
			// The first failing check wins and lengths are measured after trim. Example: original
			// "abc", new "abc12", again "abc12" fails the length test, so hint_input_pw_error is
			// shown and the later checks never run.
			original = et_pw_original.getText().toString().trim();
			pw = et_pw.getText().toString().trim();
			again = et_pw_again.getText().toString().trim();
			if (original.equals("")) {
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_input_pw_original),
						Toast.LENGTH_SHORT).show();
			} else if (pw.equals("")) {
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_input_pw),
						Toast.LENGTH_SHORT).show();
			} else if (pw.length()<6) {
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_input_pw_error),
						Toast.LENGTH_SHORT).show();
			} else if (again.equals("")) {
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_input_pw_again),
						Toast.LENGTH_SHORT).show();
			} else if (original.equals(pw)) {
				Toast.makeText(ModifyPasswordActivity.this,
						getResources().getString(R.string.hint_same_error),
						Toast.LENGTH_SHORT).show();
			} else if (!pw.equals(again)) {
				Toast.makeText(ModifyPasswordActivity.this,
						   getResources().getString(R.string.hint_different_error),
						Toast.LENGTH_SHORT).show();
			} else {
				if (new NetworkState(this).isNetworkConnected()) {
					pb_loading.setVisibility(View.VISIBLE);
					new Thread(changepw).start();
				}else {
					Toast.makeText(ModifyPasswordActivity.this,
							getResources().getString(R.string.hint_network),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	// 修改密码
	public Runnable changepw = new Runnable() {

		@Override
		public void run() {
			BaseApi baseApi = new BaseApi();
			OrderApi orderApi = new OrderApi();
			try {
				CourseApi courseapi = (CourseApi) baseApi.createApiClient(CourseApi.class);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("sessionkey", spinfo.loadString("token"));
				// userdate is stored as text; a non-numeric value throws NumberFormatException,
				// which the catch turns into code 2 with no message.
				params.put("userid", Integer.parseInt(spinfo.loadString("userdate")));
				params.put("newpwd", pw);
				params.put("oldpwd", original);
				params.put("app_id", "YOUR_APP_ID");

				// Called after every field is in the map and before ChangePwd sends it.
				orderApi.setSignModifyPassword(params);
				ApiResponse res = courseapi.ChangePwd(
						params, spinfo.loadString("token"));
				// A null response maps to code 3, the forced re-login path, not to plain failure.
				if (res == null) {
					handler.sendEmptyMessage(3);
				} else if (res.actSucc()) {
					HashMap<String, Object> videoAccessList = (HashMap<String, Object>) res
							.getResult("Changpw");
					// result is parsed as a float, so "1" and "1.0" both count as success. A
					// missing "result" or "msg" entry throws and ends in code 2 without a message.
					if (Float.parseFloat(videoAccessList.get("result")
							.toString()) == 1) {

						handler.sendEmptyMessage(1);
					} else {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = videoAccessList.get("msg").toString();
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
