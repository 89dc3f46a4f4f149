/*
 * Checks a session key against the server on a background thread. Then, on the handler's thread,
 * it hides the progress bar and sends either the caller's action code or 0. The constructor's
 * context and token are not kept; checkLoginState uses its own token argument.
 */
package com.cn.update;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import ys.sdk.ApiResponse;
import ys.sdk.BaseApi;
import ys.sdk.course.CourseApi;
import ys.util.JsonUtil;

/**
 * 检查登录是否有效：有效时向handler发送调用方给的动作码，无效（或检查失败）时发送0
 */
public class LoginState {

	private ProgressBar progress;
	private Handler handler;

	public LoginState(Context context, ProgressBar progress, String token, Handler handler) {
		this.progress = progress;
		this.handler = handler;
	}

	public void checkLoginState(final int actionCode, final String token) {
		// Touches the view directly, so it must be called on the UI thread.
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean valid = false;
				try {
					BaseApi baseApi = new BaseApi();
					CourseApi courseApi = baseApi.createApiClient(CourseApi.class);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("sessionkey", token);
					params.put("app_id", "YOUR_APP_ID");
					baseApi.setSign(params);
					ApiResponse res = courseApi.CheckLogin(params, token);
					Map<String, Object> map = JsonUtil.getMap(res.getResult("Checklogin").toString());
					// The login is valid only when "result" reads "1". A missing key, a bad
					// response or any thrown exception leaves valid false.
					valid = map.get("result").toString().equals("1");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int what = valid ? actionCode : 0;
				// Posted so that hiding the bar and sending the message both happen on the
				// handler's thread, with the bar hidden first.
				handler.post(new Runnable() {

					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						handler.sendEmptyMessage(what);
					}
				});
			}
		}).start();
	}
}
