// Stand-in for Tencent XG push's "notification shown" result, filled from the push broadcast's extras.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushShowedResult {
	private final Intent intent;

	XGPushShowedResult(Intent intent) {
		this.intent = intent;
	}

	public long getMsgId() {
		return intent.getLongExtra("msg_id", 0);
	}

	public String getTitle() {
		return intent.getStringExtra("title");
	}

	public String getContent() {
		return intent.getStringExtra("content");
	}

	public int getNotificationActionType() {
		return intent.getIntExtra("notification_action_type", 0);
	}

	public String getActivity() {
		return intent.getStringExtra("activity");
	}
}
