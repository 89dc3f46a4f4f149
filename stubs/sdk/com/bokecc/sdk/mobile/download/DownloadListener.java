// Stand-in for the CC video SDK's download listener: the Downloader's callbacks.
package com.bokecc.sdk.mobile.download;

import com.bokecc.sdk.mobile.exception.DreamwinException;

public interface DownloadListener {
	void handleProcess(long finished, long total, String videoId);

	void handleException(DreamwinException e, int status);

	void handleStatus(String videoId, int status);

	void handleCancel(String videoId);
}
