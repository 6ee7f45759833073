/*
 * Creates XLGLedCommService and checks that it watches the fonts folder. Copying a TTF into the
 * folder makes its name appear in both LedApplication font lists, and deleting the file removes
 * the name again.
 */
package com.ixvitia.android.xlgwifiled.service;

import static org.junit.Assert.assertEquals;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.text.FontLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class XLGLedCommServiceTest extends AppTest {

    // what the editor's font spinner shows, once both lists are rescanned
    private static boolean listsShow(String name) {
        // Both lists must be non-null, and the test nulls them first, so this holds only after the
        // service has filled them again.
        return LedApplication.fontNames != null && LedApplication.extraFontNames != null
                && FontLoader.getInstance().toDisplayNames(LedApplication.fontNames).contains(name)
                && FontLoader.getInstance().toDisplayNames(LedApplication.extraFontNames).contains(name);
    }

    @Test
    public void aFontAddedOrDeletedInTheFontsFolderUpdatesTheFontLists() throws Exception {
        File fonts = new File(XLGLedInitService.FONTS_DIR);
        fonts.mkdirs();
        LedApplication.fontNames = LedApplication.extraFontNames = null;
        ServiceController<XLGLedCommService> service = Robolectric.buildService(XLGLedCommService.class).create();

        File added = new File(fonts, "Added.ttf");
        Files.copy(new File("src/main/assets/fonts/songti.ttf").toPath(), added.toPath());
        idleUntil(() -> listsShow("Added"));
        // the list that the editor reads has the shape it loads itself
        assertEquals(FontLoader.getInstance().getFontNames(true), LedApplication.fontNames);
        assertEquals(FontLoader.getInstance().getFontNames(false), LedApplication.extraFontNames);

        added.delete();
        idleUntil(() -> !listsShow("Added"));
        service.destroy();
    }
}
