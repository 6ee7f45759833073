/*
 * Turns background replies for the screen on/off settings into changes on that activity. A reply
 * to a command unlocks the buttons, reports its result code and, for code 113, queues the activity
 * again with action 13. A full panel reply is stored on the activity and queued with action 12,
 * and read-back values set the mode radios and both time pickers.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;

/**
 * ScreenOnOffSettingsActivity's handler: takes the replies to power on (what 0), power off (1),
 * the schedule (2) and the panel query (3), and shows the values read from the panel (4), on the
 * main thread. arg1 is nonzero when a frame could not be sent.
 */
class ScreenSettingsHandler extends Handler
{
	private final ScreenOnOffSettingsActivity ui;

	ScreenSettingsHandler(ScreenOnOffSettingsActivity ui)
	{
		this.ui = ui;
	}

	@Override
	public void handleMessage(Message msg)
	{
		byte[] reply = (byte[]) msg.obj;
		switch (msg.what)
		{
			case 0:
			case 1:
			case 2:
				// The buttons come back on for every reply, whatever its code, so the user can
				// still try again after a command fails.
				ui.immediateOnButton.setEnabled(true);
				ui.immediateOffButton.setEnabled(true);
				ui.confirmButton.setEnabled(true);
				int result = ColorUtil.getResultCode(reply);
				if (result == 113)
				{
					// keeps the app's panel info in step with what the controller now holds
					ScreenOnOffSettingsActivity.action = 13;
					ExecutorHelper.getInstance().submitTask(ui);
				}
				ui.showSetResult(result);
				break;
			case 3:
				// the whole panel block: 112 bytes in a 124-byte frame
				if (msg.arg1 == 0 && ColorUtil.getResultCode(reply) == 113 && reply.length >= 124)
				{
					// A frame that failed to send, a code other than 113, or a reply shorter than
					// 124 bytes is dropped without changing the screen.
					ui.pendingPanelInfo = reply;
					ScreenOnOffSettingsActivity.action = 12;
					ExecutorHelper.getInstance().submitTask(ui);
				}
				break;
			case 4:
				Bundle data = msg.getData();
				// Any other value selects the timer radio, including a missing key, which getInt
				// reads as 0.
				if (data.getInt("manualOrTimer") == 1)
				{
					ui.manualRadio.setChecked(true);
				}
				else
				{
					ui.timerRadio.setChecked(true);
				}
				ui.onTimePicker.setCurrentHour(data.getInt("sTimeHour"));
				ui.onTimePicker.setCurrentMinute(data.getInt("sTimeMin"));
				ui.offTimePicker.setCurrentHour(data.getInt("eTimeHour"));
				ui.offTimePicker.setCurrentMinute(data.getInt("eTimeMin"));
				break;
			default:
				break;
		}
	}
}
