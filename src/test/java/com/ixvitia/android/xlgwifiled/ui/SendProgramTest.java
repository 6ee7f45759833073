/*
 * Sends a program from the add program screen to the test controller and reads the program file
 * the controller received. After a click the send button stays disabled until a result message
 * shows. shownMessage ignores the progress dialog, so the wait ends only on that message. The
 * tests cover the file layout for a text with a clock at the right, the border widths once the
 * init service has copied the border pictures, and the timeout message when the controller is
 * stopped.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.service.XLGLedInitService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SendProgramTest extends AppTest {

    /**
     * Gives null while no dialog is showing or while the latest one is the progress dialog, so
     * idleUntil waits for the result dialog's message.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() || dialog instanceof StyledProgressDialog ? null
                : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void sendsTheProgramAndTheControllerKeepsIt() throws Exception {
        AddProgramActivity ui = AddProgramActivityTest.open(controller, 1).get();
        ((EditText) ui.findViewById(R.id.editContent)).setText("Hello");
        Dialog time = AddProgramActivityTest.openDialog(ui, R.id.time);
        ((Spinner) time.findViewById(R.id.timeTypeSpinner)).setSelection(2); // date and time on the right
        time.findViewById(R.id.timeSetConfirm).performClick();

        ui.findViewById(R.id.send).performClick();
        assertFalse(ui.findViewById(R.id.send).isEnabled());
        idleUntil(() -> shownMessage() != null);
        assertEquals(ui.getString(R.string.send_prog_success), shownMessage());
        assertTrue(ui.findViewById(R.id.send).isEnabled());
        StyledProgressDialog progress = null;
        // The last progress dialog shown belongs to this send; it must have reached 100 and be
        // closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof StyledProgressDialog) {
                progress = (StyledProgressDialog) dialog;
            }
        }
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // the program file: control part, the program's header and pages, the reserve
        assertEquals(1, controller.getReceivedFiles().size());
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(controller.getReceivedFiles().get(0).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, file.getShort(0));
        // The int at 0x80 is the program's offset, 0x84, which is just past that int itself.
        int program = file.getInt(0x80);
        assertEquals(0x84, program);
        assertEquals(60, file.getShort(program)); // play time
        assertEquals((byte) 0xff, file.get(program + 3)); // every day of the week
        assertEquals(-1, file.getInt(program + 8)); // any date
        assertEquals(-1, file.getInt(program + 16)); // any time of day
        // Window entries are 12 bytes long from program + 216. In each entry the int at 0 is the
        // page offset, and the shorts at 4, 6, 8 and 10 are x, y, width and height, as the asserts
        // below use them.
        int clock = program + 216, text = clock + 12;
        // On the 128 by 32 panel the clock's x plus width is 128, so it ends at the right edge.
        // The text starts at x 0, takes the width left of the clock and is 32 high.
        assertEquals(128, file.getShort(clock + 4) + file.getShort(clock + 8)); // at the right edge
        assertEquals(0, file.getShort(text + 4));
        assertEquals(128 - file.getShort(clock + 8), file.getShort(text + 8));
        assertEquals(32, file.getShort(text + 10));
        // The clock's page starts at program + 444 and the text's page comes after it.
        assertEquals(program + 444, file.getInt(clock));
        int textPage = file.getInt(text);
        assertTrue(textPage > file.getInt(clock));
        assertEquals(3, file.get(textPage + 12)); // the default effect, scroll left
        assertTrue(file.capacity() > textPage + 32 + 444);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app starts (StartApp)
    public void sendsTheProgramBorderAndTheWindowBorder() throws Exception {
        // the first start with storage allowed copies the border pictures
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LedApplication.borderGraphics = null;
        AddProgramActivity ui = AddProgramActivityTest.open(controller, 1).get();
        // Starts the init service by hand and waits until isFontsCopied is true before the border
        // dialog is opened.
        Robolectric.buildService(XLGLedInitService.class, startedService(XLGLedInitService.class)).create().startCommand(0, 1);
        idleUntil(() -> AppHelper.isFontsCopied(context));

        Dialog border = AddProgramActivityTest.openDialog(ui, R.id.border);
        Spinner graphic = (Spinner) border.findViewById(R.id.programBorderGraphicSpinner);
        // Once the copy is done, 30 border pictures are offered.
        assertEquals(30, graphic.getCount());
        ((CheckBox) border.findViewById(R.id.programBorderCheck)).setChecked(true);
        graphic.setSelection(6); // cf_3.bmp, 3 pixels wide
        ((CheckBox) border.findViewById(R.id.borderExternalCheck)).setChecked(true);
        border.findViewById(R.id.borderSetConfirm).performClick();

        ui.findViewById(R.id.send).performClick();
        idleUntil(() -> shownMessage() != null);
        assertEquals(ui.getString(R.string.send_prog_success), shownMessage());
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(controller.getReceivedFiles().get(0).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // With no clock the text window is the first entry, at program + 216.
        int program = file.getInt(0x80), text = program + 216;
        assertEquals(3, file.get(program + 23)); // the program border's width
        // The 3 pixel border moves the text in on each side: x and y are 3, the width is 128 - 6 =
        // 122 and the height is 32 - 6 = 26.
        assertEquals(3, file.getShort(text + 4));
        assertEquals(3, file.getShort(text + 6));
        assertEquals(128 - 6, file.getShort(text + 8));
        assertEquals(32 - 6, file.getShort(text + 10));
        assertTrue(file.getShort(program + 408 + 4) != 0); // the window border's word
    }

    @Test
    public void reportsTheTimeoutWhenNoControllerAnswers() {
        AddProgramActivity ui = AddProgramActivityTest.open(controller, 1).get();
        // A stopped controller never answers, so the send ends with the timeout message and the
        // button is enabled again.
        controller.stop();
        ui.findViewById(R.id.send).performClick();
        idleUntil(() -> shownMessage() != null);
        assertEquals(ui.getString(R.string.commicate_timeout), shownMessage());
        assertTrue(ui.findViewById(R.id.send).isEnabled());
    }
}
