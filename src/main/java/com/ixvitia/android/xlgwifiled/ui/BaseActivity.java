/*
 * Base activity shared by the app's screens. It keeps the screen bright while in the foreground,
 * owns one reusable message dialog, and on creation either asks for storage permission or starts
 * the asset init service. Subclasses use showDialog and showSetResult to report results,
 * checkConnection before talking to the panel, and sendFrame from a worker thread to exchange a
 * frame with the controller through LedSocket. The empty onClick and run bodies are there for
 * subclasses to override.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.bitmap.NetworkUtils;
import com.ixvitia.android.xlgwifiled.network.LedSocket;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, Runnable {

    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final String TAG = "BaseActivity";
    private PowerManager.WakeLock mWakeLock;
    private AlertDialogWrapper mMessageDialog;

    /**
     * The lock is not reference counted, so the acquire here and the one in every onResume amount
     * to a single hold that one release drops; ON_AFTER_RELEASE keeps the screen on a little
     * longer after release.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
    }

    /**
     * Does nothing once onDestroy has cleared the dialog; a null listener keeps whatever button an
     * earlier call set.
     */
    protected void showDialog(int messageResId, int buttonResId, boolean opt, DialogInterface.OnClickListener okListener) {
        if (mMessageDialog != null) {
            mMessageDialog.setMessageRes(messageResId);
            if (okListener != null) {
                mMessageDialog.setButton(buttonResId, okListener);
            }

            // Closing the dialog first lets a message already on screen be replaced by the new
            // one.
            dismissDialog();
            mMessageDialog.show();
        }
    }

    protected void showDialogText(String message, int buttonResId, boolean opt, DialogInterface.OnClickListener okListener) {
        if (mMessageDialog != null) {
            mMessageDialog.setMessage(message);
            if (okListener != null) {
                mMessageDialog.setButton(buttonResId, okListener);
            }

            dismissDialog();
            mMessageDialog.show();
        }
    }

    // writes the fixed 5-byte pattern at every 5th offset from base up to end
    protected void fillPattern(byte[] data, int base, int end) {
        byte[] area = new byte[]{(byte)0xe0, (byte)0x81, (byte)0x38, (byte)0x04, (byte)0};
        // Each pass writes the same five bytes at i, so base 0 and end 12 writes at 0, 5 and 10,
        // the last write reaching index 14; data must have room for five bytes starting at the
        // last offset below end.
        for (int i = base; i < end; i += 5) {
            System.arraycopy(area, 0, data, i, 5);
        }
    }

    /**
     * The result dialog of a setting: 113 ok, 112 timeout, 111 exception, anything else failed.
     */
    protected void showSetResult(int result) {
        switch (result) {
            case 113:
                showDialog(R.string.set_ok, 0, true, null);
                break;
            case 112:
                showDialog(R.string.commicate_timeout, 0, false, null);
                break;
            case 111:
                showDialog(R.string.commicate_exception, 0, false, null);
                break;
            default:
                showDialog(R.string.set_failed, 0, false, null);
                break;
        }
    }

    /**
     * Sends a frame to the controller on the calling worker thread and hands the reply to the
     * handler as message what, with arg1 nonzero when it could not be sent.
     */
    protected void sendFrame(Handler handler, int what, byte[] frame) {
        LedSocket socket = LedSocket.getInstance();
        socket.setReceiveTimeout(false);
        byte[] reply = socket.sendAndReceive(frame);
        handler.obtainMessage(what, reply == null ? 1 : 0, 0, reply).sendToTarget();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    public boolean checkConnection() {
        // Wi-Fi is checked before the panel selection, and only the first failing check shows its
        // dialog.
        if (!NetworkUtils.isWifiConnected(this)) {
            showDialog(R.string.wifi_not_connect, 0, false, null);
            return false;
        }
        if (TextUtils.isEmpty(LedApplication.currentPanel)) {
            showDialog(R.string.please_check_panel_first, 0, false, null);
            return false;
        }
        return true;
    }

    @Override
    public void run() {
    }

    protected void dismissDialog() {
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }
    }

    protected void dismissDialogAndClear() {
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }
        mMessageDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageDialog = new AlertDialogWrapper(this);
        acquireWakeLock();
        // Without write permission, both storage permissions are requested with code 1 and the
        // init service is not started in this call. With it, the init service is started only
        // while AppHelper has not recorded that the fonts were copied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else if (!AppHelper.isFontsCopied(this)) {
            Logger.log(TAG, "startInitServiece...");
            AppHelper.startInitService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause lets the screen dim while another activity is in front; onResume
        // takes the lock again.
        mWakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second release after onPause is allowed because the lock is not reference counted.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // Clearing the field makes any later showDialog call a no-op.
        dismissDialogAndClear();
    }
}
