/*
 * Starts the UnionPay payment plugin for a transaction number obtained by BaseActivity. When
 * startPay reports the plugin as missing or outdated, a dialog offers to install it, and any other
 * return code leaves the flow to the plugin.
 */
package com.unionpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * 银联支付控件（APK 方式）：BaseActivity 取得 tn 后在这里调起控件，支付结果回到 BaseActivity.onActivityResult
 */
public class APKActivity extends BaseActivity {

	@Override
	public void doStartUnionPayPlugin(final Activity activity, String tn, String mode) {
		int ret = UPPayAssistEx.startPay(activity, null, null, tn, mode);
		// Both codes lead to the same prompt; the installer runs only from the button labeled 确定.
		if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
			// 控件未安装或需升级：询问是否安装
			new AlertDialog.Builder(activity).setTitle("提示")
					.setMessage("完成购买需要安装银联支付控件，是否安装？")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UPPayAssistEx.installUPPayPlugin(activity);
						}
					}).setPositiveButton("取消", null).show();
		}
	}

	@Override
	public void updateTextView(TextView tv) {
		// APK 方式没有接入说明可显示（说明只在 JARActivity）
	}
}
