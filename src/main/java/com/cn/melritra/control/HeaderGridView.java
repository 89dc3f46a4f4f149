/*
 * Puts a full-width header above a GridView's items by wrapping the adapter. The first row's slots
 * return the header container and invisible fillers, and every later position is shifted back by
 * one row's worth of slots to reach the wrapped adapter. addHeaderView only builds the container;
 * setAdapter decides whether to wrap.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.cn.dalrotor.BaseAdapterDecorator;

/**
 * 顶部带一个整行宽头部的 GridView。头部占第一行的全部 numColumns 个位置，
 * 所以 adapter 的第 i 项在网格的第 i + numColumns 个位置。
 * addHeaderView 须在 setAdapter 之前调用。
 */
public class HeaderGridView extends GridView {

	/**
	 * Null until addHeaderView is called. The same container instance is returned for position 0
	 * on every call.
	 */
	private FrameLayout mHeaderContainer;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View header) {
		// 网格按列宽摆放格子，头部的容器按整个网格的宽度量自己
		mHeaderContainer = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Subtracting the grid's horizontal padding makes the header span exactly the
				// content width.
				int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		mHeaderContainer.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Without a header the adapter is used as given, so positions match its items one to one.
		super.setAdapter(mHeaderContainer == null ? adapter : new HeaderAdapter(adapter));
	}

	/**
	 * 前 headerSlots() 个位置属于头部，其后是原 adapter 的各项；数据变化仍由原 adapter 通知
	 */
	private class HeaderAdapter extends BaseAdapterDecorator {

		HeaderAdapter(ListAdapter adapter) {
			super(adapter);
		}

		// 列数在网格第一次测量时才定下来，之前按 1 列算
		private int headerSlots() {
			return Math.max(getNumColumns(), 1);
		}

		@Override
		public int getCount() {
			// Example: with 3 columns and 5 items the count is 8, and position 3 maps to item 0.
			return headerSlots() + super.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerSlots() ? null : super.getItem(position - headerSlots());
		}

		@Override
		public long getItemId(int position) {
			return position < headerSlots() ? -1 : super.getItemId(position - headerSlots());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Header slots report disabled, so taps on them do not trigger item clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			return position >= headerSlots();
		}

		@Override
		public int getItemViewType(int position) {
			// Header positions return ITEM_VIEW_TYPE_HEADER_OR_FOOTER, so the list does not
			// recycle the container or the fillers. Every item position reports type 0, so a
			// wrapped adapter with several view types is treated as having one.
			return position < headerSlots() ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return mHeaderContainer;
			}
			if (position < headerSlots()) {
				// 头部这一行的其余位置是看不见的空格：网格按一行最后一格的高度排下一行，所以与头部等高（头部在本行先量过）
				View placeholder = new View(parent.getContext());
				placeholder.setVisibility(INVISIBLE);
				placeholder.setMinimumHeight(mHeaderContainer.getMeasuredHeight());
				return placeholder;
			}
			// convertView here can only come from an item position, since header views are kept
			// out of recycling.
			return super.getView(position - headerSlots(), convertView, parent);
		}
	}
}
