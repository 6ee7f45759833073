/*
 * Shows a paged list of fonts offered by a server and marks each as installed or downloadable.
 * onCreate creates the handler before setupContent, which posts to it. With network, setupContent
 * shows a spinner, posts a timeout and submits FontDownloadCallback to ActionDispatcher. Without
 * network, it shows the shared LedApplication.fontItems list, creating it empty if needed.
 * loadFonts fetches and splits the font list once and reads installed fonts once; each later page
 * slices the cached array. onDestroy dismisses the dialog, drops pending handler work and cancels
 * the task.
 */
package com.ixvitia.android.wifiled.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ixvitia.android.wifiled.adapter.FontAdapter;
import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.bean.FontItem;
import com.ixvitia.android.wifiled.control.ActionDispatcher;
import com.ixvitia.android.wifiled.control.FontFetcher;
import com.ixvitia.android.wifiled.util.CommandSender;
import com.ixvitia.android.wifiled.util.HexUtils;
import com.ixvitia.android.wifiled.util.HttpUtil;
import com.ixvitia.android.wifiled.util.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class FontDownloadActivity extends BaseActivity {

    private final String TAG = "FontDownloadActivity";

    public final String fontConfigUrl = "https://fonts.example/download/android/font/font.dll";

    private final int shortDelayMillis = 500;

    /**
     * Delay, six seconds, before LoadingTimeoutRunnable runs on the handler.
     */
    private final int timeoutMillis = 1000 * 6;

    /**
     * Font file names from the server config, split on colons; null until the first successful
     * fetch, then reused for every page.
     */
    private String[] serverFonts;
    /**
     * Read once, then membership is tested by substring search.
     */
    private String installedFonts;

    private final int pageSize = 5;

    private final int firstOffset = 0;

    private final int pageStep = 1;

    private ListView fontListView;

    FontAdapter fontAdapter;

    private Button showMoreButton;

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new FontHandler(this);
    }

    private void setupContent() {
        rootLayout = (LinearLayout) this.findViewById(R.id.fontDownloadLinearLayout);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.WHITE, Color.LTGRAY});
        rootLayout.setBackgroundDrawable(drawable);

        initListView();

        if (HttpUtil.isNetworkAvailable(this)) {
            showLoadingDialog();
            handler.postDelayed(new LoadingTimeoutRunnable(this), timeoutMillis);

            startDownloadTask();
        } else {
            Toast.makeText(this, R.string.network_is_unavailable, Toast.LENGTH_LONG).show();
            if (LedApplication.fontItems == null) {
                LedApplication.fontItems = new ArrayList<>();
            }
            refreshList();
        }
    }

    final ArrayList loadFirstPage() throws IOException {
        return loadFonts(firstOffset, pageSize);
    }

    /**
     * Returns null when the fetched config is empty or splits to nothing. Otherwise it clamps
     * start and pageSize to the cached array and builds one FontItem per name in that range.
     */
    private ArrayList loadFonts(int start, int pageSize) throws IOException {
        if (serverFonts == null) {
            Logger.log(TAG, "read fontConfig start...");
            String fontConfig = HttpUtil.getContent(fontConfigUrl);
            if (!HexUtils.isNotEmpty(fontConfig)) {
                Logger.log(TAG, "read null");
                return null;
            } else {
                Logger.log(TAG, "read fontConfig ok...");
            }

            serverFonts = fontConfig.split(":");
            if (serverFonts == null || serverFonts.length < 1) {
                Logger.log(TAG, "serverfonts is empty...");
                return null;
            }

        }

        if (installedFonts == null) {
            installedFonts = CommandSender.getInstalledFonts(this);
        }

        ArrayList fontItems = new ArrayList();

        // Example with 12 names, start 10 and pageSize 5: 10+5 >= 12, so pageSize becomes 2 and
        // items 10 and 11 are built. A start of 12 is first pulled back to 11, which gives one
        // item.
        if (start < 0) {
            start = 0;
        }
        if (start >= serverFonts.length) {
            start = serverFonts.length - 1;
        }
        if (pageSize < 0) {
            pageSize = 0;
        }
        if (pageSize >= serverFonts.length) {
            pageSize = serverFonts.length;
        }
        if (start + pageSize >= serverFonts.length) {
            pageSize = serverFonts.length - start;
        }

        FontItem fontItem;
        for (int i = start; i < start + pageSize; i++) {
            fontItem = new FontItem();
            fontItem.setName(HexUtils.toDisplayName(serverFonts[i]));
            // A font's URL is the parent path of the config URL plus its file name.
            String url = HexUtils.getParentPath(fontConfigUrl) + '/' + serverFonts[i];
            fontItem.setUrl(url);

            // This is a substring match, so a name contained in any installed name is also marked
            // complete.
            if (installedFonts != null && !TextUtils.isEmpty(installedFonts) && installedFonts.lastIndexOf(serverFonts[i]) != -1) {
                fontItem.setStatus(getString(R.string.complete));
            } else {
                fontItem.setStatus(getString(R.string.download));
            }

            Logger.log(TAG, "fb=" + fontItem.toString());
            fontItems.add(fontItem);
        }

        return fontItems;
    }

    private void initListView() {

        fontListView = (ListView) findViewById(R.id.mFontItemListView);

        fontListView.setDrawingCacheEnabled(true);
        fontListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        showMoreButton = new Button(this);
        showMoreButton.setText(R.string.show_more);
        showMoreButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_layout_item_selector_green));
        showMoreButton.setOnClickListener(new ShowMoreListener2(this));

        fontListView.addFooterView(showMoreButton);
        // Tracks whether the footer is attached, so removeFooterView runs at most once.
        hasFooter = true;

        fontListView.setOnItemClickListener(new FontItemClickListener(this));
    }

    final ArrayList loadPage(int start) throws IOException {
        return loadFonts(start, pageSize);
    }

    final void refreshList() {

        // The footer is removed only when the list exists and is empty; a null list keeps it.
        if (LedApplication.fontItems != null && LedApplication.fontItems.size() < 1 && hasFooter) {
            fontListView.removeFooterView(showMoreButton);
            hasFooter = false;
        }

        // A new adapter is built on each call, so the list always shows the current
        // LedApplication.fontItems.
        fontAdapter = new FontAdapter(this, LedApplication.fontItems);
        fontAdapter.notifyDataSetChanged();
        fontListView.setAdapter(fontAdapter);
        fontListView.refreshDrawableState();
    }

    final boolean isAllLoaded() {

        // This dereferences fontAdapter, so refreshList must have run first. It returns true once
        // the adapter holds at least as many rows as there are server names.
        if (serverFonts != null && fontAdapter.getCount() >= serverFonts.length) {
            if (hasFooter) {
                fontListView.removeFooterView(showMoreButton);
                hasFooter = false;
            }
            return true;
        }

        return false;
    }

    private void startDownloadTask() {

        FontDownloadCallback callback = new FontDownloadCallback(this);
        // The Future is kept so onDestroy can cancel it.
        downloadTask = ActionDispatcher.getInstance().submit(callback);
    }

    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(getString(R.string.loading));

        loadingDialog.setOnCancelListener(new LoadingCancelListener(this));
        loadingDialog.show();
    }

    final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Cleared even when not showing, so a later call does nothing.
        loadingDialog = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font_download_layout);

        // The handler must exist before setupContent posts the timeout to it.
        initHandler();

        setupContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        dismissLoadingDialog();
        // A null token removes every pending runnable and message, including the timeout, so none
        // of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
        if (downloadTask != null) {
            // Passing true lets a running task be interrupted.
            downloadTask.cancel(true);
        }
    }

    Future downloadTask;
    FontFetcher fontFetcher;
    Handler handler;
    LoadingDialog loadingDialog;
    private LinearLayout rootLayout;
    private boolean hasFooter;
}
