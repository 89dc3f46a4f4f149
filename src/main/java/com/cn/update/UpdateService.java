/*
 * A started service that downloads an installer APK from the "downloadUrl" extra. onStartCommand
 * shows an ongoing notification with a progress bar, and a worker thread streams the file while
 * updating that notification. When done, the worker cancels the notification, opens the system
 * installer if the file arrived, and stops the service. The notification fields are set up on the
 * main thread and updated from the worker.
 */
package com.cn.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.cn.configdata.Fileconfig;
import com.ct.activity.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包（extra "downloadUrl"）到应用目录，通知栏显示进度，完成后打开安装
 */
public class UpdateService extends Service {

	/**
	 * One fixed id, so each progress update replaces the same notification and cancel removes it.
	 */
	private static final int NOTIFY_ID = 11;
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews contentView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent == null ? null : intent.getStringExtra("downloadUrl");
		// A start with no intent or no URL stops only this start request.
		if (url == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		setUpNotification();
		new Thread(new Runnable() {

			@Override
			public void run() {
				File apk = download(url);
				notificationManager.cancel(NOTIFY_ID);
				if (apk != null) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
				// stopSelf without an id stops the service even if other start requests are
				// pending.
				stopSelf();
			}
		}).start();
		// Not sticky, so a download cut off by the process being killed is not restarted.
		return START_NOT_STICKY;
	}

	private void setUpNotification() {
		contentView = new RemoteViews(getPackageName(), R.layout.softupdate_progress);
		// Starts determinate, at 0 of 100.
		contentView.setProgressBar(R.id.update_progress, 100, 0, false);
		notification = new Notification.Builder(getApplicationContext())
				.setContentTitle(getString(R.string.hint_updating_title))
				.setContent(contentView).setSmallIcon(R.drawable.update)
				.setWhen(System.currentTimeMillis()).setOngoing(true).getNotification();
		notificationManager.notify(NOTIFY_ID, notification);
	}

	/**
	 * 下载到 Fileconfig.sdrootpath，失败返回null
	 */
	private File download(String url) {
		// The file name is the part after the last '/', so a URL ending "/app-2.apk" saves as
		// "app-2.apk" in Fileconfig.sdrootpath.
		File apk = new File(Fileconfig.sdrootpath, url.substring(url.lastIndexOf('/') + 1));
		apk.getParentFile().mkdirs();
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The length is -1 when the server sends none; the total > 0 test then keeps the
			// progress from ever moving.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long done = 0;
			int len, percent = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// Notifies only when the whole percent rises, so there are at most about 100
				// updates rather than one per 8 KB buffer; 5 MB done of 20 MB gives 25.
				if (total > 0 && done * 100 / total > percent) {
					percent = (int) (done * 100 / total);
					contentView.setProgressBar(R.id.update_progress, 100, percent, false);
					notificationManager.notify(NOTIFY_ID, notification);
				}
			}
			// Closed here, inside the try, so a failure while closing still deletes the partial
			// file.
			out.close();
			in.close();
			return apk;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(out);
			// Deletes the partial file so a broken APK is never offered for install.
			apk.delete();
			return null;
		} finally {
			// in may already be closed; closing it again has no effect.
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
