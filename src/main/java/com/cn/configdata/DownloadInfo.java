/*
 * Wraps one PODownload row: the constructor fills the inherited fields, and accessors expose them.
 * Only progress, progress text and status have setters; every other field stays as it was built.
 */
package com.cn.configdata;

import com.cn.welrolor.PODownload;

import java.util.Date;

/**
 * 一条下载记录（PODownload 行）的读写视图；状态码与 getStatusInfo 同 PODownload
 */
public class DownloadInfo extends PODownload {

	/**
	 * Each argument goes into the inherited field of the same name. definition is not assigned
	 * here and keeps whatever value PODownload gives it.
	 */
	public DownloadInfo(String videoId, int progress, String progressText, int status, Date createTime,
			String title, String courseId, String videooldId, String userid, String isFree, String endtime) {
		this.videoId = videoId;
		this.progress = progress;
		this.progressText = progressText;
		this.status = status;
		this.createTime = createTime;
		this.title = title;
		this.courseId = courseId;
		this.videooldId = videooldId;
		this.userid = userid;
		this.isFree = isFree;
		this.endtime = endtime;
	}

	public String getVideoId() {
		return videoId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** 还没有进度的行（新排队的）读作 0M / 0M，列表显示为"正在获取" */
	public String getProgressText() {
		return progressText == null ? "0M / 0M" : progressText;
	}

	public void setProgressText(String progressText) {
		this.progressText = progressText;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getTitle() {
		return title;
	}

	public String getCourseId() {
		return courseId;
	}

	public String getUseid() {
		return userid;
	}

	public String getisFree() {
		return isFree;
	}

	public String getendtime() {
		return endtime;
	}

	/**
	 * The constructor does not set this field, so it returns the inherited field's current value.
	 */
	public int getDefinition() {
		return definition;
	}
}
