/*
 * ScrollView with its fading edge turned off in every constructor, forwarding each scroll change
 * to one optional listener in two forms.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DetailScrollView extends ScrollView {
	public DetailScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFadingEdgeLength(0);
	}

	public DetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFadingEdgeLength(0);
	}

	public DetailScrollView(Context context) {
		super(context);
		setFadingEdgeLength(0);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		// The full form is called before the y-only form; with no listener set, scrolling behaves
		// like a plain ScrollView.
		if (mScrollChangedListener != null) {
			mScrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
			mScrollChangedListener.onScrollChanged(y);
		}
	}

	/**
	 * Only one listener is held: a new one replaces the previous, and null stops forwarding.
	 */
	public void setScrollChangedListener(ScrollChangedListener l) {
		mScrollChangedListener = l;
	}

	/** {@link ScrollChangedListener} to listen for changes in scrolling. */

	public static interface ScrollChangedListener {

		void onScrollChanged(DetailScrollView detailScrollView, int x, int y,
				int oldx, int oldy);

		void onScrollChanged(int y);
	}

	/** Currently attached listener. */
	private ScrollChangedListener mScrollChangedListener;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
	    return super.onInterceptTouchEvent(ev);
	}
}
