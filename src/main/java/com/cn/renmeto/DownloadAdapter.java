/*
 * Binds DownloadInfo records to download-list rows showing title, percent, size text, status text
 * and a status icon. A parallel list of MyMessage entries, rebuilt index for index in the
 * constructor and in refreshList, holds each row's checked flag. In selection mode, switched by
 * showCheckBox and hideCheckBox, taps toggle that flag and send the Handler message 0 or 1.
 * Otherwise a row tap sends message 10 with the position.
 */
package com.cn.renmeto;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn.configdata.DownloadInfo;
import com.ct.activity.R;

import java.util.ArrayList;
import java.util.List;

import ys.util.StringUtil;

public class DownloadAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DownloadInfo> data;
	private Handler handler;

	/**
	 * Holds one selection entry per data item at the same index; getView reads it by position, so
	 * it must stay the same length as data.
	 */
	private ArrayList<MyMessage> checkstate = new ArrayList<MyMessage>();

	/**
	 * 是否显示 复选框
	 */
	private boolean is_show_checkbox = false;

	/**
	 * Returned by isEnabled for every row, so setting it false disables clicks on all rows at
	 * once.
	 */
	public Boolean xy = true;

	public DownloadAdapter(Context context, List<DownloadInfo> data, Handler h) {
		inflater = LayoutInflater.from(context);
		this.data = data;

		for (int i = 0; i < data.size(); i++) {
			MyMessage msg = new MyMessage(data.get(i));
			checkstate.add(msg);
		}

		this.handler = h;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return xy;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int cb_position = position; // 把当前位置封存了
		// Selection state lives in checkstate, not in the recycled view, so a reused row shows the
		// check of its current item.
		final MyMessage msg = checkstate.get(position);

		ViewHolder vh;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_downloading, null);
			vh = new ViewHolder();
		} else {
			vh = (ViewHolder) convertView.getTag();
			// A recycled row arrives with its holder in the tag set by the previous getView call;
			// its texts are cleared before rebinding.
			resetViewHolder(vh);
		}

		vh.title = (TextView) convertView.findViewById(R.id.tv_title_downloading);

		String coursename = data.get(position).getTitle();
		coursename = StringUtil.ToDBC(coursename);

		vh.title.setText(coursename);

		ProgressBar mRoundProgressBar = (ProgressBar) convertView.findViewById(R.id.roundProgressBar);
		TextView tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
		vh.tv_progresstext = (TextView) convertView.findViewById(R.id.tv_progresstext_downloading);
		vh.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
		vh.ibtn_status = (ImageButton) convertView.findViewById(R.id.ibtn_status);

		int d = data.get(position).getProgress();
		Log.d(data.get(position).getVideoId(), "滚动条" + d);

		tv_progress.setText(d + "%");

		mRoundProgressBar.setProgress(data.get(position).getProgress()); // 设置进度
		// A progress text of exactly "0M / 0M" (case ignored) means sizes are not known yet, so a
		// placeholder is shown instead.
		if (data.get(position).getProgressText().equalsIgnoreCase("0M / 0M")) // 正在获取
		{
			vh.tv_progresstext.setText("正在获取");
		} else {
			vh.tv_progresstext.setText(data.get(position).getProgressText()); // 设置ProgressBar下的"已完成/总文件大小"

		}
		vh.tv_status.setText(data.get(position).getStatusInfo()); // 显示状态

		// The icon is chosen by exact status text; any other status leaves the button's current
		// image unchanged.
		if (data.get(position).getStatusInfo().equals("等待中")) {
			vh.ibtn_status.setImageResource(R.drawable.download_wait);
			Log.v("等待中的播放进度", d + "");
		} else if (data.get(position).getStatusInfo().equals("暂停中")) {
			vh.ibtn_status.setImageResource(R.drawable.download_download);
			Log.v("暂停中的播放进度", d + "");
		} else if (data.get(position).getStatusInfo().equals("下载中")) {
			vh.ibtn_status.setImageResource(R.drawable.btn_pause_download);
			Log.v("下载中的播放进度", d + "");

		}

		vh.checkbox = (CheckBox) convertView.findViewById(R.id.cb_downloading);
		vh.checkbox.setChecked(msg.is_check);

		// Set on every bind so the listener captures this row's MyMessage; the CheckBox redraws
		// itself, so no notify is needed here.
		vh.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (msg.is_check) {
					msg.is_check = false;
					selectedCheckBox(false);
				} else {
					msg.is_check = true;
					selectedCheckBox(true);
				}
			}
		});

		if (is_show_checkbox) 
		{
			vh.checkbox.setVisibility(View.VISIBLE); // 显示 CheckBox
		} 
		else
		{
			vh.checkbox.setVisibility(View.GONE); // 不显示 CheckBox
		}

		vh.item = convertView.findViewById(R.id.layout_downloading);

		vh.item.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (is_show_checkbox) 
				{
					if (msg.is_check)
					{
						msg.is_check = false;
						selectedCheckBox(false);
					} 
					else
					{
						msg.is_check = true;
						selectedCheckBox(true);
					}
					// Tapping the row instead of the box does not change the CheckBox directly, so
					// the list is redrawn to show the flipped flag.
					notifyDataSetChanged();
				} 
				else
				{
					Message msg = new Message();
					msg.what = 10;
					msg.obj = cb_position;
					handler.sendMessage(msg);
				}
			}
		});

		// Storing the holder here is what later lets the recycled branch read it back from the
		// tag.
		convertView.setTag(vh);
		return convertView;
	}

	private static class ViewHolder {

		private View item; // 整个条目
		private TextView title; // 视频标题
		private TextView tv_status; // 下载状态
		private TextView tv_progresstext; // 下载进度条的文字
		private CheckBox checkbox; // 复选框
		private ImageButton ibtn_status; // 状态按钮

	}

	/**
	 * 复原ViewHolder对象的文字
	 */
	public void resetViewHolder(ViewHolder holder) {
		holder.title.setText(null);
		holder.tv_progresstext.setText(null);
		holder.tv_status.setText(null);
	}

	public class MyMessage {
		public boolean is_check;
		public DownloadInfo downloadInfo;

		public MyMessage(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}
	}

	/**
	 * Sends what 0 when a row becomes checked and what 1 when unchecked; no row or count is
	 * attached.
	 */
	public void selectedCheckBox(boolean state) {
		Message msgback = new Message();
		if (state) {
			msgback.what = 0;
		} else {
			msgback.what = 1;
		}
		handler.sendMessage(msgback);

	}

	/**
	 * 全选
	 */
	public void checkAll() {
		for (MyMessage msg : checkstate) {
			msg.is_check = true;
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 全部不选
	 */
	public void noCheckAll() {
		for (MyMessage msg : checkstate) {
			msg.is_check = false;
		}
		this.notifyDataSetChanged();
	}

	public ArrayList<MyMessage> getAll() {
		// Returns the live list itself, so callers see later changes and their edits affect what
		// getView shows.
		return checkstate;
	}

	/**
	 * 显示复选框
	 */
	public void showCheckBox() {
		is_show_checkbox = true;
		this.notifyDataSetChanged();
	}

	/**
	 * 不显示复选框
	 */
	public void hideCheckBox() {
		is_show_checkbox = false;
		this.notifyDataSetChanged();
	}

	// 刷新 Listview
	public void refreshList(List<DownloadInfo> data) {
		this.data = data;

		// Rebuilding from scratch keeps checkstate aligned with the new data but drops every
		// previous check.
		checkstate.clear();

		for (int i = 0; i < this.data.size(); i++) {
			MyMessage msg = new MyMessage(data.get(i));
			checkstate.add(msg);
		}
		notifyDataSetChanged();
	}

}
