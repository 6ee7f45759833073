package com.ixvitia.android.xlgwifiled.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvitia.android.xlgwifiled.DownloadTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.ui.MainCtrlUI;
import com.ixvitia.android.xlgwifiled.ui.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class XLGLedUpdateServiceTest extends DownloadTest {

    private ShadowNotificationManager notifications;

    // runs the started intent through the service until it stops itself
    private void check(Intent intent) {
        XLGLedUpdateService service = Robolectric.buildService(XLGLedUpdateService.class, intent)
                .create().startCommand(0, 1).get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private Intent startedService(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf((Application) context).getNextStartedService();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void theMainScreenStartsTheCheckAndANewerVersionIsNotifiedAndOpensTheDownload() throws Exception {
        Robolectric.buildActivity(MainCtrlUI.class).setup();
        check(startedService(XLGLedUpdateService.class));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(context.getString(R.string.can_update), shadowOf(notification).getContentTitle());
        assertEquals(context.getString(R.string.can_update_prefix) + "1.0" + context.getString(R.string.can_update_appendix) + "1.1",
                shadowOf(notification).getContentText());

        // the tap reaches the receiver, which opens the download screen with the package's url
        shadowOf((Application) context).clearNextStartedActivities();
        notification.contentIntent.send();
        idleUntil(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://downloads.example/download/android/update/wifiled.apk", opened.getStringExtra("param"));
    }

    @Test
    public void anEqualVersionIsNotNotified() {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        check(new Intent(context, XLGLedUpdateService.class).setAction("com.ixvitia.android.xlgwifiledpro.service.updateFromWeb"));
        assertEquals(0, notifications.size());
    }
}
