/*
 * Forwards count, items, ids, views and observer registration to a wrapped ListAdapter. Subclasses
 * override only what they change, such as getView or getCount.
 */
package com.cn.dalrotor;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * 包装另一个 adapter：条目照原样显示，数据变化的通知由被包装的 adapter 发出
 */
public abstract class BaseAdapterDecorator extends BaseAdapter {

	private ListAdapter mDecoratedBaseAdapter;

	public BaseAdapterDecorator(ListAdapter baseAdapter) {
		mDecoratedBaseAdapter = baseAdapter;
	}

	@Override
	public int getCount() {
		return mDecoratedBaseAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mDecoratedBaseAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mDecoratedBaseAdapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View types and enabled state are not forwarded, so BaseAdapter's defaults apply unless a
		// subclass overrides them: one view type, and every item enabled.
		return mDecoratedBaseAdapter.getView(position, convertView, parent);
	}

	// 调用方只刷新最里层的 adapter，所以列表的观察者要挂到它上面
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDecoratedBaseAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Because observers sit on the wrapped adapter, notifyDataSetChanged called on the
		// decorator itself reaches none of them.
		mDecoratedBaseAdapter.unregisterDataSetObserver(observer);
	}
}
