/*
 * Subclasses the support-library DrawerLayout without changes, only adding the XML constructor in
 * this package.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 主界面的侧滑菜单
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
