/*
 * ORM entity mapped to the notification table. Callers fill it through the setters, and ORMLite
 * reads the fields directly when NotificationService.save inserts it.
 */
package com.ct.activity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 已显示的推送通知（由NotificationService存入数据库）
 */
@DatabaseTable(tableName = "notification")
public class XGNotification {

	/**
	 * Callers leave this unset; the database assigns it on insert.
	 */
	@DatabaseField(generatedId = true)
	private long _id;

	@DatabaseField
	private long msg_id;

	@DatabaseField
	private String title;

	@DatabaseField
	private String content;

	@DatabaseField
	private int notificationActionType;

	@DatabaseField
	private String activity;

	/**
	 * Kept as text, so its format is whatever the caller passes.
	 */
	@DatabaseField
	private String update_time;

	public void setMsg_id(long msg_id) {
		this.msg_id = msg_id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNotificationActionType(int notificationActionType) {
		this.notificationActionType = notificationActionType;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}
}
