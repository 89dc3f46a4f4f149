/*
 * Runs one video download at a time and exposes its state to bound clients through DownloadBinder.
 * onStartCommand reads videoId and title from the intent, creates the target file, then builds and
 * starts a Downloader and broadcasts the starting status. The listener turns status changes into
 * "demo.service.downloading" broadcasts and writes status and progress into the PODownload rows
 * for that videoId. The binder, the listener and the lifecycle callbacks share the download
 * fields. resetDownloadService clears them when a download finishes, fails or is cancelled, so the
 * next start command is accepted.
 */
package com.cn.zendezo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.bokecc.sdk.mobile.download.DownloadListener;
import com.bokecc.sdk.mobile.download.Downloader;
import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.cn.configdata.DownloadInfo;
import com.cn.zenvatro.DbHelper;
import com.cn.welrolor.PODownload;
import com.cn.player.ParamsUtil;
import com.cn.calnovan.TempMediaUtil_A;
import com.ct.activity.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends Service {
	private File file;
	private String videoId;
	private String title;
	private int progress;
	private String progressText;
	private Downloader downloader;
	private Notification notification;
	private NotificationManager notificationManager;
	private final int NOTIFY_ID = 10;
	private final String TAG = "com.bokecc.sdk.mobile.demo.download.DownloadService";
	/**
	 * Stays true until a download has started; while it is true, handleProcess ignores progress
	 * callbacks.
	 */
	private boolean stop = true;
	private DownloadBinder binder = new DownloadBinder();
	private DbHelper<PODownload> mDownloadDbHelper;
	/**
	 * Reassigned by each database lookup; it holds the rows last read for the current videoId.
	 */
	private ArrayList<PODownload> PODownloads;
	public DownloadService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class DownloadBinder extends Binder {
		public String getVideoId() {
			return videoId;
		}

		public String getTitle() {
			return title;
		}

		public int getProgress() {
			return progress;
		}

		public String getProgressText() {
			return progressText;
		}

		public boolean isStop() {
			return stop;
		}

		public void pause() {
			if (downloader != null) {
				downloader.pause();
			}
		}

		/**
		 * Acts only in the initial (100) or paused (300) state, and any other status leaves the
		 * downloader alone. The status is read again before the second check, so the value start()
		 * leaves behind is what decides the resume.
		 */
		public void download() {
			if (downloader != null) {
				// 100: 初始状态, 300: 暂停
				if (downloader.getStatus() == 100) {
					downloader.start();
				}
				if (downloader.getStatus() == 300) {
					downloader.resume();
				}
			}
		}

		public void cancel() {
			if (downloader != null) {
				downloader.cancel();
			}
		}

		/**
		 * Reports the initial status 100 when no downloader exists, which is also the state after
		 * a reset.
		 */
		public int getDownloadStatus() {
			return downloader == null ? 100 : downloader
					.getStatus();
		}
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start command is ignored while a downloader exists, so only one video downloads at a
		// time. Every ignored case falls through to return 1, which is Service.START_STICKY.
		if (intent == null) {
			Log.i(TAG, "intent is null.");
		} else if (downloader != null) {
			Log.i(TAG, "downloader exists.");
		} else {
			videoId = intent.getStringExtra("videoId");
			title = intent.getStringExtra("title");
			if (videoId == null || "".equals(videoId.trim())) {
				Log.i(TAG, "videoId is null");
			} else {
				// If no file can be created, no downloader is built and stop stays true.
				file = TempMediaUtil_A.createFile(videoId);
				if (file == null) {
					Log.i(TAG, "File is null");
				} else {
					this.downloader = new Downloader(file, videoId,
							"YOUR_USER_ID", "YOUR_API_KEY");
					this.downloader.setDownloadListener(downloadListener);
					this.downloader.start();
					Intent startIntent = new Intent(
							"demo.service.downloading");
					startIntent.putExtra("status", 100);
					startIntent.putExtra("videoId", videoId);
					sendBroadcast(startIntent);
					// stop is cleared only after start(), so progress callbacks are recorded from
					// this point on.
					stop = false;
					Log.i(TAG, "Start download service");
					return super.onStartCommand(intent, flags, startId);
				}
			}
		}
		return 1;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// When the app's task is removed, an active download is cancelled and the shared state is
		// cleared. The notification is removed either way.
		if (downloader != null) {
			downloader.cancel();
			resetDownloadService();
		}
		notificationManager.cancel(NOTIFY_ID);
		super.onTaskRemoved(rootIntent);
	}

	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void handleStatus(String videoId, int status) {
			Intent downloadingIntent = new Intent(
					"demo.service.downloading");
			downloadingIntent.putExtra("status", status);
			downloadingIntent.putExtra("videoId", videoId);
			// Every status is written to the matching database rows, including statuses the switch
			// below does not broadcast.
			updateDownloadInfoByStatus(status);
			switch (status) {
			case 200:
				sendBroadcast(downloadingIntent);
				Log.i(TAG, "download");
				break;
			case 300:
				sendBroadcast(downloadingIntent);
				Log.i(TAG, "pause");
				break;
			// In the finished case the state is reset before either broadcast. The
			// "demo.service.downloaded" intent has no extras, and the downloading intent carries
			// the final status.
			case 400:
				stopSelf();
				resetDownloadService();
				Intent downloadedIntent = new Intent(
						"demo.service.downloaded");
				sendBroadcast(downloadedIntent);
				sendBroadcast(downloadingIntent);
				Log.i(TAG, "download finished.");
				break;
			default:
				break;
			}
		}

		@Override
		public void handleProcess(long finished, long total, String videoId) {
			if (!stop) {
				// The percentage is computed in doubles and truncated: 5,242,880 of 10,485,760
				// bytes gives 50. If total is 0 and finished is positive, the cast gives
				// Integer.MAX_VALUE, so the text is left unchanged.
				progress = (int) ((double) finished / (double) total * 100);
				if (progress <= 100) {
					progressText = ParamsUtil.byteToM(finished)
							.concat(" M / ")
							.concat(ParamsUtil.byteToM(total).concat(" M"));
				}
			}
		}

		@Override
		public void handleException(DreamwinException e, int status) {
			// There is no videoId parameter here, so the log and the broadcast use the service's
			// videoId field.
			Log.i("Download exception", e.getErrorCode().Value() + " : "
					+ videoId);
			stopSelf();
			// The status is saved before resetDownloadService zeroes progress and nulls
			// progressText, so the last progress values reach the database. The broadcast then
			// carries errorCode instead of status.
			updateDownloadInfoByStatus(status);
			resetDownloadService();
			Intent exceptionIntent = new Intent(
					"demo.service.downloading");
			exceptionIntent.putExtra("errorCode", e.getErrorCode().Value());
			exceptionIntent.putExtra("videoId", videoId);
			sendBroadcast(exceptionIntent);
			notificationManager.cancel(NOTIFY_ID);
		}

		@Override
		public void handleCancel(String videoId) {
			// A cancel writes nothing to the database; it only stops the service, clears the state
			// and removes the notification.
			Log.i(TAG, "cancle download, videoId: " + videoId);
			stopSelf();
			resetDownloadService();
			notificationManager.cancel(NOTIFY_ID);
		}

	};

	/**
	 * Builds a notification whose custom layout shows the title. Assigning flags replaces the
	 * builder's auto-cancel flag with FLAG_ONGOING_EVENT, so the notification stays until it is
	 * cancelled by NOTIFY_ID.
	 */
	private void setUpNotification() {
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		contentView.setTextViewText(R.id.fileName, title);
		Notification.Builder builder = new Notification.Builder(
				getApplicationContext()).setContentTitle("开始下载")
				.setContent(contentView).setSmallIcon(R.drawable.ico_ys)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true);
		notification = builder.getNotification();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFY_ID, notification);
	}

	private void resetDownloadService() {
		progress = 0;
		progressText=null;
		downloader = null;
		stop = true;
	}

	/**
	 * Progress is copied only when above 0, and the text only when non-null. After a reset, the
	 * values 0 and null therefore do not overwrite what the row already holds.
	 */
	private void updateDownloadInfoByStatus(int status) {
		DownloadInfo downloadInfo = getDownloadInfo(videoId);
		if (downloadInfo != null) {
			downloadInfo.setStatus(status);
			if (progress > 0)
				downloadInfo.setProgress(progress);
			if (progressText != null){
				downloadInfo.setProgressText(progressText);
			}
			refreshDB(downloadInfo);
		}
	}

	// 找到对应video的信息
	private DownloadInfo getDownloadInfo(String videoId) {
		// A new DbHelper is built for each lookup. When several rows share the videoId, the last
		// row wins. With no rows, or when the query fails and returns an empty list, the result is
		// null and the caller skips the update.
		mDownloadDbHelper = new DbHelper<PODownload>(this);
		DownloadInfo downloadInfo = null;
		PODownload mPODownload;
		// 查询所有下载的视频
		PODownloads = (ArrayList<PODownload>) mDownloadDbHelper
				.queryForEq(PODownload.class, "videoId",
						videoId);
		if (PODownloads != null && PODownloads.size() > 0) {
			for (int i = 0; i < PODownloads.size(); i++) {
				mPODownload = new PODownload();
				mPODownload = PODownloads.get(i);
				downloadInfo = new DownloadInfo(mPODownload.videoId,mPODownload.progress,mPODownload.progressText,mPODownload.status,mPODownload.createTime,mPODownload.title,mPODownload.courseId,mPODownload.videooldId,mPODownload.userid,mPODownload.isFree,mPODownload.endtime);
			}
		}
		return downloadInfo;
	}
	// 更新对应video的信息
	private void refreshDB(DownloadInfo downloadInfo) {
		// Each row matching the videoId gets the same status, progress and text, and is saved by
		// its own update call.
		mDownloadDbHelper = new DbHelper<PODownload>(this);
		PODownload mPODownload;
		//查询所有下载的视频
		PODownloads=(ArrayList<PODownload>) mDownloadDbHelper.queryForEq(PODownload.class, "videoId", downloadInfo.getVideoId());
		if(PODownloads !=null &&  PODownloads.size()>0){
			for(int i=0;i<PODownloads.size();i++){
				mPODownload=new PODownload();
				mPODownload=PODownloads.get(i);
				mPODownload._id= mPODownload._id;
				mPODownload.status=downloadInfo.getStatus() ;
				mPODownload.progress=downloadInfo.getProgress();
				mPODownload.progressText=downloadInfo.getProgressText();
				mDownloadDbHelper.update(mPODownload);
			}
		}
	}
}
