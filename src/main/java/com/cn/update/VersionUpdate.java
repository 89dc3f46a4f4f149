/*
 * checkUpdate shows the bar and runs get_update_run on a new thread. That thread logs the app to
 * the server through "ys.app.viewLog" and reads the first "versions" entry into fields. handler
 * then hides the bar and shows a failure toast, the update dialog, or an up-to-date toast. The
 * dialog's update button starts UpdateService with the stored download URL. The worker writes the
 * fields before sending, and the main thread reads them.
 */
package com.cn.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.configdata.SharedPreferencesInfo;
import com.cn.renmeto.GetApplicationMessage;
import com.ct.activity.R;

import java.util.HashMap;
import java.util.Map;

import ys.sdk.core.ActReqHandler;
import ys.sdk.core.ActionRequest;
import ys.sdk.core.ActionResponse;
import ys.sdk.core.ActionResult;
import ys.sdk.core.ApiInfo;

/**
 * 手动检查更新（同MainActivity启动时的检查）：有新版本时弹出更新对话框，否则提示已是最新版本
 */
public class VersionUpdate {

	private Context context;
	private ProgressBar progress;
	private SharedPreferencesInfo spinfo;
	/**
	 * Filled by get_update_run before message 1 is sent, and read by showNoticeDialog.
	 */
	private String apk_url, update_desc, item_id;
	/**
	 * Stays 0 unless a version is parsed, so no dialog can appear without one.
	 */
	private int service_code = 0;

	public VersionUpdate(Context context, ProgressBar progress) {
		this.context = context;
		this.progress = progress;
		spinfo = new SharedPreferencesInfo(context);
	}

	public void checkUpdate() {
		progress.setVisibility(View.VISIBLE);
		new Thread(get_update_run).start();
	}

	/**
	 * 获取后台更新版本：成功发送1，失败发送0
	 */
	private Runnable get_update_run = new Runnable() {

		@Override
		public void run() {
			ApiInfo apiInfo = new ApiInfo();
			apiInfo.setAppKey("YOUR_APP_KEY");
			apiInfo.setAppSecret("YOUR_APP_SECRET");
			apiInfo.setUrl("https://api.service.example/Handler.ashx");

			ActReqHandler arh = new ActReqHandler(apiInfo);
			try {
				ActionRequest req = arh.addRequest("ys.app.viewLog");
				Map<String, Object> kv = new HashMap<String, Object>();
				// A logged-in user's id comes from "userdate", which UserInfo stores; otherwise 0
				// is sent.
				if (spinfo.loadBoolean("is_login"))
					kv.put("userId", Long.parseLong(spinfo.loadString("userdate")));
				else
					kv.put("userId", 0);
				kv.put("version", GetApplicationMessage.getVersionCode(context));
				kv.put("terminal", "android");
				kv.put("runtime", android.os.Build.VERSION.SDK);
				kv.put("source", "app");
				kv.put("type", "ANDROID");
				req.addParam("log", kv);
				arh.execute();
				ActionResponse res = req.response();
				if (res != null) {
					ActionResult rsVersions = res.getResult("versions");
					if (rsVersions != null) {
						Map<String, Object> map = rsVersions.getMap(0);
						item_id = map.get("itemId").toString();
						apk_url = map.get("downloadUrl").toString();
						// Removes the dots and parses the rest, so "1.2.3" becomes 123, which is
						// compared with the installed versionCode.
						service_code = Integer.parseInt(map.get("version").toString().replace(".", ""));
						update_desc = map.get("desc").toString();
						// Returns right after sending 1, so the trailing 0 goes out only when
						// nothing usable was parsed or an exception was thrown.
						handler.sendEmptyMessage(1);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Built without a looper argument, so it binds to the looper of the thread creating
	 * VersionUpdate. That has to be the UI thread, because it touches views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progress.setVisibility(View.GONE);
			// Any message other than 0 means a version was read. Only a strictly greater server
			// code shows the dialog; equal codes show the up-to-date toast.
			if (msg.what == 0) {
				Toast.makeText(context, context.getResources().getString(R.string.hint_get_message_fail), Toast.LENGTH_SHORT).show();
			} else if (service_code > GetApplicationMessage.getVersionCode(context)) {
				showNoticeDialog();
			} else {
				Toast.makeText(context, context.getResources().getString(R.string.hint_newest), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void showNoticeDialog() {
		// Shown first because AlertDialog installs its own layout when it is first shown. A
		// content view set earlier would be replaced.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_dialog_style_01);
		TextView tv_title = (TextView) window.findViewById(R.id.tv_title_alertdialog);
		tv_title.setText(context.getResources().getString(R.string.hint_update_hint));
		TextView tv_desc = (TextView) window.findViewById(R.id.tv_desc_alertdialog);
		tv_desc.setText(update_desc);
		Button one = (Button) window.findViewById(R.id.bt_one_alertdialog);
		one.setText(context.getResources().getString(R.string.hint_update));
		one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// itemId is passed along, but UpdateService reads only "downloadUrl".
				Intent updateIntent = new Intent(context, UpdateService.class);
				updateIntent.putExtra("downloadUrl", apk_url);
				updateIntent.putExtra("itemId", item_id);
				context.startService(updateIntent);
				dialog.dismiss();
			}
		});
		Button two = (Button) window.findViewById(R.id.bt_two_alertdialog);
		two.setText(context.getResources().getString(R.string.hint_update_soon));
		two.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
