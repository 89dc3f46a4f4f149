/*
 * Sizes a ViewPager to its tallest page so that it has a real height inside a ScrollView.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 放在 ScrollView 里的 ViewPager：高度取最高的一页
 */
public class ViewPagerForScrollView extends ViewPager {

	public ViewPagerForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each child is measured with an unbounded height to get its natural height. The pager is then
	 * measured with EXACTLY the largest one, so pages of 300 and 450 px give a 450 px pager. With
	 * no children the height is 0.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, child.getMeasuredHeight());
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
