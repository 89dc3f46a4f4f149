/*
 * Draws an extra header view over the list. After each layout, and on each configureHeaderView
 * call, it asks the adapter whether the first visible row should show a header. If so, the adapter
 * fills the header, and the list measures it to its own width and positions it. dispatchDraw then
 * draws it over the rows. The adapter is cast to PinnedHeaderAdapter without a check, so it must
 * implement that interface.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 每行一段的 ListView，顶部固定显示第一个可见段的标题；下一段到顶时把它推上去
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		/**
		 * 0：不显示固定标题；其他：显示（到段尾时被下一段推上去）
		 */
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private View mHeaderView;
	private boolean mHeaderViewVisible;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		configureHeaderView(getFirstVisiblePosition());
	}

	/**
	 * 由 adapter 的 onScroll 调用，position 为第一个可见的行
	 */
	public void configureHeaderView(int position) {
		// With no header set or no rows laid out there is nothing to measure against, so the
		// previous visibility flag is kept.
		if (mHeaderView == null || getChildCount() == 0) {
			return;
		}
		PinnedHeaderAdapter adapter = (PinnedHeaderAdapter) getAdapter();
		mHeaderViewVisible = adapter.getPinnedHeaderState(position) != 0;
		if (mHeaderViewVisible) {
			adapter.configurePinnedHeader(mHeaderView, position);
			// measured here, once its text is set
			measureChild(mHeaderView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			int height = mHeaderView.getMeasuredHeight();
			// Example: a 40 px header and a first row ending at 30 px give y = -10, pushing the
			// header 10 px up. Once that row ends at or below 40 px, y stays 0.
			int y = Math.min(getChildAt(0).getBottom() - height, 0);
			mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), y + height);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			// The header is not a child of the list, so it is drawn here after the rows and gets
			// no touch events.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
