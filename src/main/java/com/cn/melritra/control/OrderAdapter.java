/*
 * Backs a list of orders, one row per HashMap, with the order number, price, pay and cancel
 * buttons, and a nested list of the order's items built by OrderItemAdapter from the same map.
 * Every click posts a Message to the Handler given to the constructor instead of acting itself:
 * item clicks send codes 4 to 7 chosen by item type, pay sends 8 with the row index, and cancel
 * sends 9 with the order id. Each map carries order-level keys plus per-item keys with the item
 * index appended.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> data;
	private LayoutInflater inflater;
	private Handler handler;

	public OrderAdapter(Context context,
			ArrayList<HashMap<String, Object>> data, Handler handler) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Copies the list so later changes to the caller's list do not affect rows; the maps
		// themselves are shared.
		this.data = new ArrayList<HashMap<String, Object>>(data);
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// No row object is exposed here; row data reaches the screen only through Handler
		// messages.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Captured by the listeners below, whose own onItemClick parameter named position refers
		// to the nested item, not the order row.
		final int order_position = position;
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_order_item, parent,
					false);
			vh = new ViewHolder();
			vh.order_code = (TextView) convertView
					.findViewById(R.id.tv_order_code);
			vh.order_price = (TextView) convertView
					.findViewById(R.id.tv_order_price);
			vh.bt_pay = (Button) convertView.findViewById(R.id.bt_pay);
			vh.bt_cancel = (Button) convertView.findViewById(R.id.bt_cancel);
			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();
		// 设置订单编号
		vh.order_code.setText(this.context.getResources().getString(
				R.string.order_code)
				+ data.get(position).get("order_id").toString());
		// Status "2" hides both buttons. Visibility is set in both branches because a recycled row
		// may carry the previous order's state.
		if (data.get(position).get("order_status").toString().equals("2")) {
			vh.bt_pay.setVisibility(View.GONE);
			vh.bt_cancel.setVisibility(View.GONE);
		} else {
			vh.bt_pay.setVisibility(View.VISIBLE);
			vh.bt_cancel.setVisibility(View.VISIBLE);
		}
		// 订单的条目
		vh.listview = (ListViewForScrollView) convertView
				.findViewById(R.id.lv_order_item);
		// A new item adapter is built on every bind, so a recycled row always shows this order's
		// items.
		OrderItemAdapter adapter = new OrderItemAdapter(context,
				data.get(position));
		vh.listview.setAdapter(adapter);
		vh.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Looks up the clicked item's type by index. For example, item 1 reads
				// "order_type1": "a", "b" and "c" send codes 4, 5 and 6 with that item's source
				// id, "d" sends 7 with no obj, and other types send nothing. A missing key throws
				// a NullPointerException.
				if (data.get(order_position).get("order_type" + position)
						.equals("a")) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = data.get(order_position)
							.get("order_sourse_id" + position).toString();
					handler.sendMessage(msg);
				} else if (data.get(order_position).get("order_type" + position)
						.equals("b")) {
					Message msg = new Message();
					msg.what = 5;
					msg.obj = data.get(order_position)
							.get("order_sourse_id" + position).toString();
					handler.sendMessage(msg);
				} else if (data.get(order_position).get("order_type" + position)
						.equals("c")) {
					Message msg = new Message();
					msg.what = 6;
					msg.obj = data.get(order_position)
							.get("order_sourse_id" + position).toString();
					handler.sendMessage(msg);
				} else if (data.get(order_position).get("order_type" + position)
						.equals("d")) {
					Message msg = new Message();
					msg.what = 7;
					handler.sendMessage(msg);
				}
			}
		});
		// 设置订单的价格
		vh.order_price.setText(data.get(position).get("order_price")
				.toString());
		vh.bt_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 8;
				// Pay sends the row index as an Integer, whereas cancel sends the order id string.
				msg.obj = order_position;
				handler.sendMessage(msg);
			}
		});
		vh.bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 9;
				msg.obj = data.get(order_position).get("order_id").toString();
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}

	/**
	 * Keeps a copy: the screen fills its list on a worker thread, so only this call (main thread) changes what the list shows.
	 */
	public void refresh(ArrayList<HashMap<String, Object>> data) {
		this.data = new ArrayList<HashMap<String, Object>>(data);
		this.notifyDataSetChanged();
	}

	private static class ViewHolder {
		TextView order_code;
		ListViewForScrollView listview;
		TextView order_price;
		Button bt_pay;
		Button bt_cancel;
	}
}
