/*
 * Grabs a video frame through reflection and prepares per-video cache files on external storage.
 * createFile builds a path in the CCdownload folder from StringUtil.md5 of the video id. It makes
 * sure the parent folder exists through createDir, then creates the file through createCacheFile.
 * These two share static state: a retry counter, and a flag that, once false, makes every later
 * cache file request return null.
 */
package com.cn.calnovan;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import ys.util.StringUtil;

public class TempMediaUtil_A {
	private static int createDirCount = 0;
	private static boolean hasDir = true;

	/**
	 * Loads MediaMetadataRetriever by name, sets the URI as its data source and returns the frame
	 * from the no-argument getFrameAtTime. Any exception is printed and the result stays null.
	 */
	public static Bitmap getVideoFirstFrame(Context mContext, Uri videoUri) {
		String classStr = "android.media.MediaMetadataRetriever";
		Bitmap bitmap = null;
		int useapi = 0;
		Object object = null;
		Method releaseMethod = null;
		try {
			object = Class.forName(classStr).newInstance();
			releaseMethod = Class.forName(classStr).getMethod("release");
			// Set only after both the instance and its release method exist, so the finally block
			// never calls release on a null object.
			useapi = 1;
			Method setDataSourceMethod = Class.forName(classStr).getMethod(
					"setDataSource", Context.class, Uri.class);
			setDataSourceMethod.invoke(object, mContext, videoUri);
			Method getFrameAtTimeMethod = Class.forName(classStr).getMethod(
					"getFrameAtTime");
			bitmap = (Bitmap) getFrameAtTimeMethod.invoke(object);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (useapi == 1) {
				try {
					releaseMethod.invoke(object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns null when external storage is not mounted or the file cannot be made. An existing
	 * file is returned as is.
	 */
	public static File createFile(String videoId) {
		File file = null;
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (sdCardExist) {
			String md5videoId = StringUtil.md5(videoId);
			String path = md5videoId + ".tm";
			File sdFile = Environment.getExternalStorageDirectory();
			String filepath = sdFile + File.separator + "CCdownload"
					+ File.separator + path;
			File fileObject = new File(filepath);
			File fileDir = fileObject.getParentFile();
			createDir(fileDir);
			file = createCacheFile(filepath);
		} else {
			e("sd_state", "内存卡状态不可取");
		}
		return file;
	}

	private static File createCacheFile(String file_path) {
		File cahce_file = null;
		try {
			cahce_file = new File(file_path);
			if (!hasDir) {
				e("create_file", "Folder does not exist!");
				cahce_file = null;
			} else if (!cahce_file.exists()) {
				e("file_state", "File does not exist!");
				cahce_file.createNewFile();
			} else {
				e("file_state", "File already exists!");
			}
		} catch (IOException e) {
			e.printStackTrace();
			cahce_file = null;
		}
		return cahce_file;
	}

	private static void createDir(File cahceDir) {
		// Gives up after eight recursive retries. The counter is static and never reset, so the
		// limit counts over all calls.
		if (createDirCount == 8) {
			e("createdir_state", "Unable to create the directory！");
			hasDir = false;
			return;
		}
		if (cahceDir == null) {
			e("parments_state", "Parameter is empty");
		} else {
			if (!cahceDir.exists() || cahceDir.isFile()) {
				if (!cahceDir.exists()) {
					e("dir_state", "The directory is not found!");
					cahceDir.mkdirs();
				} else if (cahceDir.isFile()) {
					e("dir_state", "This address is a document！");
					cahceDir.delete();
					cahceDir.mkdirs();
				}
			}
			// If the path is still a file after the delete and mkdirs above, it recurses, raising
			// the counter each time.
			if (cahceDir.isFile()) {
				createDirCount++;
				createDir(cahceDir);
			} else {
				e("dir_state", "Folder already exists!");
			}
		}
	}

	private static void e(String error_msg, String value_msg) {
		Log.e(error_msg, value_msg);
	}
}
