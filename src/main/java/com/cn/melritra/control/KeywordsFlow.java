/*
 * Shows a keyword cloud. go2Show replaces all children with one TextView per pending keyword and
 * stores a random fraction in each view's tag. onLayout reads that fraction to place the views in
 * a two-column grid. go2Show does not empty the pending list, so calling it again shows the same
 * words with new random values until rubKeywords is called.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 关键字云：feedKeyword 收集关键字，go2Show 把它们以随机的位置、字号和颜色淡入显示。
 * 点一个关键字时，把它的 TextView 交给 setOnItemClickListener 设的监听者。
 */
public class KeywordsFlow extends FrameLayout {

	private List<String> keywords = new ArrayList<String>();
	/**
	 * Zero until setDuration is called, which makes the entrance animation end at once.
	 */
	private long duration;
	/**
	 * Attached to each TextView when it is created, so a later change affects only the next
	 * go2Show.
	 */
	private OnClickListener itemClickListener;
	private Random random = new Random();

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

	public void feedKeyword(String keyword) {
		keywords.add(keyword);
	}

	/**
	 * 清掉待显示的关键字（已显示的留到下一次 go2Show）
	 */
	public void rubKeywords() {
		keywords.clear();
	}

	/**
	 * 换上待显示的关键字；animType 1：由小变大淡入（唯一用到的一种）
	 */
	public void go2Show(int animType) {
		removeAllViews();
		for (String keyword : keywords) {
			TextView tv = new TextView(getContext());
			tv.setText(keyword);
			// nextInt(10) gives 0..9, so text sizes run from 14 to 23 sp.
			tv.setTextSize(14 + random.nextInt(10));
			// Each channel is 0..159, so no color is lighter than rgb(159,159,159).
			tv.setTextColor(Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
			// 在本格中的横向位置（0..1）
			tv.setTag(random.nextFloat());
			tv.setOnClickListener(itemClickListener);
			addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			AnimationSet in = new AnimationSet(true);
			in.addAnimation(new AlphaAnimation(0, 1));
			// Scales from zero to full size around the view's center while alpha rises from 0 to
			// 1. The set's true flag makes both share one interpolator.
			in.addAnimation(new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
			in.setDuration(duration);
			tv.startAnimation(in);
		}
	}

	/**
	 * 两列、每个关键字一格，在格内随机横移，免得互相压住
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int cellWidth = (right - left) / 2;
		// The row count is count/2 rounded up: 5 keywords give 3 rows, so a 300 px tall view gets
		// 100 px cells.
		int cellHeight = (bottom - top) / ((count + 1) / 2);
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Example: with a 200 px cell, an 80 px child and tag 0.5, x is the column offset plus
			// 60. A child wider than its cell starts at the cell's left edge.
			int x = (i % 2) * cellWidth + (int) ((Float) child.getTag() * Math.max(cellWidth - w, 0));
			// Centered vertically in its cell; a child taller than the cell is aligned to the
			// cell's top.
			int y = (i / 2) * cellHeight + Math.max(cellHeight - h, 0) / 2;
			child.layout(x, y, x + w, y + h);
		}
	}
}
