// Stand-in for Tencent XG push's manager: registering answers at once with a register-result broadcast to the app.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class XGPushManager {
	/** 本进程的设备 token */
	private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

	public static void registerPush(Context context) {
		Intent result = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		result.setPackage(context.getPackageName());
		result.putExtra("type", "register");
		result.putExtra("error_code", 0);
		result.putExtra("token", TOKEN);
		context.sendBroadcast(result);
	}
}
