// Stand-in for Tencent XG push's receiver base: turns the push broadcasts it gets into the callbacks below.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 广播与 extra（测试和服务器的推送替身按此发送，发给本应用包）：
 * <ul>
 * <li>{@code com.tencent.android.tpush.action.PUSH_MESSAGE}，"type" = "notification"：通知已展示 →
 * onNotifactionShowedResult；extra "msg_id"(long)、"title"、"content"、"notification_action_type"(int)、"activity"。</li>
 * <li>同上，"type" = "text"：透传消息 → onTextMessage；extra "title"、"content"、"custom_content"。</li>
 * <li>{@code com.tencent.android.tpush.action.FEEDBACK}，"type" = "register"：注册结果 → onRegisterResult；
 * extra "error_code"(int，0 为成功)、"token"。</li>
 * <li>同上，"type" = "clicked"：通知被点击或清除 → onNotifactionClickedResult；extra "action_type"(long，0 点击、2 清除)、
 * "custom_content"（JSON，如 {"to":"course","id":"12"}）。</li>
 * </ul>
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	/**
	 * This stub's onReceive only calls onRegisterResult, onNotifactionClickedResult,
	 * onNotifactionShowedResult and onTextMessage. It never calls onUnregisterResult,
	 * onSetTagResult or onDeleteTagResult, unlike XG, whose receiver reports unregister and tag
	 * results through them.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("type");
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			if ("notification".equals(type)) {
				onNotifactionShowedResult(context, new XGPushShowedResult(intent));
			} else if ("text".equals(type)) {
				onTextMessage(context, new XGPushTextMessage(intent));
			}
		} else if (ACTION_FEEDBACK.equals(intent.getAction())) {
			if ("register".equals(type)) {
				onRegisterResult(context, intent.getIntExtra("error_code", 0),
						new XGPushRegisterResult(intent.getStringExtra("token")));
			} else if ("clicked".equals(type)) {
				onNotifactionClickedResult(context, new XGPushClickedResult(intent));
			}
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context,
			XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt);
}
