/*
 * Binds a grid of tag labels from maps with name and id, and keeps one label marked as selected.
 * currentPosition and currentViewHolder record the selected label. A click on another label moves
 * the mark to it and sends what 6 with that label's id to the handler, while a click on the
 * selected label only logs.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SGridViewAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Holder of the label last marked selected; it stays null until the row at currentPosition has
	 * been bound.
	 */
	ViewHolder currentViewHolder=null;
	int currentPosition=0;
	Handler handler;
	
	public SGridViewAdapter(Context context,ArrayList<HashMap<String, String>> data,Handler handler){
		mInflater=LayoutInflater.from(context);
		this.data=data;
		this.handler=handler;
	}
	public int getCount() {
		return data.size();
	}

	/**
	 * getItem and getItemId both return the position itself.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	private static class ViewHolder {
		private TextView tv_combo;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder vh;
		final int position_in=position;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.fragment_system_head_item, null);
			vh = new ViewHolder();
			vh.tv_combo = (TextView) convertView.findViewById(R.id.tv_combo);
		} else {
			// A recycled holder is cleared first, so a label selected earlier does not stay marked
			// at a different position.
			vh = (ViewHolder) convertView.getTag();
			resetViewHolder(vh);
		}
		vh.tv_combo.setText(data.get(position).get("name").toString());
		// The selected position is marked whenever it is bound; it starts at 0, which is what
		// makes tag 0 the default choice.
		if (position == currentPosition) {
			vh.tv_combo.setSelected(true);
			currentViewHolder = vh;
			currentPosition = position_in;
		}
		// The id is stored as the label's view tag, and the click handler sends that tag.
		vh.tv_combo.setTag(data.get(position).get("id").toString());
		final ViewHolder holder=vh;
		vh.tv_combo.setOnClickListener(new View.OnClickListener() {
								
			@Override
			public void onClick(View arg0) {
				// The old holder is deselected before the new one is marked, so one label shows as
				// selected. The position check makes a repeat click on the current label send
				// nothing.
				if (currentPosition != position_in) {
					currentViewHolder.tv_combo.setSelected(false);
					currentViewHolder = holder;
					currentPosition = position_in;
					holder.tv_combo.setSelected(true);
					Message msg=new Message();
					msg.what=6;
					msg.obj=holder.tv_combo.getTag();
					handler.sendMessage(msg);
								} else {
									Log.v("当前标签", "当前标签");
								}
							}
						});
		// Setting the tag here covers both fresh and recycled views, since the inflate branch does
		// not set it.
		convertView.setTag(vh);
		return convertView;
	}

	public void resetViewHolder(ViewHolder holder) {
		holder.tv_combo.setText(null);
		holder.tv_combo.setSelected(false);
	}
	
	public ArrayList<HashMap<String, String>> getAll(){
		return data;
	}
	/**
	 * currentPosition is kept through refresh, so the same index stays selected in the new data.
	 */
	public void refresh(ArrayList<HashMap<String, String>> data){
		this.data=data;
		this.notifyDataSetChanged();
	}
}
