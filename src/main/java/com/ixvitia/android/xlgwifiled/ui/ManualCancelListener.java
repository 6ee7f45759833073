/*
 * Closes the manual-connect dialog through MainCtrlUI, and nothing typed is saved.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.view.View;

/**
 * The manual-connect dialog's cancel button.
 */
class ManualCancelListener implements View.OnClickListener
{
	private final MainCtrlUI ui;

	ManualCancelListener(MainCtrlUI ui)
	{
		this.ui = ui;
	}

	@Override
	public void onClick(View v)
	{
		ui.dismissManualConnectDialog();
	}
}
