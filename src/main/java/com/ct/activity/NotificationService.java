/*
 * Stores received push notifications in the local database through a process-wide singleton
 * holding only the application context. Each save first makes sure the notification table exists
 * with a short-lived ORM helper, closes that helper, then inserts the row through a separate
 * DbHelper.
 */
package com.ct.activity;

import android.content.Context;

import com.cn.zenvatro.DbHelper;
import com.cn.zenvatro.SQLiteHelperOrm;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 保存收到的推送通知
 */
public class NotificationService {

	private static NotificationService instance;
	private Context context;

	private NotificationService(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so two threads calling it first at once cannot build two instances; later calls
	 * ignore their context argument.
	 */
	public static synchronized NotificationService getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationService(context);
		}
		return instance;
	}

	public void save(XGNotification notification) {
		// 通知表不在SQLiteHelperOrm.onCreate里，第一次保存时建表
		SQLiteHelperOrm db = new SQLiteHelperOrm(context);
		try {
			// A failure here is only logged; the insert below still runs.
			TableUtils.createTableIfNotExists(db.getConnectionSource(), XGNotification.class);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		new DbHelper<XGNotification>(context).create(notification);
	}
}
