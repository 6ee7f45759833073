/*
 * Maps spinner positions to language codes and asks MainCtrlUI to switch to the chosen one.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * The language spinner: entry 0 is its prompt, entries 1 to 4 switch to en, zh, tw and tr.
 */
class LanguageSelectListener implements AdapterView.OnItemSelectedListener
{
	private final String[] languages = {"en", "zh", "tw", "tr"};
	private final MainCtrlUI ui;

	LanguageSelectListener(MainCtrlUI ui)
	{
		this.ui = ui;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Position 0 changes nothing, and position 2 gives zh. The adapter's other positions must
		// stay within 1 to 4 to index the array.
		if (position > 0)
		{
			ui.changeLanguage(languages[position - 1]);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
