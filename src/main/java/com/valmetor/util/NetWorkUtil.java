/*
 * Reads the active network from ConnectivityManager and reduces it either to connected or not, or
 * to a What type code.
 */
package com.valmetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态：checkNetworkInfo 返回 What.MOBLIE / What.WIFI / What.NONETWORK
 */
public class NetWorkUtil {

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeInfo(context);
		return info != null && info.isConnected();
	}

	public static int checkNetworkInfo(Context context) {
		NetworkInfo info = activeInfo(context);
		if (info == null || !info.isConnected()) {
			return What.NONETWORK;
		}
		// Every connected type other than mobile, such as Ethernet, reports WIFI.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? What.MOBLIE : What.WIFI;
	}

	private static NetworkInfo activeInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service is treated like no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
