/*
 * Moves MainCtrlUI through the card check. A good version reply advances the progress dialog and
 * runs two follow-up actions, and the name message finishes the dialog. Every path that ends the
 * check re-enables the check and calibrate panels, so the user can start again.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.os.Handler;
import android.os.Message;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.callback.ProgressCallback;

/**
 * MainCtrlUI's handler and the view of its MainPresenter: takes the version result, the card's
 * name and the clock result on the main thread. Result codes: 111 exception, 112 timeout, 113 ok,
 * 114 failed.
 */
class CardMessageHandler extends Handler implements ProgressCallback
{
	private final MainCtrlUI ui;

	CardMessageHandler(MainCtrlUI ui)
	{
		this.ui = ui;
	}

	/**
	 * Called on every ending path, success or failure.
	 */
	private void enablePanels()
	{
		ui.checkPanel.setEnabled(true);
		ui.calibratePanel.setEnabled(true);
	}

	/**
	 * The version request's result. A card that answers has its panel config read, then its name
	 * shown; otherwise the not-found dialog opens.
	 */
	@Override
	public void notifyVersionResult(int result)
	{
		// Only 113 continues; 111, 112 and 114 all lead to the not-found dialog.
		if (result == 113)
		{
			// Adds the saved-ip and card-check shares; handleMessage adds the name share later.
			ui.progressDialog.setProgress(ui.savedIpProgress + ui.cardCheckProgress);
			// run reads the static pendingAction, so each value is set just before its call. 12
			// runs first, then 11, both on this thread.
			MainCtrlUI.pendingAction = 12;
			ui.run();
			MainCtrlUI.pendingAction = 11;
			ui.run();
		}
		else
		{
			ui.dismissProgressDialog();
			enablePanels();
			ui.showNotFoundDialog();
		}
	}

	/**
	 * The clock calibration's result.
	 */
	@Override
	public void notifyTimeResult(int result)
	{
		enablePanels();
		ui.showSetResult(result);
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Messages with any other what are ignored.
		if (msg.what == ui.cardNameMsg)
		{
			String cardName = msg.getData().getString("cardName");
			LedApplication.currentPanel = cardName;
			ui.statusBar.setText(ui.getString(R.string.card_found, cardName));
			ui.progressDialog.setProgress(ui.savedIpProgress + ui.cardCheckProgress + ui.cardNameProgress);
			ui.dismissProgressDialog();
			// loaded is set only once a name has arrived.
			ui.loaded = true;
			enablePanels();
		}
	}
}
