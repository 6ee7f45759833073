/*
 * Both checks ask ConnectivityManager and count a network as up only when its NetworkInfo exists
 * and reports connected. isWifiConnected looks at the Wi-Fi type alone, so it can be false while
 * another network makes isNetworkAvailable true.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network, or Wi-Fi in particular, is connected.
 */
public class NetworkUtils {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
}
