/*
 * Lists first-level categories through MapListAdapter. The row whose index equals selected is
 * shaded, and clicking a row sends message 3 with its position as obj.
 */
package com.cn.melritra.control;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.ct.activity.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 提问时的一级分类；选中的行加底色，点行发消息 3，obj 为位置
 */
public class WriteAdapter extends MapListAdapter<String> {

	private Handler handler;
	/**
	 * -1 matches no position, so every row starts white.
	 */
	private int selected = -1;

	public WriteAdapter(Context context, ArrayList<HashMap<String, String>> data, Handler handler) {
		super(context, data, R.layout.activity_ask_write_item);
		this.handler = handler;
	}

	/**
	 * -1 表示不选；之后由调用方刷新列表
	 */
	public void setSelected(int position) {
		selected = position;
	}

	@Override
	void bind(View view, HashMap<String, String> row, final int position) {
		setText(view, R.id.tv_write_type, row.get("name"));
		// Both branches set a background, so a recycled view that was shaded for another row is
		// reset to white.
		view.setBackgroundResource(position == selected ? R.color.ask_gray : R.color.white);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(3, position).sendToTarget();
			}
		});
	}
}
