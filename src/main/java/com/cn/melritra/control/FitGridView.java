/*
 * Changes only how tall the grid measures itself; layout and scrolling are GridView's own.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在另一个滚动视图里的 GridView：量出全部行的高度，不自己滚动
 */
public class FitGridView extends GridView {

	public FitGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a very large size makes GridView measure every row. The value is
		// shifted right by 2 because the top two bits of a MeasureSpec hold the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
