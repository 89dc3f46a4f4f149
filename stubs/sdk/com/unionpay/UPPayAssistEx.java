// Stand-in for the UnionPay payment plugin's entry: the plugin screen is UPPayPluginActivity, which never pays.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssistEx {
	private static final int PLUGIN_VALID = 0;
	private static final int REQUEST_PAY = 10;

	/** 打开支付控件；结果以 extra "pay_result" 回到 activity 的 onActivityResult。 */
	public static int startPay(Activity activity, String spId,
			String sysProvider, String tn, String mode) {
		Intent pay = new Intent(activity, UPPayPluginActivity.class);
		pay.putExtra("tn", tn);
		activity.startActivityForResult(pay, REQUEST_PAY);
		return PLUGIN_VALID;
	}

	/** 控件就是本替身，总是已安装（startPay 从不回答未安装），无需安装。 */
	public static void installUPPayPlugin(Context context) {
	}
}
