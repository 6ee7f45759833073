/*
 * Drives the screen that sends a .tfu file to the controller. It checks the automatic search of
 * the storage folder for a file matching the card's width and height, the system file chooser,
 * sending with progress, the offer to resize the card to fit a larger file, the refusal of files
 * that don't fit the card type, and the timeout when no controller answers. Files are written by
 * tfu with their size in the header. The card's size and type come from static LedApplication
 * fields, which storageAndCard resets before each test.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ForwardComputerDataActivityTest extends SettingsScreenTest {
    /**
     * The toast text expected whenever a file is refused for not fitting the card type.
     */
    private static final String DOES_NOT_FIT = "数据与卡类型不相符";

    @Before
    public void storageAndCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LedApplication.screenWidth = 64; // the stand-in's size
        LedApplication.screenHeight = 32;
        // The card-type flags and the sending state are static, so without this reset they would
        // carry over between tests.
        LedApplication.typeA = LedApplication.typeB = false;
        LedApplication.sending = LedApplication.receiving = false;
    }

    /** A .tfu file of size bytes in the storage folder: a 512-byte header with the width and height at 64-67, then a body. */
    private static File tfu(String path, int width, int height, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the body the same on every run, and files of different sizes
        // get different bytes.
        new Random(size).nextBytes(bytes);
        // Writes the width at bytes 64-65 and the height at 66-67 as little-endian shorts over the
        // random bytes; size must be at least 68 for these writes to fit.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putShort(64, (short) width).putShort(66, (short) height);
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static ForwardComputerDataActivity open() {
        return Robolectric.buildActivity(ForwardComputerDataActivity.class).setup().get();
    }

    private static String shownFile(Activity ui) {
        return ((TextView) ui.findViewById(R.id.text)).getText().toString();
    }

    /** Picks the uri with the chooser button, as the system hands it back. */
    private static void choose(Activity ui, String uri) {
        ui.findViewById(R.id.selecttfu).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(ui).getNextStartedActivityForResult();
        // The button starts a chooser whose wrapped intent is the real GET_CONTENT request. The
        // result is then delivered against the chooser intent, as the system would deliver it.
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(ui).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private static void send(Activity ui) {
        ui.findViewById(R.id.send).performClick();
        // The button is disabled while the send runs and enabled again when it ends, which is what
        // send waits for.
        assertFalse(ui.findViewById(R.id.send).isEnabled());
        idleUntil(() -> ui.findViewById(R.id.send).isEnabled());
    }

    @Test
    public void findsTheFileOfTheCardSizeUnderThePowerledFolder() throws Exception {
        // wide.tfu is 128 wide, so it doesn't match the 64x32 card, and the file under .hidden is
        // skipped. Only sub/card.TFU should be picked, which also shows that the search goes into
        // subfolders.
        tfu("powerled/wide.tfu", 128, 32, 1024);
        tfu("powerled/.hidden/hidden.tfu", 64, 32, 1024);
        tfu("powerled/sub/card.TFU", 64, 32, 1024);
        ForwardComputerDataActivity ui = open();
        idleUntil(() -> shownFile(ui).equals("card.TFU"));
    }

    @Test
    public void theChooserTakesOnlyUpperCaseTfuFiles() {
        ForwardComputerDataActivity ui = open();
        // A lower-case .tfu from the chooser is rejected with a toast and leaves the shown name
        // empty, whereas the automatic search also accepts the lower-case name.
        choose(ui, "file:///sdcard/powerled/a.tfu");
        assertEquals(ui.getString(R.string.open_file_none), ShadowToast.getTextOfLatestToast());
        assertEquals("", shownFile(ui));
        choose(ui, "file:///sdcard/powerled/a.TFU");
        assertEquals("a.TFU", shownFile(ui));

        // With storage removed, the chooser button shows the unmounted hint instead of opening the
        // chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ui.findViewById(R.id.selecttfu).performClick();
        assertEquals(ui.getString(R.string.sdcard_unmonted_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsTheFileWithProgressAndTheControllerKeepsIt() throws Exception {
        // 3000 bytes with a 64x32 header, which matches the card, so it is found and sent.
        File file = tfu("powerled/card.tfu", 64, 32, 3000);
        ForwardComputerDataActivity ui = open();
        idleUntil(() -> shownFile(ui).equals("card.tfu"));
        send(ui);
        assertEquals(ui.getString(R.string.send_prog_success), dialogMessage());
        // The progress dialog is searched for among all shown dialogs, because the result dialog
        // is the latest one.
        StyledProgressDialog progress = (StyledProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof StyledProgressDialog).findFirst().get();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The controller must keep the file wrapped in 8 zero bytes before and 8 after, so a
        // 3000-byte file arrives as 3016 bytes.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[8]);
        expected.write(Files.readAllBytes(file.toPath()));
        expected.write(new byte[8]);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(controller.getReceivedFiles().get(0).toPath()));
    }

    @Test
    public void aFileLargerThanTheCardOffersToSetTheCardToItsSize() throws Exception {
        ForwardComputerDataActivity ui = open();
        // 128x48 exceeds the 64x32 card in both directions, so sending opens a SettingDialog
        // instead of sending the file.
        choose(ui, Uri.fromFile(tfu("big.TFU", 128, 48, 1024)).toString());
        send(ui);
        Dialog resize = ShadowDialog.getLatestDialog();
        assertTrue(resize instanceof SettingDialog);
        resize.findViewById(R.id.pvConfirm).performClick();
        // Confirming writes the new size. The test waits for the static size to change, then reads
        // 128 and 48 back from the controller's block at offsets 6 and 8, and checks that no file
        // was received.
        idleUntil(() -> LedApplication.screenWidth == 128 && LedApplication.screenHeight == 48);
        assertEquals(128, shortAt(6));
        assertEquals(48, shortAt(8));
        assertTrue(controller.getReceivedFiles().isEmpty());
    }

    private static void refused(Activity ui, File file) {
        choose(ui, Uri.fromFile(file).toString());
        // Clears earlier toasts so that only a toast from this send can satisfy the check; the
        // file name labels a failing assertion.
        ShadowToast.reset();
        send(ui);
        assertEquals(file.getName(), DOES_NOT_FIT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesThatDoNotFitTheCardTypeAreRefused() throws Exception {
        ForwardComputerDataActivity ui = open();
        // 500 bytes is shorter than the 512-byte header.
        refused(ui, tfu("small.TFU", 64, 32, 500));
        // One byte past a 524288-byte body after the 512-byte header.
        refused(ui, tfu("large.TFU", 64, 32, 524288 + 512 + 1));
        File ordinary = tfu("ordinary.TFU", 64, 32, 1024);
        // The same 1024-byte file that fits a plain card is refused once typeA, and then typeB, is
        // set.
        LedApplication.typeA = true;
        refused(ui, ordinary);
        LedApplication.typeA = false;
        LedApplication.typeB = true;
        refused(ui, ordinary);
        // None of the refusals may reach the controller as the 9/0 request.
        assertFalse(controller.getRequests().contains("9/0"));
    }

    @Test
    public void withoutAControllerTheTimeoutIsShown() throws Exception {
        tfu("powerled/card.tfu", 64, 32, 1024);
        ForwardComputerDataActivity ui = open();
        idleUntil(() -> shownFile(ui).equals("card.tfu"));
        // The file is found while the controller is still up; stopping the controller just before
        // sending makes the send wait out its timeout.
        controller.stop();
        send(ui);
        assertEquals(ui.getString(R.string.commicate_timeout), dialogMessage());
    }
}
