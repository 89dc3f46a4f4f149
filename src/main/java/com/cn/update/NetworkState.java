/*
 * Wraps ConnectivityManager to report whether a connected active network exists and what type it
 * is.
 */
package com.cn.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

	private ConnectivityManager manager;

	public NetworkState(Context context) {
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isNetworkConnected() {
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型（ConnectivityManager.TYPE_WIFI 为1），无网络时为-1
	 */
	public int getConnectedType() {
		// Looks up the active network a second time to read its type; returns -1 when nothing is
		// connected.
		return isNetworkConnected() ? manager.getActiveNetworkInfo().getType() : -1;
	}
}
