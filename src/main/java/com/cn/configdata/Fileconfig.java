/*
 * Holds mutable static flags, counters and settings that any part of the app reads and writes.
 */
package com.cn.configdata;

import android.os.Environment;

/**
 * 全局配置与标记
 */
public class Fileconfig {
	/** 问答列表需要刷新（提问、回答、删除后置为true，刷新后复位） */
	public static boolean IS_ASK_HOME, IS_ASK_CENTER, IS_ANS_HOME, IS_ANS_CENTER;
	/** 已从SD卡读取的图片计数 */
	public static int bmpcount;
	public static int screenWidth;
	/** SD卡上的应用目录，以"/"结尾 */
	public static String sdrootpath = Environment.getExternalStorageDirectory() + "/appdata2.0/";
}
