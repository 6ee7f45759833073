/*
 * Feeds LightSettingActivity from two directions: the presenter callbacks notifyItem and
 * notifyResult, and what == 4 messages. A what == 4 bundle carries the mode, the light value,
 * three timers as string arrays and the sensitivity. Each value goes to its view, and light values
 * outside the activity's valid range leave their spinner as it was.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvitia.android.xlgwifiled.bean.LighterCfgBean;
import com.ixvitia.android.xlgwifiled.callback.DeviceCallback;

/**
 * LightSettingActivity's handler and the view of its LightPresenter: shows the settings read from
 * the controller (what == 4, posted by applyDeviceStatus) and the result of each write, on the
 * main thread. Result codes: 111 exception, 112 timeout, 113 ok, 114 failed.
 */
class ResponseHandler extends Handler implements DeviceCallback
{
	private final LightSettingActivity ui;

	ResponseHandler(LightSettingActivity ui)
	{
		this.ui = ui;
	}

	/**
	 * The settings read by readPanelInfo; null when the controller gave none, and the saved
	 * settings stay on screen.
	 */
	@Override
	public void notifyItem(LighterCfgBean cfg)
	{
		if (cfg != null)
		{
			ui.applyLighterCfg(cfg);
		}
	}

	/**
	 * The result of a write.
	 */
	@Override
	public void notifyResult(int result)
	{
		// All three confirm buttons come back on whatever the result, so a failed write can be
		// sent again.
		ui.manualConfirmButton.setEnabled(true);
		ui.timerConfirmButton.setEnabled(true);
		ui.autoConfirmButton.setEnabled(true);
		ui.showSetResult(result);
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what != 4)
		{
			return;
		}
		Bundle data = msg.getData();
		ui.switchTab(data.getInt("lightSetMode"));
		int lightValue = data.getInt("lightValue");
		// An out-of-range value leaves the spinner on its current selection.
		if (ui.isValidLightValue(lightValue))
		{
			ui.lightValueSpinner.setSelection(lightValue);
		}
		CheckBox[] checks = {ui.numberOneCheckBox, ui.numberTwoCheckBox, ui.numberThreeCheckBox};
		Spinner[] values = {ui.numberOneValueSpinner, ui.numberTwoValueSpinner, ui.numberThreeValueSpinner};
		EditText[] starts = {ui.numberOneStartEdit, ui.numberTwoStartEdit, ui.numberThreeStartEdit};
		EditText[] ends = {ui.numberOneEndEdit, ui.numberTwoEndEdit, ui.numberThreeEndEdit};
		for (int i = 0; i < checks.length; i++)
		{
			// checked flag, light value, start, end
			String[] timer = data.getStringArray("timer" + (i + 1));
			// Each of timer1 to timer3 must be present with four entries and a numeric second
			// entry. Only the exact string 1 checks the box; null or any other text clears it.
			checks[i].setChecked("1".equals(timer[0]));
			int value = Integer.parseInt(timer[1]);
			if (ui.isValidLightValue(value))
			{
				values[i].setSelection(value);
			}
			starts[i].setText(timer[2]);
			ends[i].setText(timer[3]);
		}
		// sens is taken directly as a spinner position, and a missing key gives 0.
		ui.sensitivityValueSpinner.setSelection(data.getInt("sens"));
	}
}
