/*
 * Wraps an adapter and starts a 300 ms slide-in on a row the first time a position beyond every
 * earlier one is shown.
 */
package com.cn.dalrotor;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * 条目第一次出现时从列表底部滑入
 */
public class SwingBottomInAnimationAdapter extends BaseAdapterDecorator {

	private static final long DURATION = 300;
	private AbsListView mListView;
	/**
	 * Highest position animated so far. Scrolling back to lower positions shows them without
	 * animation.
	 */
	private int mLastAnimatedPosition = -1;

	public SwingBottomInAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	/**
	 * 须在 listView.setAdapter(this) 之前调用
	 */
	public void setAbsListView(AbsListView listView) {
		mListView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (position > mLastAnimatedPosition) {
			mLastAnimatedPosition = position;
			// The row starts offset down by the list's full height and slides to its place.
			TranslateAnimation animation = new TranslateAnimation(0, 0, mListView.getHeight(), 0);
			animation.setDuration(DURATION);
			view.startAnimation(animation);
		}
		return view;
	}
}
