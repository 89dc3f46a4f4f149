/*
 * Shows a list of videos as rows, each with a count, a title and a formatted duration, from a list
 * of string maps. getView reuses recycled row views through a ViewHolder kept in the view's tag.
 * It shows or hides the connector lines above and below each row by the row's position. refresh
 * swaps in a new list and asks the list view to redraw.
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

/**
 * 课程详情视频列表adapter
 * 
 */
public class VideoListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Each map must hold "video_count", "video_title" and "video_time"; getView calls toString on
	 * each value, so a missing key throws a NullPointerException.
	 */
	private ArrayList<HashMap<String, String>> data;
	private Context context;

	public VideoListAdapter(Context c, ArrayList<HashMap<String, String>> data) {
		inflater = LayoutInflater.from(c);
		this.data = data;
		this.context = c;
	}

	@Override
	public int getCount() {
		return data.size();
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
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_detail_video_item,
					parent, false);
			holder = new ViewHolder();
			holder.line_top = convertView.findViewById(R.id.line_top);
			holder.line_bottom = convertView.findViewById(R.id.line_bottom);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			// Keeping the holder as the tag lets later calls that get a recycled view skip the
			// five findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With three rows, row 0 shows only the bottom line, row 1 shows both lines and row 2
		// shows only the top line; a single row shows neither.
		if (data.size() > 1) {
			if (position == 0) {
				holder.line_top.setVisibility(View.GONE);
				holder.line_bottom.setVisibility(View.VISIBLE);
			} else if (position == data.size() - 1) {
				holder.line_top.setVisibility(View.VISIBLE);
				holder.line_bottom.setVisibility(View.GONE);
			} else {
				holder.line_top.setVisibility(View.VISIBLE);
				holder.line_bottom.setVisibility(View.VISIBLE);
			}
		} else {
			holder.line_top.setVisibility(View.GONE);
			holder.line_bottom.setVisibility(View.GONE);
		}

		holder.tv_count.setText(data.get(position).get("video_count").toString());
		holder.tv_title.setText(data.get(position).get("video_title").toString());
		String course_time = data.get(position).get("video_time").toString();
		// The character at index 2 is used as the separator, so the time must start with two
		// digits. For "01:25:00" the parts are 01, 25 and 00, and the text becomes 01, the hour
		// string, 25 and the minute string. For "00:45:00" only 45 and the minute string are
		// shown.
		String[] course_times=course_time.split(course_time.substring(2, 3));
		if (course_times[0].equals("00")) {
			holder.tv_time.setText(course_times[1]+context.getResources().getString(R.string.detail_item_min));
		} else {
			holder.tv_time.setText(course_times[0]+context.getResources().getString(R.string.detail_item_hour)+course_times[1]+context.getResources().getString(R.string.detail_item_min));
		}

		return convertView;
	}

	/**
	 * Only the reference is replaced, so later getView calls read the caller's list directly.
	 */
	public void refresh(ArrayList<HashMap<String, String>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		View line_top;
		View line_bottom;
		TextView tv_count;
		TextView tv_title;
		TextView tv_time;
	}
}
