/*
 * Wraps the system WifiManager taken from the given context to read the current network's SSID, to
 * check whether Wi-Fi is on and to switch it on, and opens the system Wi-Fi settings screen
 * through AppHelper.
 */
package com.ixvitia.android.xlgwifiled.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;

public class WifiHelper
{
	private Context context;
	private WifiManager wifiManager;

	public final int maxByteValue = 255;
	private final int retryCount = 50;
	private final String TAG = "NetCheck";

	public WifiHelper(Context context)
	{
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static void openWifiSettings(Context context)
	{
		AppHelper.startActivityByAction(context, Settings.ACTION_WIFI_SETTINGS);
	}

	/**
	 * Reads the SSID from the current connection info, so it reflects whatever network the device
	 * has joined at call time.
	 */
	public String getSsid()
	{
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return wifiInfo.getSSID();
	}

	public boolean isWifiEnabled()
	{
		return wifiManager.isWifiEnabled();
	}

	public void enableWifi()
	{
		wifiManager.setWifiEnabled(true);
	}
}
