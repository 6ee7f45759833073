/*
 * Tests the update check against the DownloadServer reached through the HTTPS proxy. A check
 * started by MainCtrlUI runs until the service stops itself and must leave one notification.
 * Tapping it sends its PendingIntent, which ends in UpdateActivity with the package's download
 * url. Other tests cover a check that is already running and an installed version the served offer
 * does not exceed.
 */
package com.ixvitia.android.xlgwifiled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixvitia.android.xlgwifiled.DownloadTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.ui.MainCtrlUI;
import com.ixvitia.android.xlgwifiled.ui.UpdateActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.DownloadServer;

public class XLGLedUpdateServiceTest extends DownloadTest {

    private ShadowNotificationManager notifications;

    // runs the started intent through the service until it stops itself
    private void check(Intent intent) {
        // The service is created and given the intent as start 1, and idleUntil then waits until
        // it stops itself, so the notifications read afterwards are final.
        XLGLedUpdateService service = Robolectric.buildService(XLGLedUpdateService.class, intent)
                .create().startCommand(0, 1).get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    // the update check as the main screen starts it, and the download screen its notification opens
    private Notification checkFromTheMainScreen() {
        Robolectric.buildActivity(MainCtrlUI.class).setup();
        check(startedService(XLGLedUpdateService.class));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.can_update), shadowOf(notification).getContentTitle());
        return notification;
    }

    private String tapAndTakeDownloadUrl(Notification notification) throws Exception {
        // Clearing first makes sure the activity taken below was opened by this tap and not by an
        // earlier step.
        shadowOf((Application) context).clearNextStartedActivities();
        notification.contentIntent.send();
        // send only queues the intent, so the looper is idled until an activity has been started.
        idleUntil(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("param");
    }

    @Test
    public void theMainScreenStartsTheCheckAndANewerVersionIsNotifiedAndOpensTheDownload() throws Exception {
        Notification notification = checkFromTheMainScreen();
        assertEquals("Current version 1.0, new version 1.1", shadowOf(notification).getContentText());
        // the tap reaches the receiver, which opens the download screen with the package's url
        assertEquals("https://downloads.example/download/android/update/wifiled.apk", tapAndTakeDownloadUrl(notification));

        // the next offer's notification opens its own package
        File update = new File(temp.getRoot(), "downloads/download/android/update");
        update.mkdirs();
        // A new offer file in a fresh folder replaces the served one. Its second and third fields
        // show up below as the new version 1.2 and as the package name at the end of the url.
        Files.write(new File(update, "update.dll").toPath(), "3:1.2:wifiled-1.2.apk".getBytes());
        server.stop();
        // The new server starts on the new folder and on a new free port, so the proxy port
        // property must follow it.
        server = new DownloadServer(0, new File(temp.getRoot(), "downloads")).start();
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        notification = checkFromTheMainScreen();
        assertEquals("Current version 1.0, new version 1.2", shadowOf(notification).getContentText());
        assertEquals("https://downloads.example/download/android/update/wifiled-1.2.apk", tapAndTakeDownloadUrl(notification));
    }

    @Test
    public void aRunningCheckIsNotStartedAgain() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, XLGLedUpdateService.class);
        // The shadow ActivityManager reports the update service as already running, so
        // startUpdateServiceIfNeeded must queue no start.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        shadowOf((Application) context).clearStartedServices();
        AppHelper.startUpdateServiceIfNeeded(context);
        assertNull(shadowOf((Application) context).getNextStartedService());
    }

    @Test
    public void anEqualVersionIsNotNotified() {
        // The installed versionCode is set to 2 and the check is started directly by its action.
        // It must end without posting anything.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        check(new Intent(context, XLGLedUpdateService.class).setAction("com.ixvitia.android.xlgwifiledpro.service.updateFromWeb"));
        assertEquals(0, notifications.size());
    }
}
