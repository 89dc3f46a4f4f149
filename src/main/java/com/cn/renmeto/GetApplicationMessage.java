/*
 * Static helpers that build image and video addresses, convert dp to px, and download bitmaps over
 * HTTP. They also read the app's version from the package manager, report the screen size, and
 * mask a bitmap to rounded corners.
 */
package com.cn.renmeto;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cn.calnovan.HttpUtils;

import java.io.InputStream;

import ys.sdk.course.CourseApi;

/**
 * 应用信息、屏幕尺寸、图片地址与网络图片
 */
public class GetApplicationMessage {

	/**
	 * 图片地址。type：1 课程，2 限时特价分享图，3 求职套餐，4 购物车专题，6 用户头像，7 问答分类图标；
	 * 宽高为0时取默认尺寸。文件名在各类图片间唯一（AsyncBitmapLoader按文件名缓存）。
	 */
	public static String CreatCourseImageUrl(String id, int width, int height, int type) {
		// Types 1 and 3 delegate to CourseApi and keep the size as given. Every other type gets a
		// name prefix and is built here, and unlisted ones such as 5 fall to "cat".
		String name;
		switch (type) {
		case 1:
			return CourseApi.CreatCourseImageUrl(id, width, height);
		case 3:
			return CourseApi.CreatjobPositionImageUrl(id, width, height);
		case 2:
			name = "sale";
			break;
		case 4:
			name = "special";
			break;
		case 6:
			name = "user";
			break;
		default:
			name = "cat";
			break;
		}
		// If either dimension is 0, both are replaced with 100x80. So id "7", size 0x0, type 6
		// ends in "userfiles/7/user7_100_80.jpg".
		if (width == 0 || height == 0) {
			width = 100;
			height = 80;
		}
		return "http://vimg.videosite.example/" + name + "files/" + id + "/" + name + id + "_" + width + "_" + height + ".jpg";
	}

	/**
	 * 视频播放地址
	 */
	public static String CreatVideoUrl(String videoId) {
		return CourseApi.CreatVideoPlayUrl(videoId);
	}

	public static int dip2px(Context context, float dp) {
		// Adds 0.5 before truncating, which rounds to the nearest pixel: 3 dp at density 1.5 is
		// 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 下载图片原图，失败返回null
	 */
	public static Bitmap getHttpOriginalBitmap(String url) {
		return getHttpBitmap(url, 1);
	}

	/**
	 * 下载图片的缩略图（宽高各1/2），失败返回null
	 */
	public static Bitmap getHttpBitmap(String url) {
		return getHttpBitmap(url, 2);
	}

	private static Bitmap getHttpBitmap(String url, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes every second pixel in each direction, using about a quarter
		// of the memory; 1 keeps the full size.
		options.inSampleSize = sampleSize;
		// try-with-resources closes the stream. Any exception on the way, including a network one,
		// yields null.
		try (InputStream in = HttpUtils.getStreamFromURL(url)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/**
	 * A missing package yields null, which getVersionCode turns into 0 and getVersionName into "".
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int screenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int screenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 圆角图片；roundness 为圆角半径占短边一半的比例，1 即圆形。bitmap为null时返回null
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, float roundness) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Paints a rounded rectangle first. Under SRC_IN the bitmap then shows only where that
		// shape was painted, so the corners stay transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, w, h);
		// The radius is roundness times half the shorter side, so a 200x100 bitmap with roundness
		// 1 gets radius 50 and fully round short ends.
		float radius = roundness * Math.min(w, h) / 2;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
