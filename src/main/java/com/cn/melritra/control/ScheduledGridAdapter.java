/*
 * Binds each episode cell. The count button posts message 1 with the cell's position to the
 * handler, and the progress text shows the percentage, or the finished label at exactly 100.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 课程表的格子视图：每集一个按钮（集数）和观看进度；点按钮发消息 1，obj 为位置
 */
public class ScheduledGridAdapter extends MapListAdapter<String> {

	private Handler handler;

	public ScheduledGridAdapter(Context context, ArrayList<HashMap<String, String>> data, Handler handler) {
		super(context, data, R.layout.activity_scheduledplan_griditem);
		this.handler = handler;
	}

	@Override
	void bind(View view, HashMap<String, String> row, final int position) {
		setText(view, R.id.bt_count, row.get("video_count"));
		// A new listener is set on every bind so that a recycled cell reports its current
		// position.
		view.findViewById(R.id.bt_count).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(1, position).sendToTarget();
			}
		});
		// video_progress must be an integer string, or parseInt throws NumberFormatException.
		int progress = Integer.parseInt(row.get("video_progress"));
		setText(view, R.id.tv_schedule, progress == 100 ? "看完" : progress + "%");
	}
}
