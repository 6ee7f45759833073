/*
 * Shows a 24-hour TimePickerDialog preset from the clicked field's text and, on confirmation,
 * writes the picked time back through the activity's formatter.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

/**
 * Opens a 24-hour time picker on a light timer's start or end field, and writes the chosen time
 * back into the field as LightSettingActivity formats times.
 */
class TimeClickListener implements View.OnClickListener
{
	private final LightSettingActivity ui;

	TimeClickListener(LightSettingActivity ui)
	{
		this.ui = ui;
	}

	@Override
	public void onClick(View v)
	{
		final EditText field = (EditText) v;
		// The text becomes minutes since midnight, so 90 opens the picker at 1:30. The listener
		// keeps its own reference to the field, so the result goes into the view that was clicked.
		int minutes = ui.parseTime(field.getText().toString());
		new TimePickerDialog(ui, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				field.setText(ui.formatTime(hour * 60 + minute));
			}
		}, minutes / 60, minutes % 60, true).show();
	}
}
