/*
 * Checks when MainCtrlUI starts XLGLedInitService and what the service copies. With storage
 * mounted but no write permission, the launch starts something else. Once permission is granted,
 * the service copies the bundled fonts and the 30 bitmaps, marks the copy as done, and later
 * launches skip it. The second test blocks single targets with folders to show that the done flag
 * is set only after every file is in place.
 */
package com.ixvitia.android.xlgwifiled.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.ui.MainCtrlUI;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class XLGLedInitServiceTest extends AppTest {

    private Intent launchAndTakeFirstService() {
        Robolectric.buildActivity(MainCtrlUI.class).setup();
        // Only the first started service matters, and clearing the others keeps the next launch's
        // check free of leftovers.
        Intent first = shadowOf((Application) context).getNextStartedService();
        shadowOf((Application) context).clearStartedServices();
        return first;
    }

    @Test
    public void copiesTheFontsAndBitmapsOnceWhenStorageMayBeWritten() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // without the storage permission the screen asks for it and copies nothing
        assertNotEquals(XLGLedInitService.class.getName(), launchAndTakeFirstService().getComponent().getClassName());

        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent init = launchAndTakeFirstService();
        assertEquals(XLGLedInitService.class.getName(), init.getComponent().getClassName());
        // Under Robolectric the launch only records the intent, so the service is built from it
        // and its command is run by hand.
        Robolectric.buildService(XLGLedInitService.class, init).create().startCommand(0, 1);
        idleUntil(() -> AppHelper.isFontsCopied(context));

        // fonts under the names of the name table, bitmaps under their own
        byte[] font = context.getAssets().open("fonts/songti.ttf").readAllBytes();
        // The asset fonts/songti.ttf must arrive byte for byte under the file name 宋体.ttf.
        File copied = new File(XLGLedInitService.FONTS_DIR, "宋体.ttf");
        assertArrayEquals(font, Files.readAllBytes(copied.toPath()));
        String[] bmps = context.getAssets().list("bmps");
        String[] copiedBmps = new File(XLGLedInitService.BMPS_DIR).list();
        Arrays.sort(bmps);
        Arrays.sort(copiedBmps);
        assertArrayEquals(bmps, copiedBmps);
        // The sorted lists must match, so every bitmap asset is copied under its own name and
        // nothing else lands in the folder.
        assertEquals(30, bmps.length);

        // copied once: the next start leaves it
        assertNotEquals(XLGLedInitService.class.getName(), launchAndTakeFirstService().getComponent().getClassName());
    }

    @Test
    public void aCopyThatFailsIsTriedAgainAtTheNextStart() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a folder stands where a font and where a bitmap go, so their copies fail
        File font = new File(XLGLedInitService.FONTS_DIR, "宋体.ttf");
        File bmp = new File(XLGLedInitService.BMPS_DIR, context.getAssets().list("bmps")[0]);
        font.delete();
        bmp.delete();
        font.mkdirs();
        bmp.mkdirs();
        // onHandleIntent is called directly on the created service, so each attempt runs to its
        // end before the flag is read.
        Intent init = new Intent("com.ixvitia.android.xlgwifiledpro.service.initIntentService");
        XLGLedInitService service = Robolectric.buildService(XLGLedInitService.class).create().get();
        service.onHandleIntent(init);
        assertFalse(AppHelper.isFontsCopied(context));

        font.delete();
        service.onHandleIntent(init);
        // With the font's path free but the bitmap's still blocked, the flag stays unset, so one
        // failed file is enough to hold it back.
        assertFalse(AppHelper.isFontsCopied(context));

        bmp.delete();
        service.onHandleIntent(init);
        assertTrue(AppHelper.isFontsCopied(context));
        assertTrue(font.isFile() && bmp.isFile());
    }
}
