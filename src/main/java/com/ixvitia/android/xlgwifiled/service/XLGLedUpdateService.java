/*
 * Checks a remote version file against the installed package. When the remote version code is
 * higher, it posts a notification; tapping it broadcasts an update action carrying the download
 * address of the new APK. onHandleIntent runs checkUpdate on the IntentService worker thread,
 * which is why fetchRemoteVersion may block on the network. A missing remote answer, a missing
 * local package or an unparsable version code ends the check silently.
 */
package com.ixvitia.android.xlgwifiled.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.NotificationCompat;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;

import java.io.IOException;

public class XLGLedUpdateService extends XLGBaseService {

    public static final String APKS_DIR = Environment
            .getExternalStorageDirectory() + "/powerled/apks";

    private final String updateUrl = "https://downloads.example/download/android/update/update.dll";
    /**
     * Never assigned here, so every check uses id 0 and replaces the same notification.
     */
    private int notificationId;

    public XLGLedUpdateService() {
        super("LedUpdateService");
    }

    private void checkUpdate() {
        try {
            String[] webVersion = fetchRemoteVersion();
            if (webVersion == null) {
                return;
            }

            // For a body "12:1.2:app.apk" and an installed version code 11 named 1.1, 12 > 11, so
            // the text reads prefix + "1.1" + appendix + "1.2". The APK address is the base that
            // ColorUtil.getBaseUrl gives for updateUrl, then a slash, then app.apk. Equal or lower
            // codes post nothing.
            int webVersionCode = Integer.parseInt(webVersion[0]);
            String[] localVersion = getLocalVersion();
            if (localVersion != null
                    && webVersionCode > Integer.parseInt(localVersion[0])) {
                final String updateTitle = getString(R.string.can_update);
                final String updateContent = getString(R.string.can_update_prefix)
                        + localVersion[1]
                        + getString(R.string.can_update_appendix)
                        + webVersion[1];
                String webUrl = ColorUtil.getBaseUrl(updateUrl);
                webUrl += "/";
                final String apkUrl = webUrl + webVersion[2];
                showUpdateNotification(updateTitle, updateContent, apkUrl);
            }
        } catch (NumberFormatException e) {
            Logger.log("LedUpdateService", "parse web version info error...");
        }
    }

    private void showUpdateNotification(String title, String content,
            String downloadUrl) {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification already shown under this id before posting the new one.
        nm.cancel(notificationId);

        final Intent updateIntent = new Intent();
        updateIntent.setAction("com.ixvitia.android.wifiled.receiver.ACTION_UPDATE_SOFTWARE");
        updateIntent.putExtra("apkUrl", downloadUrl);
        // FLAG_UPDATE_CURRENT makes an existing broadcast PendingIntent with request code 0 take
        // the new apkUrl extra instead of keeping an older one.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
                updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // DEFAULT_ALL turns on the default sound, vibration and lights; auto-cancel removes the
        // notification once it is tapped.
        builder.setAutoCancel(true).setContentTitle(title).setContentText(content).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        nm.notify(notificationId, notification);
    }

    private String[] getLocalVersion() {
        String[] result = null;
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Element 0 is the version code as text and element 1 the version name; the result is null
        // when the package lookup fails.
        if (packageInfo != null) {
            result = new String[]{String.valueOf(packageInfo.versionCode),
                    packageInfo.versionName};
        }
        return result;
    }

    // blocking request; the body is "versionCode:versionName:apkFile"
    private String[] fetchRemoteVersion() {
        String[] result = null;
        OkHttpClient okhttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(updateUrl).build();
        try {
            Response response = okhttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String webVersion = response.body().string();
                result = webVersion.split(":");
            } else {
                // On success string() reads the body to its end; on failure the body is closed
                // here so the connection is released.
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixvitia.android.xlgwifiledpro.service.updateFromWeb".equals(intent
                .getAction())) {
            checkUpdate();
        }
    }

}
