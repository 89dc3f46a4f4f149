/*
 * Shows review rows, each a map with bitmap, name, content and time, and turns the stored time
 * into a short label relative to the device clock. The label compares year, month and day only.
 * The hour and minute shown always come from the stored string.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.renmeto.AsyncBitmapLoader;
import com.ct.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ReviewAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> data;
	private AsyncBitmapLoader asyncLoader=new AsyncBitmapLoader();
	private Context context;
	
	public ReviewAdapter(Context context,ArrayList<HashMap<String, Object>> data) {
		super();
		this.inflater=LayoutInflater.from(context);
		// The caller's list is kept without copying, here and in refresh.
		this.data=data;
		this.context=context;
	}
	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	private static class ViewHolder {
		ImageView face;
		TextView name;
		TextView content;
		TextView time;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = inflater.inflate(R.layout.activity_detail_review_item, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.face = (ImageView) view
					.findViewById(R.id.iv_face);
			viewHolder.name = (TextView) view.findViewById(R.id.tv_username_review);
			viewHolder.content = (TextView) view.findViewById(R.id.tv_content_review);
			viewHolder.time = (TextView) view.findViewById(R.id.tv_time_review);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.face.setImageBitmap((Bitmap)data.get(position).get("bitmap"));
		viewHolder.name.setText(data.get(position).get("name").toString());
		viewHolder.content.setText(data.get(position).get("content").toString());
		//算日期
		String date=data.get(position).get("time").toString();
		// The time string needs at least 16 characters with fields at fixed offsets: year 0-3,
		// month 5-6, day 8-9, hour 11-12 and minute 14-15, as in the pattern yyyy-MM-dd HH:mm.
		String date_year=date.substring(0, 4);
		String date_mouth=date.substring(5, 7);
		String date_day=date.substring(8, 10);
		String date_hour=date.substring(11, 13);
		String date_min=date.substring(14, 16);
		int int_year=Integer.parseInt(date.substring(0, 4));
		int int_mouth=Integer.parseInt(date.substring(5, 7));
		int int_day=Integer.parseInt(date.substring(8, 10));
		int int_hour=Integer.parseInt(date.substring(11, 13));
		int int_min=Integer.parseInt(date.substring(14, 16));
		// Only the year, month and day of this formatted string are compared below.
		SimpleDateFormat sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd hh:mm"); 
		String system_date    =    sDateFormat.format(new    Date());
		int system_year=Integer.parseInt(system_date.substring(0, 4));
		int system_mouth=Integer.parseInt(system_date.substring(5, 7));
		int system_day=Integer.parseInt(system_date.substring(8, 10));
		int system_hour=Integer.parseInt(system_date.substring(11, 13));
		int system_min=Integer.parseInt(system_date.substring(14, 16));
		String finaltime;
		// In the same year and month, an equal day gives 今天 (today), one less gives 昨天 (yesterday)
		// and two less gives 前天 (the day before yesterday). For example, a stored day 13 read on
		// day 15 gives 前天 followed by the stored hour and minute. Because the month must match
		// first, a stored last day of a month read on the 1st falls to the month-day form.
		if(int_year==system_year){
			if(int_mouth==system_mouth){
				if(int_day==system_day){
					finaltime="今天 "+date_hour+":"+date_min;
				}else if(int_day+1==system_day){
					finaltime="昨天 "+date_hour+":"+date_min;
				}else if(int_day+2==system_day){
					finaltime="前天 "+date_hour+":"+date_min;
				}else{
					finaltime=date_mouth+"月"+date_day+"日"+date_hour+":"+date_min;
				}
			}else{
				// Other months in the same year drop the year, and a different year adds it in
				// front.
				finaltime=date_mouth+"月"+date_day+"日"+date_hour+":"+date_min;
			}
		}else{
			finaltime=date_year+"年"+date_mouth+"月"+date_day+"日"+date_hour+":"+date_min;
		}
		viewHolder.time.setText(finaltime);
		return view;
	}
	public void refresh(ArrayList<HashMap<String, Object>> data){
		this.data=data;
		this.notifyDataSetChanged();
	}
}
