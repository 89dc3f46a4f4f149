// Stand-in for Tencent XG push's "notification clicked/cleared" result, filled from the feedback broadcast's extras.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushClickedResult {
	private final Intent intent;

	XGPushClickedResult(Intent intent) {
		this.intent = intent;
	}

	public long getActionType() {
		return intent.getLongExtra("action_type", 0);
	}

	public String getCustomContent() {
		return intent.getStringExtra("custom_content");
	}

	@Override
	public String toString() {
		return "actionType=" + getActionType() + ", customContent=" + getCustomContent();
	}
}
