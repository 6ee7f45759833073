/*
 * Opens MainCtrlUI's manual-connect dialog from the not-found dialog; the button index is not
 * checked.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.content.DialogInterface;

/**
 * The not-found dialog's manual-connect button.
 */
class ManualConnectListener implements DialogInterface.OnClickListener
{
	private final MainCtrlUI ui;

	ManualConnectListener(MainCtrlUI ui)
	{
		this.ui = ui;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		ui.showManualConnectDialog();
	}
}
