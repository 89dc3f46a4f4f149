/*
 * A static cache of download records. init loads every PODownload row through DbHelper, and
 * getDownloadInfos copies them into DownloadInfo objects. removeDownloadInfo moves matching
 * records to a pending list, and saveData deletes those rows. init must run before saveData, since
 * dbHelper starts null.
 */
package com.cn.welrolor;

import android.content.Context;

import com.cn.configdata.DownloadInfo;
import com.cn.zenvatro.DbHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 下载记录的内存副本，init 时从 PODownload 表读入；删除的记录在 saveData 时从表中删去
 */
public class DataSet {

	private static DbHelper<PODownload> dbHelper;
	private static List<PODownload> downloads = new ArrayList<PODownload>();
	/**
	 * Records taken out of downloads but not yet deleted from the table.
	 */
	private static List<PODownload> removed = new ArrayList<PODownload>();

	public static void init(Context context) {
		dbHelper = new DbHelper<PODownload>(context.getApplicationContext());
		downloads = new ArrayList<PODownload>(dbHelper.queryForAll(PODownload.class));
		// Clears pending deletions, so removals not saved before a re-init are dropped and their
		// rows remain.
		removed.clear();
	}

	/**
	 * 当前记录的副本（不会为null）
	 */
	public static List<DownloadInfo> getDownloadInfos() {
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		for (PODownload pd : downloads) {
			infos.add(new DownloadInfo(pd.videoId, pd.progress, pd.progressText, pd.status, pd.createTime, pd.title,
					pd.courseId, pd.videooldId, pd.userid, pd.isFree, pd.endtime));
		}
		return infos;
	}

	public static void removeDownloadInfo(String videoId) {
		Iterator<PODownload> it = downloads.iterator();
		while (it.hasNext()) {
			PODownload pd = it.next();
			// Removes every record with this id, not just the first; videoId must be non-null.
			if (videoId.equals(pd.videoId)) {
				it.remove();
				removed.add(pd);
			}
		}
	}

	/**
	 * 保存：删除的记录从表中删去（按行id，之后新建的同一视频的记录不受影响）
	 */
	public static void saveData() {
		for (PODownload pd : removed) {
			dbHelper.remove(pd);
		}
		removed.clear();
	}
}
