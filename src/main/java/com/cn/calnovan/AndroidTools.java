/*
 * Deletes a path relative to Fileconfig.sdrootpath and returns File.delete's success flag.
 */
package com.cn.calnovan;

import com.cn.configdata.Fileconfig;

import java.io.File;

public class AndroidTools {

	/**
	 * 删除SD卡应用目录（Fileconfig.sdrootpath）下的文件
	 */
	public static boolean deleteFileOnSD(String relativePath) {
		return new File(Fileconfig.sdrootpath + relativePath).delete();
	}
}
