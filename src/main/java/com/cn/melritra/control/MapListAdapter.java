/*
 * Holds its own copy of the row list. It inflates the layout only when no recycled view is given,
 * then passes each row and its position to the subclass's bind. getItemId returns the position, so
 * ids change when rows move.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 每行一个 HashMap、用同一个行布局的 adapter；子类在 bind 里把一行的值填进行视图
 */
abstract class MapListAdapter<V> extends BaseAdapter {

	private Context context;
	private int layout;
	/**
	 * Package-visible so that subclasses read rows directly; refresh replaces it rather than
	 * changing it.
	 */
	ArrayList<HashMap<String, V>> data;

	MapListAdapter(Context context, ArrayList<HashMap<String, V>> data, int layout) {
		this.context = context;
		// Copied as refresh does. Only the list is copied; the row maps themselves are shared with
		// the caller.
		this.data = new ArrayList<HashMap<String, V>>(data);
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
		// bind must set every view it uses, because a recycled view still shows the previous row's
		// values.
		bind(view, data.get(position), position);
		return view;
	}

	abstract void bind(View view, HashMap<String, V> row, int position);

	/** 存副本：调用方在工作线程填它自己的列表，只有主线程的 refresh 改变列表所见的内容 */
	public void refresh(ArrayList<HashMap<String, V>> data) {
		this.data = new ArrayList<HashMap<String, V>>(data);
		notifyDataSetChanged();
	}

	/**
	 * Throws if the id is not found in the view or is not a TextView.
	 */
	static void setText(View view, int id, CharSequence text) {
		((TextView) view.findViewById(id)).setText(text);
	}
}
