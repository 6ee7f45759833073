/*
 * Downloads from the URL passed in the "param" intent extra while a cancellable progress dialog is
 * shown, and closes at once when there is no URL. onCreate builds the DownloadTask, the handler
 * and the dialog in that order, then calls startDownload, which needs both the task and the
 * dialog. finishUpdate dismisses and clears the dialog and ends the activity.
 */
package com.ixvitia.android.wifiled.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.ixvitia.android.wifiled.util.Logger;
import com.ixvitia.android.xlgwifiled.R;

public class UpdateActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private final String TAG = "UpdateActivity";

    private DownloadTask downloadTask;
    private String downloadUrl;

    LoadingDialog progressDialog;

    /**
     * Handler 设置
     */

    Handler handler;
    private final int STATE_IDLE = 0;
    private final int STATE_RUNNING = 1;

    private final int MAX_PROGRESS = 100;
    boolean isDownloading;

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new UpdateHandler(this);
    }

    /**
     * The dialog counts up to MAX_PROGRESS and gets a cancel button and a cancel listener, both
     * bound to this activity. The number format is set only on Honeycomb and later, which is why
     * NewApi is suppressed.
     */
    @SuppressLint("NewApi")
    private void initDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setTitle(R.string.downloding);
        progressDialog.setIcon(R.drawable.logo);
        progressDialog.setMax(MAX_PROGRESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDialog.setProgressNumberFormat("%1d kb / %2d kb");
        }
        progressDialog.setButton(getText(R.string.cancel), new CancelButtonListener(this));
        progressDialog.setOnCancelListener(new CancelListener(this));
    }
    
    /**
     * Starts only when the dialog exists and is not already showing. A second call while it shows,
     * or a call after finishUpdate has cleared the dialog, does nothing.
     */
    public void startDownload(){
        if ((progressDialog != null) && !progressDialog.isShowing()){
            downloadTask.execute(downloadUrl);
            progressDialog.show();
        }
    }

    public void finishUpdate() {
        if ((progressDialog != null) && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Clearing the reference turns any later startDownload call into a no-op.
        progressDialog = null;
        finish();
        Logger.log(TAG, "finish ok...");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadUrl = getIntent().getStringExtra("param");
        // A missing or empty URL closes the activity without building the task, handler or dialog.
        if (downloadUrl == null || TextUtils.isEmpty(downloadUrl)) {
            finish();
        } else {
            downloadTask = new DownloadTask(this);
            initHandler();
            initDialog();
            startDownload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
