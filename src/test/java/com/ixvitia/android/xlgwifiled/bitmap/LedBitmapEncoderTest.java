/*
 * Checks the compressed size of a 32x1 stripe bitmap in full colour mode, with a panel block whose
 * bytes 1 and 11 select one bit per colour and no inversion. The After method turns full colour
 * off again so later tests start from the plain mode.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import org.junit.After;
import org.junit.Test;

public class LedBitmapEncoderTest extends AppTest {

    @After
    public void plainColour() {
        LedApplication.fullColorMode = false;
    }

    @Test
    public void stripesOfLoneMarkerBytesAreCompressedWhole() {
        LedApplication.fullColorMode = true;
        LedApplication.panelData = new byte[124];
        LedApplication.panelData[1] = 1; // one bit per colour
        LedApplication.panelData[11] = 1; // not inverted
        // white on every other pixel of each first 8, so every plane byte is 0x55 then 0x00
        Bitmap stripes = Bitmap.createBitmap(32, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) {
            // The condition gives white at x = 0, 2, 4, 6 and at x = 16, 18, 20, 22, and black
            // everywhere else.
            stripes.setPixel(x, 0, x % 16 < 8 && x % 2 == 0 ? Color.WHITE : Color.BLACK);
        }
        // 12 plane bytes; each lone 0x55 is written 55 55 00, each 0x00 as it is
        assertEquals(24, LedBitmapEncoder.encodeCompressedBitmap(stripes).length);
    }
}
