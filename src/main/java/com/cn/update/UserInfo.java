/*
 * Fetches the current user's profile with "ys.mUser.get" on a background thread and writes its
 * fields into SharedPreferencesInfo. getUserInfo reports success as 0 and failure as 1.
 * getuserInfoBack stays silent on failure and sends 0 then 1 on success. Both share refresh.
 */
package com.cn.update;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.cn.configdata.SharedPreferencesInfo;

import java.text.DecimalFormat;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ApiInfo;

/**
 * 重新读取用户资料（ys.mUser.get）存入配置，结果发给handler
 */
public class UserInfo {

	private SharedPreferencesInfo spinfo;
	private String token;
	private ProgressBar progress;
	private Handler handler;

	public UserInfo(Context context, String token, ProgressBar progress, Handler handler) {
		spinfo = new SharedPreferencesInfo(context);
		this.token = token;
		this.progress = progress;
		this.handler = handler;
	}

	/**
	 * progress is null here, so with this constructor only getuserInfoBack, which never touches
	 * progress, can be used.
	 */
	public UserInfo(Context context, String token, Handler handler) {
		this(context, token, null, handler);
	}

	/**
	 * 成功发送0，失败发送1
	 */
	public void getUserInfo() {
		// The bar is shown here and is never hidden in this class.
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Sent from the worker thread; the Handler delivers it on its own looper.
				handler.sendEmptyMessage(refresh() ? 0 : 1);
			}
		}).start();
	}

	/**
	 * 成功后发送0（资料已更新）和1（Y币、会员、余额已更新）
	 */
	public void getuserInfoBack() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (refresh()) {
					handler.sendEmptyMessage(0);
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	private boolean refresh() {
		ApiInfo apiInfo = new ApiInfo();
		apiInfo.setAppKey("YOUR_APP_KEY");
		apiInfo.setAppSecret("YOUR_APP_SECRET");
		apiInfo.setUrl("http://api.example/Handler.ashx");
		ActReqHandler arh = new ActReqHandler(apiInfo);
		try {
			ActionRequest req = arh.addRequest("ys.mUser.get");
			arh.execute(token);
			ActionResponse res = req.response();
			// A null response counts as failure.
			if (res == null) {
				return false;
			}
			Map<String, Object> map = res.getResult("users").getMap(0);
			// Only "iuserDate" may be missing, and is then stored as "0". Any other missing key
			// throws and fails the refresh, possibly after some fields were already saved.
			Object usertime = map.get("iuserDate");
			spinfo.saveString("usertime", usertime == null ? "0" : usertime.toString());
			spinfo.saveString("userdate", map.get("userId").toString());
			spinfo.saveString("username", map.get("nick").toString());
			spinfo.saveString("GroupID", map.get("groupId").toString());
			// money is reformatted to two decimals, so 12.5 is stored as "12.50".
			spinfo.saveString("usermoney", new DecimalFormat("0.00").format(Double.valueOf(map.get("money").toString())));
			spinfo.saveString("userfen", map.get("userFen").toString());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
