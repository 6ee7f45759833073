/*
 * Checks the light setting screen against the controller's block, where byte 80 holds the manual
 * level, byte 81 the mode, and from byte 82 come five-byte timer slots made of a start short, an
 * end short, both in minutes, and a value byte. It tests the tab shown when nothing answers,
 * reading a block into the timer, auto and manual tabs, and writing each mode back, both for the
 * default series and for series B. writesEachMode is shared by both series and asserts the bytes
 * each confirm writes.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LightSettingActivityTest extends SettingsScreenTest {

    private static boolean shows(LightSettingActivity ui, int layout) {
        // True when the view with that id is visible; used to tell which mode's tab is open.
        return ui.findViewById(layout).getVisibility() == View.VISIBLE;
    }

    /** Writes timer, auto and manual settings; the sensitivity lands at sensitivityAt. */
    private void writesEachMode(LightSettingActivity ui, int sensitivityAt) {
        ui.findViewById(R.id.timer).performClick();
        ui.numberTwoCheckBox.setChecked(true);
        ui.numberTwoStartEdit.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Slot two's start goes through the time picker, set to 06:00 and confirmed, while its end
        // is typed in directly.
        picker.updateTime(6, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:00", ui.numberTwoStartEdit.getText().toString());
        ui.numberTwoEndEdit.setText("07:30");
        ui.numberTwoValueSpinner.setSelection(3);
        ui.timerConfirmButton.performClick();
        idleUntil(() -> ui.timerConfirmButton.isEnabled());
        assertEquals(ui.getString(R.string.set_ok), dialogMessage());
        byte[] block = controller.getBlock();
        // Mode 2 is timer. Slot one keeps what was read, 90 and 900 minutes, and its value equals
        // whatever its spinner shows. Slot two gets 06:00 and 07:30 as 360 and 450 minutes with
        // value 3, and slot three's start stays at 0.
        assertEquals(2, block[81]);
        assertEquals(90, shortAt(82));
        assertEquals(900, shortAt(84));
        assertEquals(ui.numberOneValueSpinner.getSelectedItemPosition(), block[86]);
        assertEquals(360, shortAt(87));
        assertEquals(450, shortAt(89));
        assertEquals(3, block[91]);
        assertEquals(0, shortAt(92));

        ui.findViewById(R.id.auto).performClick();
        ui.sensitivityValueSpinner.setSelection(4);
        ui.autoConfirmButton.performClick();
        idleUntil(() -> ui.autoConfirmButton.isEnabled());
        assertEquals(ui.getString(R.string.set_ok), dialogMessage());
        assertEquals(3, controller.getBlock()[81]);
        // Auto is mode 3. Spinner position 4 is written as 10, the position plus 6, at the offset
        // the series uses.
        assertEquals(4 + 6, controller.getBlock()[sensitivityAt]);

        ui.findViewById(R.id.manual).performClick();
        ui.lightValueSpinner.setSelection(12);
        ui.manualConfirmButton.performClick();
        idleUntil(() -> ui.manualConfirmButton.isEnabled());
        assertEquals(ui.getString(R.string.set_ok), dialogMessage());
        // Manual is mode 1, and level spinner position 12 is written as 12 at byte 80.
        assertEquals(1, controller.getBlock()[81]);
        assertEquals(12, controller.getBlock()[80]);
    }

    @Test
    public void opensOnTheAutoTabBeforeAnythingIsSavedOrRead() {
        // With the controller stopped nothing is read, so the screen must still open on the auto
        // tab.
        controller.stop();
        LightSettingActivity ui = Robolectric.buildActivity(LightSettingActivity.class).setup().get();
        assertTrue(shows(ui, R.id.auto_layout));
        assertFalse(shows(ui, R.id.manual_layout));
    }

    @Test
    public void showsTheBinaryBlockAndWritesEachModeIntoIt() {
        // level 40 is out of range and slot 3 starts at 25:00: both are refused
        putInBlock(80, 40, 2, 90, 0, 0x84, 3, 9, 0, 0, 0, 0, 0, 0xdc, 5, 0xe8, 5, 4);
        LightSettingActivity ui = Robolectric.buildActivity(LightSettingActivity.class).setup().get();
        // Mode 2 opens the timer tab. Slot one's 90 and 900 minutes show as 01:30 and 15:00 with
        // value 9, the manual spinner shows position 15, and slots two and three stay unchecked.
        idleUntil(() -> shows(ui, R.id.timer_layout));
        assertFalse(shows(ui, R.id.auto_layout));
        assertTrue(ui.numberOneCheckBox.isChecked());
        assertEquals("01:30", ui.numberOneStartEdit.getText().toString());
        assertEquals("15:00", ui.numberOneEndEdit.getText().toString());
        assertEquals(9, ui.numberOneValueSpinner.getSelectedItemPosition());
        assertFalse(ui.numberTwoCheckBox.isChecked());
        assertFalse(ui.numberThreeCheckBox.isChecked());
        assertEquals(15, ui.lightValueSpinner.getSelectedItemPosition());

        writesEachMode(ui, 86);
        // A fresh screen reads the block back; the last write was manual, so it opens on the
        // manual tab with 12.
        LightSettingActivity again = Robolectric.buildActivity(LightSettingActivity.class).setup().get();
        idleUntil(() -> shows(again, R.id.manual_layout));
        assertEquals(12, again.lightValueSpinner.getSelectedItemPosition());
    }

    @Test
    public void readsAndWritesTheXmlOfSeriesB() {
        // Byte 80 is 9 here and is read as sensitivity position 3 (9 minus 6), and mode 3 opens
        // the auto tab.
        putInBlock(80, 9, 3, 90, 0, 0x84, 3, 9);
        controller.setProductCode(0x9501);
        LedApplication.seriesB = true;
        LightSettingActivity ui = Robolectric.buildActivity(LightSettingActivity.class).setup().get();
        idleUntil(() -> ui.sensitivityValueSpinner.getSelectedItemPosition() == 3);
        assertTrue(shows(ui, R.id.auto_layout));
        assertTrue(ui.numberOneCheckBox.isChecked());
        assertEquals("01:30", ui.numberOneStartEdit.getText().toString());

        // For series B, the sensitivity is written at byte 80.
        writesEachMode(ui, 80);
        // The controller must also have been sent the 3/2 request.
        assertTrue(controller.getRequests().contains("3/2"));
    }
}
