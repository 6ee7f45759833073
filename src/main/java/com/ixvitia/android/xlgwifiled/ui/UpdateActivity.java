/*
 * Downloads an app package from the URL passed in the "param" extra and shows a progress dialog
 * while it runs. When the download is complete, it hands the file to the installer and then closes
 * the activity. An AsyncTask does the HTTP read on a background thread. The total length goes to a
 * main-thread Handler that sets the dialog's maximum, and per-chunk progress goes through
 * publishProgress. The cancel button and the back key set a shared cancelled flag. The download
 * loop checks it on every chunk, and a stopped download fails the completeness check, so nothing
 * is installed.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.service.XLGLedUpdateService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载apk专用activity
 */
public class UpdateActivity extends BaseActivity{
    private final String TAG = "UpdateActivity";
    private StyledProgressDialog progressDialog;
    private String downloadUrl;
    private ApkDownloadTask downloadTask;
    private Handler handler;
    private boolean cancelled;//下载取消标志
    private final int MSG_ERROR = 0;//异常标志
    private final int MSG_PROGRESS = 1;//进度标志
    /**
     * This placeholder maximum applies only until the real content length arrives through
     * MSG_PROGRESS.
     */
    private final int maxProgress = 100;
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // The Handler is created in onCreate, so it runs on the main thread; the background task
        // uses it for work that touches the UI.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_ERROR:
                        Toast.makeText(getApplicationContext(), R.string.network_occur_exception, Toast.LENGTH_LONG).show();
                        break;
                    case MSG_PROGRESS:
                        int maxLength = (Integer) msg.obj;
                        // On these API levels the maximum is shown in kilobytes to match the
                        // number format and the KB progress values; for example, 2,048,000 bytes
                        // becomes 2000.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            maxLength /= 1024;
                        }
                        progressDialog.setMax(maxLength);
                    default:
                        break;
                }
            }
        };
    }
    @SuppressLint("NewApi")
    private void createProgressDialog() {
         progressDialog = new StyledProgressDialog(this);
         progressDialog.setTitle(R.string.downloding);
         progressDialog.setIcon(R.drawable.logo);
         progressDialog.setMax(maxProgress);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             // Both numbers are shown as kilobytes. The format is set only on API levels that have
             // setProgressNumberFormat, and there the max and progress are also divided by 1024.
             progressDialog.setProgressNumberFormat("%1d kb / %2d kb");
         }

        // Both the cancel button and a back-key cancel only set the flag; the background loop sees
        // it before writing its next chunk.
        progressDialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or missing URL closes the activity before any task or dialog is created.
        downloadUrl = getIntent().getStringExtra("param");
        if (TextUtils.isEmpty(downloadUrl)) {
            finish();
            return;
        }
        // An AsyncTask instance can execute only once, so this one task is tied to this one
        // activity instance.
        downloadTask = new ApkDownloadTask();

        initHandler();
        createProgressDialog();
        startDownload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Runs the task only while the dialog is not showing, so a second call during a download does
     * not execute the same task again.
     */
    public void startDownload() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                downloadTask.execute(downloadUrl);
                progressDialog.show();
            }
        }

    }

    public void dismissAndFinish() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared so that a later startDownload call finds no dialog and does
        // nothing.
        progressDialog = null;
        finish();
        Logger.debug(TAG, "finish ok...");
    }

    /**
     * apk下载任务 download apk and install
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Running byte total for the whole download, used to work out the progress values.
         */
        private int downloadedBytes;
        private String downloadFile(String urlStr) {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                // Only a read timeout of 5 seconds is set, on reading the response.
                con.setReadTimeout(5000);
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Content-Type", "application/octet-stream");
                con.setRequestProperty("Referer", urlStr);
                con.setRequestProperty("Charset", "UTF-8");
                int maxLength = con.getContentLength();
                // An unknown length (-1) or an empty body returns null without an error message,
                // so onDownloadFinished just closes the activity.
                if (maxLength <= 0) {
                    return null;
                }

                // The total is sent before the body is read, so the dialog's maximum is set before
                // progress values arrive.
                handler.obtainMessage(MSG_PROGRESS, maxLength).sendToTarget();

                InputStream is = con.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                String outDir = XLGLedUpdateService.APKS_DIR;
                File dir = new File(outDir);

                if (!ColorUtil.fileExists(outDir)) {
                    dir.mkdirs();
                }
                // If the directory cannot be written, the method closes the stream and falls
                // through to return null, and the activity closes without installing.
                if (ColorUtil.isWritable(outDir)) {
                    // The output file name comes from ColorUtil.getFileName applied to the URL,
                    // and a FileOutputStream replaces any earlier content.
                    File outFile = new File(dir, ColorUtil.getFileName(urlStr));
                    if (!outFile.exists()) {
                        outFile.createNewFile();
                    }

                    FileOutputStream fo = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024*5];//5k
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int readBytes;

                     // Each chunk is copied to the file and added to the total, and progress is
                     // published in whole kilobytes on API levels with the KB format. For example,
                     // after three 5,120-byte chunks the value is 15.
                     while ((readBytes = bis.read(buffer)) != -1) {
                         if (cancelled) {
                             break;
                         }
                        bo.reset();
                        bo.write(buffer, 0, readBytes);
                        bo.flush();
                        fo.write(bo.toByteArray());
                        fo.flush();
                        downloadedBytes += readBytes;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            publishProgress(downloadedBytes / 1024);
                        } else {
                            publishProgress(downloadedBytes);
                        }
                     }
                    bo.close();
                    bis.close();
                    is.close();
                    fo.close();
                    return outFile.getAbsolutePath();
                }
                bis.close();

            } catch (Exception e) {
                handler.sendEmptyMessage(MSG_ERROR);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * These helpers are plain methods; the AsyncTask overrides at the bottom call them, so
         * doInBackground leads to downloadInBackground and then to downloadFile.
         */
        protected String downloadInBackground(String... param) {
            return downloadFile(param[0]);
        }

        protected void onDownloadFinished(String file) {
            super.onPostExecute(file);
            // install only a completely downloaded package
            if (file != null && progressDialog.getProgress() >= progressDialog.getMax()) {
                AppHelper.installApk(UpdateActivity.this, file);
            } else {
                Logger.debug("ApkLoader", "uncomplete download...close...");
            }
            // The activity closes on every outcome, after the install has been started or the
            // partial download has been logged.
            dismissAndFinish();
        }

        protected void onDownloadProgress(Integer... param) {
            super.onProgressUpdate(param);
            progressDialog.setProgress(param[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onDownloadProgress(values);
        }

        @Override
        protected void onPostExecute(String s) {
            onDownloadFinished(s);
        }
    }
}
