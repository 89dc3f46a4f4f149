/*
 * Keeps items in an internal list: addAll appends and notifies observers, and each item's id is
 * simply its position.
 */
package com.cn.dalrotor;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 以列表保存条目的 BaseAdapter；子类自己给出 getCount 和 getView
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

	private List<T> mItems = new ArrayList<T>();

	/**
	 * 追加条目并刷新列表
	 */
	public void addAll(Collection<? extends T> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public T getItem(int position) {
		// A subclass's getCount must not exceed the list size, or this get throws
		// IndexOutOfBoundsException.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
