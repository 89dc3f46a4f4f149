/*
 * Gives static access to the app context, which is null until MyApplication.onCreate has run.
 */
package com.cn.zenvatro;

import android.content.Context;

import com.cn.renmeto.MyApplication;

/**
 * 应用上下文，即 MyApplication 实例
 */
public class OPlayerApplication {

	public static Context getContext() {
		return MyApplication.getInstance();
	}
}
