/*
 * Shows prize_bg as its background and measures its width from the screen width, not from the
 * parent's spec.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.ct.activity.R;

/**
 * 刮刮卡（GuaGuaKa）下面的奖券底图 prize_bg：宽为屏宽减 100dp（刮奖区占其中的 340/540），
 * 高按底图的宽高比，底图没有固有大小时用布局给的高度
 */
public class GuaGuaKaBack extends View {

	public GuaGuaKaBack(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.prize_bg);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so that getMeasuredHeight has a value for the fallback
		// height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: a 1080 px screen at density 3 gives 1080 - 300 = 780 px. A 540x270 image then
		// gives a height of 780*270/540 = 390 px.
		int width = dm.widthPixels - (int) (100 * dm.density + 0.5f);
		Drawable back = getBackground();
		int height = back.getIntrinsicWidth() > 0 ? width * back.getIntrinsicHeight() / back.getIntrinsicWidth() : getMeasuredHeight();
		setMeasuredDimension(width, height);
	}
}
