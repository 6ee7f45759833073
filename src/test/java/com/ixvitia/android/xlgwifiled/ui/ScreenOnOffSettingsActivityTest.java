/*
 * Checks the screen on/off settings screen against the test controller's panel block. A schedule
 * is put into the block first, and the test waits until the timer radio is checked, which shows
 * the screen has read it. Each press then waits for the button and the success dialog. After that
 * the test reads the block to see what the screen wrote.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.ixvitia.android.xlgwifiled.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreenOnOffSettingsActivityTest extends SettingsScreenTest {

    /**
     * Clicks, waits until the button is enabled again, then expects set_ok; dialogMessage also
     * closes that dialog, so the next press starts clear.
     */
    private void press(Button button) {
        button.performClick();
        idleUntil(button::isEnabled);
        assertEquals(button.getContext().getString(R.string.set_ok), dialogMessage());
    }

    @Test
    public void showsTheScheduleAndPowersOffOnAndOnTime() {
        // on, timer mode, off at 18:30, on at 07:15 (stored a minute early)
        putInBlock(56, 1, 2, 0, 0, 0x56, 4, 0xb2, 1);
        ScreenOnOffSettingsActivity ui = Robolectric.buildActivity(ScreenOnOffSettingsActivity.class).setup().get();
        idleUntil(ui.timerRadio::isChecked);
        assertEquals(View.VISIBLE, ui.onTimePicker.getVisibility());
        assertEquals("7:15 18:30", ui.onTimePicker.getCurrentHour() + ":" + ui.onTimePicker.getCurrentMinute() + " "
                + ui.offTimePicker.getCurrentHour() + ":" + ui.offTimePicker.getCurrentMinute());

        press(ui.immediateOffButton);
        assertEquals("0 1", controller.getBlock()[56] + " " + controller.getBlock()[57]);
        press(ui.immediateOnButton);
        assertEquals("1 1", controller.getBlock()[56] + " " + controller.getBlock()[57]);

        ui.onTimePicker.setCurrentHour(6);
        ui.onTimePicker.setCurrentMinute(0);
        ui.offTimePicker.setCurrentHour(22);
        ui.offTimePicker.setCurrentMinute(45);
        press(ui.confirmButton);
        byte[] block = controller.getBlock();
        assertEquals(2, block[57]);
        // The on time is stored a minute early: 06:00 is 360 minutes and is kept as 359. The off
        // time 22:45 is kept as 1365.
        assertEquals(6 * 60 - 1, shortAt(62));
        assertEquals(22 * 60 + 45, shortAt(60));
        int sum = 0;
        // Byte 65 must hold the low byte of the sum of bytes 56 to 79, leaving itself out; & 0xff
        // adds each byte as 0 to 255.
        for (int i = 56; i < 80; i++) {
            sum += i == 65 ? 0 : block[i] & 0xff;
        }
        assertEquals((byte) sum, block[65]);
    }
}
