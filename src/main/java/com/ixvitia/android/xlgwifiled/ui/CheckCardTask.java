/*
 * A Runnable that calls MainCtrlUI.checkVersion on whatever thread runs it.
 */
package com.ixvitia.android.xlgwifiled.ui;

/**
 * Posted by MainCtrlUI.connectToCard: starts the card check with the version request.
 */
class CheckCardTask implements Runnable
{
	private final MainCtrlUI ui;

	CheckCardTask(MainCtrlUI ui)
	{
		this.ui = ui;
	}

	@Override
	public void run()
	{
		ui.checkVersion();
	}
}
