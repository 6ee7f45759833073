/*
 * Checks the update screen, which downloads the package named in its "param" extra and hands it to
 * the installer. Each download waits until the screen finishes. A successful download is compared
 * with the file under DOWNLOADS and must start an install. A file that is not there must give the
 * network error and start nothing.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.ixvitia.android.xlgwifiled.DownloadTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.service.XLGLedUpdateService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateActivityTest extends DownloadTest {
    private static final String URL = "https://downloads.example/download/android/update/";

    // Robolectric gives each test another storage folder; APKS_DIR keeps the first one it saw
    @Before
    public void grantStorageAtApksDir() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two levels above APKS_DIR is the storage root, so APKS_DIR falls inside the storage set
        // for this test.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(XLGLedUpdateService.APKS_DIR).getParent().getParent());
    }

    private UpdateActivity download(String file) {
        Intent intent = new Intent(context, UpdateActivity.class).putExtra("param", URL + file);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        idleUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void downloadsThePackageAndHandsItToTheInstaller() throws Exception {
        download("wifiled.apk");
        File apk = new File(XLGLedUpdateService.APKS_DIR, "wifiled.apk");
        // The saved package must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(DOWNLOADS, "update/wifiled.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        // The installer is asked through ACTION_VIEW with the package archive type and a URI whose
        // authority is the app's provider.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ixvitia.android.xlgwifiled.provider", install.getData().getAuthority());
    }

    @Test
    public void aFailedDownloadShowsTheNetworkErrorAndInstallsNothing() {
        // A missing file ends in the network error toast, and no install activity is started.
        download("missing.apk");
        assertEquals(context.getString(R.string.network_occur_exception), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }
}
