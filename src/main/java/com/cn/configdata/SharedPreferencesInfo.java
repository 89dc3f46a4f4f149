/*
 * Thin wrapper over the private SharedPreferences file named "config". Each load returns the
 * default when the key is missing, and each save writes a single key.
 */
package com.cn.configdata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全应用共用的一个配置文件；缺省值 "" / false / 0
 */
public class SharedPreferencesInfo {

	private SharedPreferences sp;

	public SharedPreferencesInfo(Context context) {
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public String loadString(String key) {
		return sp.getString(key, "");
	}

	public boolean loadBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public int loadInt(String key) {
		return sp.getInt(key, 0);
	}

	public void saveString(String key, String value) {
		// commit writes synchronously and blocks the calling thread until the write finishes; its
		// boolean result is dropped.
		sp.edit().putString(key, value).commit();
	}

	public void saveBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void saveInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}
}
