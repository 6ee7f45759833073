/*
 * Switches the on and off pickers and their labels on or off together with the power mode radio
 * group.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.view.View;
import android.widget.RadioGroup;

/**
 * Shows the on and off time pickers of ScreenOnOffSettingsActivity while timer mode is checked,
 * and hides them in manual mode.
 */
class PowerModeListener implements RadioGroup.OnCheckedChangeListener
{
	private final ScreenOnOffSettingsActivity ui;

	PowerModeListener(ScreenOnOffSettingsActivity ui)
	{
		this.ui = ui;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Any other id counts as manual, including -1 when the group is cleared.
		boolean timer = checkedId == ui.timerRadio.getId();
		// INVISIBLE rather than GONE keeps the pickers' space, so the views around them do not
		// move.
		int visibility = timer ? View.VISIBLE : View.INVISIBLE;
		ui.onTimePicker.setEnabled(timer);
		ui.offTimePicker.setEnabled(timer);
		ui.onTimePicker.setVisibility(visibility);
		ui.offTimePicker.setVisibility(visibility);
		ui.onTimeText.setVisibility(visibility);
		ui.offTimeText.setVisibility(visibility);
	}
}
