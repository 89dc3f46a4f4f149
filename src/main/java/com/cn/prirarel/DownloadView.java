/*
 * Builds one download row in code as a vertical stack: a title of the video id and status, a
 * horizontal progress bar, and a progress text. The setters update each part in place, so a list
 * can refresh a row without rebuilding it.
 */
package com.cn.prirarel;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下载列表的一行：视频 id 与状态、进度条（0-100）、进度文字（如 "1.2M / 5.0M"）
 */
public class DownloadView extends LinearLayout {
	private String videoId;
	private ProgressBar progressBar;
	private TextView progressTextView;
	private TextView titleView;

	public DownloadView(Context context, String videoId, String statusInfo, String progressText, int progress) {
		super(context);
		this.videoId = videoId;
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		setStatusInfo(statusInfo);
		addView(titleView);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// With the max at 100, setProgress takes a percentage directly.
		progressBar.setMax(100);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		progressTextView = new TextView(context);
		addView(progressTextView);
		setProgress(progress);
		setProgressText(progressText);
	}

	public String getVideoId() {
		return videoId;
	}

	public void setStatusInfo(String statusInfo) {
		// videoId is fixed at construction, so only the status part of the title changes; id "v1"
		// with status "paused" reads "v1  paused".
		titleView.setText(videoId + "  " + statusInfo);
	}

	public void setProgress(int percent) {
		progressBar.setProgress(percent);
	}

	public void setProgressText(String text) {
		progressTextView.setText(text);
	}
}
