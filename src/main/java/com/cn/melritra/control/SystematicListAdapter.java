/*
 * Binds each row map to a grid cell that shows its "name" and "count". Clicking the cell sends
 * message 3 to the shared handler, with the row's "id" as obj.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一个系统班下的职位：名称和课程数；点格子发消息 3，obj 为职位 id
 */
public class SystematicListAdapter extends SGridViewAdapter {

	public SystematicListAdapter(Context context, ArrayList<HashMap<String, String>> data, Handler handler) {
		super(context, data, handler);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_systematic_list_item, parent, false);
		}
		// The row is captured as final so that the listener reports the id of the row bound at
		// this moment. A recycled cell gets a new listener on each bind, which replaces the one
		// set for its earlier row.
		final HashMap<String, String> row = data.get(position);
		MapListAdapter.setText(convertView, R.id.tv_title, row.get("name"));
		MapListAdapter.setText(convertView, R.id.tv_count, row.get("count"));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(3, row.get("id")).sendToTarget();
			}
		});
		return convertView;
	}
}
