/*
 * A dialog click handler that sends the user from the main control screen to the system Wi-Fi
 * settings, whichever button fired.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.content.DialogInterface;

import com.ixvitia.android.xlgwifiled.network.WifiHelper;

/**
 * The not-found dialog's set-Wi-Fi button: opens the system Wi-Fi settings.
 */
class SetWifiListener implements DialogInterface.OnClickListener
{
	private final MainCtrlUI ui;

	SetWifiListener(MainCtrlUI ui)
	{
		this.ui = ui;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		WifiHelper.openWifiSettings(ui);
	}
}
