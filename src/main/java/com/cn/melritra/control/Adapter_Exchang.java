/*
 * Shows one exchange record per row with a single layout. It reuses convertView when given and
 * fills three text views from the map returned by the inherited getItem, through
 * MapListAdapter.setText.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ct.activity.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 兑换记录：兑换所得（Title）、兑换时间（Exchange_time）和所得积分（Integral）
 */
public class Adapter_Exchang extends Adapter_OpenCard {

	public Adapter_Exchang(Context context, List<HashMap<String, Object>> datas) {
		super(context, datas);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_codedetail, parent, false);
		}
		// Title, Exchange_time and Integral must all be non-null, since toString is called on
		// each. Exchange_time also needs at least 10 characters, or substring throws.
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		MapListAdapter.setText(convertView, R.id.tv_title_code, map.get("Title").toString());
		// "yyyy-MM-ddTHH:mm:ss" 只显示日期
		MapListAdapter.setText(convertView, R.id.tv_time_code, map.get("Exchange_time").toString().substring(0, 10));
		MapListAdapter.setText(convertView, R.id.tv_fen_code, map.get("Integral").toString());
		return convertView;
	}
}
