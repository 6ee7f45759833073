/*
 * Checks the manual-connect fields, then writes them to preferences and to LedApplication's
 * connection fields. It closes the dialog and reruns the card check by clicking the check panel.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;

/**
 * The manual-connect dialog's confirm button: saves the typed ip, port and panel id as the
 * connection setting and checks for the card again. An empty ip, or a port or panel id that is
 * not a number, is marked as an input error and nothing is saved.
 */
class ManualConfirmListener implements View.OnClickListener
{
	private final MainCtrlUI ui;
	private final EditText ipEdit, portEdit, panelIdEdit;

	ManualConfirmListener(MainCtrlUI ui, EditText ipEdit, EditText portEdit, EditText panelIdEdit)
	{
		this.ui = ui;
		this.ipEdit = ipEdit;
		this.portEdit = portEdit;
		this.panelIdEdit = panelIdEdit;
	}

	/**
	 * Returns -1 for text that is not an integer and marks the field. A typed negative such as -5
	 * is also refused by onClick, but the field gets no mark.
	 */
	private int readNumber(EditText edit)
	{
		try
		{
			return Integer.parseInt(edit.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			edit.setError(ui.getString(R.string.input_error));
			return -1;
		}
	}

	@Override
	public void onClick(View v)
	{
		String ip = ipEdit.getText().toString().trim();
		if (TextUtils.isEmpty(ip))
		{
			ipEdit.setError(ui.getString(R.string.input_error));
			return;
		}
		// Both numbers are read before the check, so both fields can show their marks at once.
		int port = readNumber(portEdit);
		int panelId = readNumber(panelIdEdit);
		if (port < 0 || panelId < 0)
		{
			return;
		}
		// The parsed numbers are saved back as text, so a port typed as 0080 is stored as 80.
		AppHelper.saveConnectionInfo(ui, ip, String.valueOf(port), String.valueOf(panelId));
		LedApplication.ipAddress = ip;
		LedApplication.port = port;
		LedApplication.deviceId = panelId;
		ui.dismissManualConnectDialog();
		// performClick runs the check panel's listener just as a tap would.
		ui.checkPanel.performClick();
	}
}
