/*
 * Deletes directory trees recursively and removes download files from CCdownload on external
 * storage. A video's file there is named by the MD5 of its id plus ".tm".
 */
package com.cn.calnovan;

import android.os.Environment;

import java.io.File;

import ys.util.StringUtil;

/**
 * 下载目录 CCdownload 下的文件操作（文件名规则同 TempMediaUtil_A.createFile）
 */
public class FileUtils {

	/**
	 * 删除目录及其内容，目录不存在或删除失败时返回false
	 */
	public static boolean deleteDirectory(String dirPath) {
		File dir = new File(dirPath);
		return dir.exists() && delete(dir);
	}

	/**
	 * 删除该视频的下载文件 md5(videoId).tm；文件本就不在（排队中尚未开始下载）也算删除成功
	 */
	public static boolean deleteFile(String videoId) {
		return deleteFileByName(StringUtil.md5(videoId) + ".tm");
	}

	public static boolean deleteFileByName(String fileName) {
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + "CCdownload", fileName);
		// Returns true when delete worked or when the file is absent afterwards, so a name that
		// never existed also counts as deleted.
		return file.delete() || !file.exists();
	}

	/**
	 * 目录下的文件，目录不存在时为null
	 */
	public static File[] getDirectory(String dirPath) {
		return new File(dirPath).listFiles();
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory. Failures of
	 * children are ignored here, but they leave the directory non-empty, so the final delete then
	 * returns false.
	 */
	private static boolean delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		return file.delete();
	}
}
