/*
 * Adds nothing to MicroProgressBar beyond the XML inflation constructor, so layouts can use this
 * name.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形进度条（课程表的总进度），绘制见 MicroProgressBar
 */
public class HoloCircularProgressBar extends MicroProgressBar {

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
