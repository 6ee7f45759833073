/*
 * Starts UpdateActivity from a broadcast and passes on the intent's apkUrl extra as its parameter.
 */
package com.ixvitia.android.xlgwifiled.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.ui.UpdateActivity;

/**
 * Receives the update notification's tap (ACTION_UPDATE_SOFTWARE, sent by XLGLedUpdateService)
 * and opens the download screen with the package's url.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null, which is passed on unchanged.
        AppHelper.startActivityWithParam(context, UpdateActivity.class,
                intent.getStringExtra("apkUrl"));
    }
}
