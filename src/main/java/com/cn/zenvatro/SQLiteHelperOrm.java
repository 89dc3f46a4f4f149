/*
 * Opens the app's ORMLite-backed SQLite database at schema version 3 and defines its tables.
 * onCreate builds the config, video, cart and download tables for a new database. onUpgrade adds
 * the download table for databases older than version 3. clearTable empties the video or cart
 * table by numeric code. DbHelper builds one of these helpers for each operation and closes it
 * afterwards.
 */
package com.cn.zenvatro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cn.welrolor.POCart;
import com.cn.welrolor.POConfig;
import com.cn.welrolor.PODownload;
import com.cn.welrolor.POVideo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class SQLiteHelperOrm extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "yingsheng.db";// 数据库名
	private static final int DATABASE_VERSION = 3;

	public SQLiteHelperOrm(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Takes its context from OPlayerApplication.getContext(), for callers that have no Context.
	 */
	public SQLiteHelperOrm() {
		super(OPlayerApplication.getContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	// 创建表
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// If one createTable call fails, the tables after it in this order are not created, and
		// the error is only printed.
		try {
			TableUtils.createTable(connectionSource, POConfig.class);
			TableUtils.createTable(connectionSource, POVideo.class);
			TableUtils.createTable(connectionSource, POCart.class);
			TableUtils.createTable(connectionSource, PODownload.class);
		 
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Codes other than 1 and 2 leave every table unchanged.
	 */
	public void clearTable(ConnectionSource connectionSource,int t) {
		try {
			 if(t==1){
				 TableUtils.clearTable(connectionSource, POVideo.class); 
			 }else if(t==2){
				 TableUtils.clearTable(connectionSource, POCart.class); 
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 数据库升级时调用，从版本2升级到3时创建下载表。
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Upgrades from any version below 3 to 3 or later create the download table. Other pairs leave the schema as it is.
		if(oldVersion<3 && newVersion>=3)
			try {
				// A failure is only printed, so the version still moves to the new value without
				// the table.
				TableUtils.createTable(connectionSource, PODownload.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}

}
