/*
 * Adapts one flat map to a list. "count" gives the number of rows, and row i reads the key
 * "name"+i, so a map with count "2" shows "name0" and "name1". refresh swaps in a new map and
 * redraws the list.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ct.activity.R;

import java.util.HashMap;

/**
 * 一个一级分类下的二级分类：map 中 "count" 为个数，第 i 个是 "id"+i / "name"+i
 */
public class Write2Adapter extends BaseAdapter {

	private Context context;
	private HashMap<String, String> data;

	public Write2Adapter(Context context, HashMap<String, String> data) {
		this.context = context;
		this.data = data;
	}

	public HashMap<String, String> getData() {
		return data;
	}

	public void refresh(HashMap<String, String> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// "count" must be present and numeric, or parseInt throws. The list calls getCount on
		// every layout, so a bad map fails at once.
		return Integer.parseInt(data.get("count"));
	}

	@Override
	public Object getItem(int position) {
		return data.get("name" + position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, matching the "name"+position key that getItem and
		// getView read.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_ask_write2_item, parent, false);
		}
		MapListAdapter.setText(convertView, R.id.tv_write_type, data.get("name" + position));
		return convertView;
	}
}
