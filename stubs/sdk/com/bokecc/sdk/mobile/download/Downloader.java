// Stand-in for the CC video SDK's downloader: fetches a video over HTTP from video-sdk.example into the given file.
package com.bokecc.sdk.mobile.download;

import android.net.Uri;

import com.bokecc.sdk.mobile.exception.DreamwinException;
import com.bokecc.sdk.mobile.exception.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载，文件里已有的字节用 Range 续传。状态：100 等待，200 下载中，300 暂停（出错后也是），400 完成。
 * 回调都在后台线程或调用 pause/cancel 的线程上。
 */
public class Downloader {
	private static final int WAIT = 100;
	private static final int DOWNLOAD = 200;
	private static final int PAUSE = 300;
	private static final int FINISH = 400;
	private static final int TIMEOUT = 15000;
	private static final int RANGE_NOT_SATISFIABLE = 416;

	private final File file;
	private final String videoId;
	private final String url;
	private DownloadListener listener;
	private volatile int status = WAIT;
	/** 当前的下载线程；暂停、取消后为 null。不再是它的旧线程不写文件、不回调，自行结束。 */
	private Thread worker;

	/**
	 * apiKey is ignored in this stub, while the CC SDK's downloader uses it with userId to
	 * authorize its requests.
	 */
	public Downloader(File file, String videoId, String userId, String apiKey) {
		this.file = file;
		this.videoId = videoId;
		url = "http://video-sdk.example/download?videoId=" + Uri.encode(videoId)
				+ "&userId=" + Uri.encode(userId);
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	public int getStatus() {
		return status;
	}

	public synchronized void start() {
		if (status == WAIT) {
			download();
		}
	}

	public synchronized void resume() {
		if (status == PAUSE) {
			download();
		}
	}

	public synchronized void pause() {
		if (status == DOWNLOAD) {
			worker = null;
			status = PAUSE;
			listener.handleStatus(videoId, PAUSE);
		}
	}

	public synchronized void cancel() {
		worker = null;
		status = WAIT;
		listener.handleCancel(videoId);
	}

	private void download() {
		status = DOWNLOAD;
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				fetch(Thread.currentThread());
			}
		});
		worker.start();
	}

	private void fetch(Thread self) {
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			long offset = file.length();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			int code = conn.getResponseCode();
			if (code == RANGE_NOT_SATISFIABLE) {
				// 文件里已是整个视频
				listener.handleProcess(offset, offset, videoId);
				finish(self);
				return;
			}
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new DreamwinException(ErrorCode.INVALID_REQUEST);
			}
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				offset = 0;
			}
			long length = conn.getContentLengthLong();
			long total = length < 0 ? -1 : offset + length;
			InputStream in = conn.getInputStream();
			out = open(self, offset > 0);
			if (out == null) {
				return;
			}
			byte[] buffer = new byte[8 * 1024];
			long finished = offset;
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (!write(self, out, buffer, n)) {
					return;
				}
				finished += n;
				listener.handleProcess(finished, total, videoId);
			}
			finish(self);
		} catch (DreamwinException e) {
			fail(self, e);
		} catch (IOException e) {
			fail(self, new DreamwinException(ErrorCode.NETWORK_ERROR));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 仍是当前线程时打开文件（续传则追加）并报告下载中，否则返回 null。 */
	private synchronized OutputStream open(Thread self, boolean append) throws DreamwinException {
		if (worker != self) {
			return null;
		}
		try {
			OutputStream out = new FileOutputStream(file, append);
			listener.handleStatus(videoId, DOWNLOAD);
			return out;
		} catch (IOException e) {
			throw new DreamwinException(ErrorCode.PROCESS_FAIL);
		}
	}

	/** 仍是当前线程时写入并返回 true。 */
	private synchronized boolean write(Thread self, OutputStream out, byte[] buffer, int n)
			throws DreamwinException {
		if (worker != self) {
			return false;
		}
		try {
			out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			throw new DreamwinException(ErrorCode.PROCESS_FAIL);
		}
	}

	private synchronized void finish(Thread self) {
		if (worker == self) {
			worker = null;
			status = FINISH;
			listener.handleStatus(videoId, FINISH);
		}
	}

	private synchronized void fail(Thread self, DreamwinException e) {
		if (worker == self) {
			worker = null;
			status = PAUSE;
			listener.handleException(e, PAUSE);
		}
	}
}
