/*
 * Unit helpers: converts bytes to megabyte text, and dp to pixels through
 * GetApplicationMessage.dip2px.
 */
package com.cn.player;

import android.content.Context;

import com.cn.renmeto.GetApplicationMessage;

import java.text.DecimalFormat;

public class ParamsUtil {

	/**
	 * 字节数换算为兆，两位小数
	 */
	public static String byteToM(long bytes) {
		// Divides by 1024 twice, so 1572864 bytes gives "1.50".
		return new DecimalFormat("0.00").format(bytes / 1024.0 / 1024.0);
	}

	public static int dpToPx(Context context, int dp) {
		return GetApplicationMessage.dip2px(context, dp);
	}
}
