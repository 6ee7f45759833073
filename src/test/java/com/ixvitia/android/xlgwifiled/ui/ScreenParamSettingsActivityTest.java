/*
 * Checks the screen parameter settings screen against a block put into the controller. open waits
 * until the width field shows the expected text, because the fields are filled only after the
 * block has been read. The first test reads the fields and spinners and writes changes back. The
 * second covers the extra options toggle, a refused empty width and two kinds of failed write.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreenParamSettingsActivityTest extends SettingsScreenTest {

    private ScreenParamSettingsActivity open(String width) {
        ScreenParamSettingsActivity ui = Robolectric.buildActivity(ScreenParamSettingsActivity.class).setup().get();
        idleUntil(() -> ui.widthEdit.getText().toString().equals(width));
        return ui;
    }

    @Test
    public void showsTheControllersParametersAndWritesThemBack() {
        // 128 x 32, full colour, data polarity 1, OE polarity 0, order 2, scan row 3, image 1, special image
        putInBlock(6, 0x80, 0, 32, 0, 3, 1, 0, 0, 2, 0, 0, 0x30, 0x20, 0x06, 0x07);
        ScreenParamSettingsActivity ui = open("128");
        assertEquals("32", ui.heightEdit.getText().toString());
        int[] shown = {ui.colorSpinner.getSelectedItemPosition(), ui.dataPolarSpinner.getSelectedItemPosition(),
                ui.oEPolarSpinner.getSelectedItemPosition(), ui.scanTypeSpinner.getSelectedItemPosition(),
                ui.imgSpinner.getSelectedItemPosition(), ui.specImgSpinner.getSelectedItemPosition(),
                ui.pointMatrixOrderSpinner.getSelectedItemPosition()};
        // The positions follow the order above: colour, data polarity, OE polarity, scan type,
        // image, special image, point matrix order.
        assertEquals("[2, 1, 0, 3, 1, 1, 2]", java.util.Arrays.toString(shown));

        ui.widthEdit.setText("256");
        ui.scanTypeSpinner.setSelection(21);
        ui.imgSpinner.setSelection(2);
        ui.confirmButton.performClick();
        // A successful write finishes the screen, so waiting for isFinishing waits for the
        // controller's answer.
        idleUntil(ui::isFinishing);
        assertEquals(ui.getString(R.string.screen_para_settings_apply_success), ShadowToast.getTextOfLatestToast());
        byte[] block = controller.getBlock();
        // Width 256 is written little endian at bytes 6 and 7; the height and byte 10 keep the
        // values put in.
        assertEquals(256, shortAt(6));
        assertEquals(32, shortAt(8));
        assertEquals(3, block[10]);
        assertEquals("3 34 -112 13", block[20] + " " + block[17] + " " + block[18] + " " + block[19]);
    }

    @Test
    public void togglesMoreRefusesAnEmptyWidthAndShowsAFailure() {
        ScreenParamSettingsActivity ui = open("64");
        View more = ui.findViewById(R.id.showMoreBtn);
        // The first click shows the extra spinners and the second hides them again.
        more.performClick();
        assertEquals(View.VISIBLE, ui.pointMatrixOrderSpinner.getVisibility());
        more.performClick();
        assertEquals(View.GONE, ui.imgSpinner.getVisibility());

        // Kept so the end can show that nothing new reached the stopped controller.
        int requests = controller.getRequests().size();
        ui.widthEdit.setText("");
        ui.confirmButton.performClick();
        assertEquals(ui.getString(R.string.input_error), ui.widthEdit.getError().toString());
        // An empty width is refused before anything is sent, so the button is never disabled.
        assertTrue(ui.confirmButton.isEnabled());

        controller.stop();
        ui.widthEdit.setText("100");
        ui.confirmButton.performClick();
        // The button stays disabled while the write waits and comes back with the failure toast.
        assertFalse(ui.confirmButton.isEnabled());
        idleUntil(ui.confirmButton::isEnabled);
        assertEquals(ui.getString(R.string.screen_para_settings_apply_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, controller.getRequests().size());

        // a frame that cannot be sent at all
        ShadowToast.reset();
        LedApplication.port = 0;
        ui.confirmButton.performClick();
        assertFalse(ui.confirmButton.isEnabled());
        idleUntil(ui.confirmButton::isEnabled);
        assertEquals(ui.getString(R.string.screen_para_settings_apply_failed), ShadowToast.getTextOfLatestToast());
    }
}
