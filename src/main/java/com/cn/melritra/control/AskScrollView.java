/*
 * Adapts DetailScrollView's two-callback listener to a single-method one: the four-argument
 * callback is ignored, and the vertical-offset callback is forwarded.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * DetailScrollView，监听者只收到新的纵向偏移
 */
public class AskScrollView extends DetailScrollView {

	public AskScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollChangedListener(final ScrollChangedListener l) {
		setScrollChangedListener(new DetailScrollView.ScrollChangedListener() {
			@Override
			public void onScrollChanged(DetailScrollView detailScrollView, int x, int y, int oldx, int oldy) {
			}

			@Override
			public void onScrollChanged(int y) {
				l.onScrollChanged(y);
			}
		});
	}

	/**
	 * A separate, smaller interface, so callers implement only onScrollChanged(int).
	 */
	public static interface ScrollChangedListener {
		void onScrollChanged(int y);
	}
}
