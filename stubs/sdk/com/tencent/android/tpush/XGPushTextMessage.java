// Stand-in for Tencent XG push's text (pass-through) message, filled from the push broadcast's extras.
package com.tencent.android.tpush;

import android.content.Intent;

public class XGPushTextMessage {
	private final Intent intent;

	XGPushTextMessage(Intent intent) {
		this.intent = intent;
	}

	public String getCustomContent() {
		return intent.getStringExtra("custom_content");
	}

	@Override
	public String toString() {
		return "title=" + intent.getStringExtra("title") + ", content="
				+ intent.getStringExtra("content") + ", customContent=" + getCustomContent();
	}
}
