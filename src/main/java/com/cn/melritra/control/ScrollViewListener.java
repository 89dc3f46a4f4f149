/*
 * Callback for a DetailScrollView's scroll changes, giving the new and previous x and y offsets.
 */
package com.cn.melritra.control;

public interface ScrollViewListener {
	void onScrollChanged(DetailScrollView scrollView,
			int x, int y, int oldx, int oldy);
}
