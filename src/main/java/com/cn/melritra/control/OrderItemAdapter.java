/*
 * Lists the items of one order from a single map: the count comes from "order_count", and item n
 * reads "order_type" + n, "order_title" + n and "order_price" + n. For example, row 2 reads
 * "order_type2". Types a, b and c show a coloured label, and any other type hides it.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.util.HashMap;

public class OrderItemAdapter extends BaseAdapter {
	private Context mContext;
	private HashMap<String, Object> data;
	private AsyncBitmapLoader asyncLoader = new AsyncBitmapLoader();

	public OrderItemAdapter(Context context, HashMap<String, Object> data) {
		this.mContext = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// Parsed on every call; a non-numeric value throws NumberFormatException and a missing key
		// throws NullPointerException.
		int count = Integer.parseInt(data.get("order_count").toString());
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_order_item_item, parent, false);
			vh = new ViewHolder();
			vh.type = (TextView) convertView.findViewById(R.id.tv_type_order);
			vh.title = (TextView) convertView.findViewById(R.id.tv_title);
			vh.price = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();
		// Made visible again on every bind because the else branch below may have hidden it on a
		// recycled row.
		vh.type.setVisibility(View.VISIBLE);
		// Compares with equals on the stored object, so the value must be a String equal to "a",
		// "b" or "c" for a label to show.
		if (data.get("order_type" + position).equals("a")) {
			vh.type.setText("课程");
			vh.type.setBackgroundColor(mContext.getResources().getColor(
					R.color.order_type_a));
		} else if (data.get("order_type" + position).equals("b")) {
			vh.type.setText("系统");
			vh.type.setBackgroundColor(mContext.getResources().getColor(
					R.color.order_type_b));
		} else if (data.get("order_type" + position).equals("c")) {
			vh.type.setText("特惠");
			vh.type.setBackgroundColor(mContext.getResources().getColor(
					R.color.order_type_c));
		} else {
			vh.type.setVisibility(View.GONE);
		}
		vh.title.setText(data.get("order_title" + position).toString());
		// The price is prefixed with the code_coin string resource.
		vh.price.setText(this.mContext.getResources().getString(
				R.string.code_coin)
				+ data.get("order_price" + position).toString());
		return convertView;
	}

	public void refresh(HashMap<String, Object> data) {
		// Keeps the caller's map by reference rather than copying it, so later changes to that map
		// appear on the next redraw.
		this.data = data;
		this.notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView price;
		TextView title;
		TextView type;
	}
}
