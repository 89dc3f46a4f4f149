/*
 * Reports whether external storage is mounted, by comparing its state with MEDIA_MOUNTED.
 */
package com.cn.renmeto;

import android.os.Environment;

public class Tools {
	// 判断SD卡是否可用
		public static boolean hasSdcard() {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * 检测是否可用SD卡
		 */
		public static boolean IsCanUseSdCard()
		{
			try
			{
				// Same check as hasSdcard, but any exception while reading the state yields false.
				return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
}
