/*
 * Lists cards one per row, showing each card's id, activation date and end date, taken from the
 * row map's "Card_id", "Activation_time" and "Card_date" values. Rows are inflated once, and their
 * TextViews are cached in a ViewHolder tag for reuse.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Adapter_OpenCard extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HashMap<String,Object>> datas = new ArrayList<HashMap<String,Object>>();
	private List<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
	
	
	/**
	 * Holds the caller's list itself rather than a copy, so later changes to it show once the
	 * adapter is notified.
	 */
	public Adapter_OpenCard(Context context,List<HashMap<String,Object>> datas) {
		inflater = LayoutInflater.from(context);
		this.datas = datas;
		
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String,Object> map = new HashMap<String,Object>();
		map = datas.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_listview_opencard,null);
			viewHolder = new ViewHolder();
			viewHolder.tv_cardnum = (TextView) convertView.findViewById(R.id.tv_cardnum);
			viewHolder.tv_activitytime = (TextView) convertView.findViewById(R.id.tv_activitytime);
			viewHolder.tv_endtime = (TextView) convertView.findViewById(R.id.tv_endtime);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String title = map.get("Card_id").toString();
		viewHolder.tv_cardnum.setText(title);
		
		// Removing "T" and keeping the first ten characters leaves the date part of a value shaped
		// like yyyy-MM-ddThh:mm:ss; a value shorter than ten characters throws
		// StringIndexOutOfBoundsException.
		String activitytime = map.get("Activation_time").toString().replace("T", "").substring(0, 10);
		viewHolder.tv_activitytime.setText(activitytime);
		
		// Same reduction for the end date.
		String time = map.get("Card_date").toString().replace("T", "").substring(0, 10);
		viewHolder.tv_endtime.setText(time);
		
		return convertView;
	}

	private final class ViewHolder {
		TextView tv_cardnum;
		TextView tv_activitytime;
        TextView tv_endtime;
		
	}

}
