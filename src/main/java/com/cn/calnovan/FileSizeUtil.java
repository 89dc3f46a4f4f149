/*
 * Measures a file or a whole directory tree in bytes and formats the total with a unit.
 * getAutoFileOrFilesSize takes the recursive byte count from getDownloadFilesSize and divides it
 * by 1024 until it drops below 1024 or reaches GB.
 */
package com.cn.calnovan;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtil {

	private static final String[] UNITS = { "B", "KB", "MB", "GB" };

	/**
	 * 文件或目录大小，自动换算单位，如 "3.00MB"
	 */
	public static String getAutoFileOrFilesSize(String path) {
		double size = getDownloadFilesSize(path);
		int unit = 0;
		// Example: 3145728 bytes is divided twice to 3.0 with unit MB, giving "3.00MB"; totals of
		// 1024 GB or more stay in GB.
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.00").format(size) + UNITS[unit];
	}

	/**
	 * 文件或目录（含子目录）的总字节数，不存在时为0
	 */
	public static long getDownloadFilesSize(String path) {
		return size(new File(path));
	}

	private static long size(File file) {
		File[] files = file.listFiles();
		// listFiles returns null for a plain file, a missing path or an unreadable directory, so
		// such a path counts as its File.length, which is 0 when the path does not exist.
		if (files == null) {
			return file.length();
		}
		long total = 0;
		for (File f : files) {
			total += size(f);
		}
		return total;
	}
}
