/*
 * Subclasses call putInBlock before they open their screen, so the screen reads the values put in.
 * Afterwards shortAt and getBlock show what the screen wrote back.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.network.LedSocket;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens' tests: the card counts as found, the controller's panel block is set
 * through its own write request, and the message of the last dialog is read.
 */
public abstract class SettingsScreenTest extends AppTest {

    @Before
    public void cardFound() {
        LedApplication.currentPanel = "TF-M6W V3.4.7";
    }

    /** Puts the values into the controller's panel block from byte at on. */
    protected void putInBlock(int at, int... values) {
        byte[] block = controller.getBlock();
        for (int i = 0; i < values.length; i++) {
            block[at + i] = (byte) values[i];
        }
        // The whole block goes back through the app's own socket as one write frame, so the
        // controller holds just what the test put in. The call fails unless the reply's result
        // code is 113.
        LedSocket socket = LedSocket.getInstance();
        socket.setReceiveTimeout(false);
        byte[] frame = new CommandFrame((byte) 0, (byte) 0, (byte) 0, LedApplication.deviceId, block).toDataBytes();
        assertEquals(113, ColorUtil.getResultCode(socket.sendAndReceive(frame)));
    }

    /** The little endian short at byte at of the controller's panel block. */
    protected int shortAt(int at) {
        byte[] block = controller.getBlock();
        // The masks stop bytes of 0x80 and up from turning negative. For example, bytes 0x55 and
        // 0x05 give 0x0555, which is 1365.
        return (block[at] & 0xff) | (block[at + 1] & 0xff) << 8;
    }

    /** The message of the last dialog, which is then closed. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects the latest dialog to have a message view. Closing it keeps a later call from
        // reading it again.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }
}
