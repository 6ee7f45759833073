/*
 * Runs the font download screen against the test server, which lists two fonts. It checks the list
 * rows, a download of the second font into the storage folder, and the network-error toast when
 * the server is down.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.DownloadTest;
import com.ixvitia.android.xlgwifiled.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FontDownloadActivityTest extends DownloadTest {

    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheServersFontsAndDownloadsOne() throws Exception {
        FontDownloadActivity activity = Robolectric.buildActivity(FontDownloadActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.mFontItemListView);
        // the fonts reach the list's adapter only on the main thread, where the list is told of them
        long end = System.currentTimeMillis() + 10000;
        // Sleeps while the main looper has nothing queued, for up to ten seconds. The loop stops
        // once the fetch posts its result to the main thread, and at that point the adapter must
        // still be empty, because only running the looper fills it.
        while (list.getAdapter().getCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, list.getAdapter().getCount());
        idleUntil(() -> list.getCount() == 2); // shown once the list is loaded
        assertEquals("宋体", text(list, 0, R.id.fontName));
        assertEquals("DejaVuSerif", text(list, 1, R.id.fontName));
        assertEquals(activity.getString(R.string.download), text(list, 1, R.id.fontStatus));

        // Clicking row 1 starts the DejaVuSerif download; the row's status changing to the
        // complete string marks the end.
        shadowOf(list).performItemClick(1);
        String complete = activity.getString(R.string.complete);
        idleUntil(() -> complete.equals(text(list, 1, R.id.fontStatus)));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        // The saved font must match the server's copy byte for byte.
        File font = new File(Environment.getExternalStorageDirectory(), "powerled/fonts/DejaVuSerif.ttf");
        assertArrayEquals(Files.readAllBytes(new File(DOWNLOADS, "font/DejaVuSerif.ttf").toPath()),
                Files.readAllBytes(font.toPath()));
    }

    @Test
    public void showsTheNetworkErrorWithNoServer() {
        // With the server stopped, the font-list request fails and the activity reports it in a
        // toast.
        server.stop();
        FontDownloadActivity activity = Robolectric.buildActivity(FontDownloadActivity.class).setup().get();
        String error = activity.getString(R.string.network_is_unavailable);
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
