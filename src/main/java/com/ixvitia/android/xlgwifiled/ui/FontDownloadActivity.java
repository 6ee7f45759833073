/*
 * Lists fonts offered by a remote server and downloads a chosen one into the external fonts
 * folder. onCreate builds the list through initFontList, which creates the adapter and fetches the
 * colon-separated font list asynchronously; each entry becomes a FontBean marked complete when a
 * matching .ttf already exists locally. Tapping an entry that is not complete starts downloadFont,
 * which streams the file on an RxJava io thread while updating a progress dialog. Back on the main
 * thread, it marks the entry complete or deletes a file whose size does not match. The
 * progressDialog field is shared by the list load and each download.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.bean.FontBean;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.bitmap.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FontDownloadActivity extends BaseActivity {
    /**
     * Shows one row per FontBean with its name and a status text that reads complete or download,
     * chosen by the bean's status flag.
     */
    private static class FontListAdapter extends BaseAdapter {
        private class ViewHolder {
            private TextView nameView;
            private TextView statusView;
        }

        /**
         * Reused across getView calls; each call points it at the holder of the row being bound.
         */
        ViewHolder holder = null;
        private Context context;
        private ArrayList<FontBean> items;

        public FontListAdapter(Context context, ArrayList<FontBean> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the FontBean; the click handler reads fontItems directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated with its two text views cached in a ViewHolder tag; recycled
            // rows reuse the tag and skip findViewById.
            if (convertView == null) {
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(
                                R.layout.font_download_listview_item_layout,
                                null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.fontName);
                holder.statusView = (TextView) convertView
                        .findViewById(R.id.fontStatus);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final FontBean item = items.get(position);
            holder.nameView.setText(item.getFontName());
            if (item.getStatus()) {
                holder.statusView.setText(context.getString(R.string.complete));
            } else {
                holder.statusView.setText(context.getString(R.string.download));
            }
            return convertView;
        }
    }

    private final String TAG = "FontDownloadActivity";
    private StyledProgressDialog progressDialog;
    /**
     * The same folder as XLGLedInitService.FONTS_DIR plus a trailing slash, which is the folder
     * XLGLedCommService watches to refresh the font lists.
     */
    private String fontsDir = Environment.getExternalStorageDirectory()
            + "/powerled/fonts/";

    private ListView fontListView;
    private FontListAdapter adapter;
    private ArrayList<FontBean> fontItems;
    private OkHttpClient httpClient;
    private String[] fontFileNames;

    private void downloadFont(final FontBean font) {
        Logger.log(TAG, "下载");
        // Every download is saved with a .ttf extension under the entry's name, whatever extension
        // the server file has.
        final File file = new File(fontsDir + font.getFontName() + ".ttf");
        // A name that resolves outside the fonts folder, for example one containing "../", is
        // refused before any request, with the same toast as a network failure.
        if (!isInsideFontsDir(file)) {
            ColorUtil.showToast(FontDownloadActivity.this, R.string.network_is_unavailable);
            return;
        }
        showLoadingDialog(true);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        // The map step runs on the io scheduler and the Observer runs on the main thread. map
        // returns the body length, or 0 when the request threw; an unsuccessful response also
        // returns 0 and writes no file.
        Observable.just(font.getDownloadUrl())
                .map(new Func1<String, Long>() {
                    @Override
                    public Long call(String downloadUrl) {
                        Long total = 0l;
                        try {
                            Logger.log(TAG, "url=" + downloadUrl);
                            // 获取请求对象
                            Request request = new Request.Builder()
                                    .url(downloadUrl).build();
                            // 获取响应对象
                            Response response = httpClient
                                    .newCall(request).execute();
                            if (response.isSuccessful()) {
                                InputStream is = response.body()
                                        .byteStream();
                                total = response.body()
                                        .contentLength();
                                Logger.log(TAG, "total=" + total);
                                long sum = 0;
                                // FileOutputStream creates or truncates the target, so a retried
                                // download starts from an empty file.
                                FileOutputStream fos = new FileOutputStream(file);
                                byte[] buf = new byte[10240];
                                int len = 0;
                                while ((len = is.read(buf)) != -1) {
                                    sum += len;
                                    // The percentage uses the Content-Length reported by the
                                    // server: 5120 of 10240 bytes gives 50.
                                    int progress = (int) ((double) sum / (double) total * 100.0);
                                    progressDialog.setProgress(progress);
                                    fos.write(buf, 0, len);
                                }
                                fos.flush();
                                is.close();
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Resetting to 0 makes onNext see a size mismatch for a partly written
                            // file and delete it.
                            total = 0L;
                        }
                        return total;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onCompleted() {
                        Logger.log(TAG, "onCompleted");
                    }

                    // Reached only for errors outside the IOException catch, such as an unchecked
                    // exception in the map step; it closes the dialog and shows the network toast.
                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        ColorUtil
                                .showToast(FontDownloadActivity.this, R.string.network_is_unavailable);
                        Logger.log(TAG, "onError");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Long total) {
                        Logger.log(TAG, "next");
                        dismissLoadingDialog();
                        // No file means the request failed before writing. A length of -1 means
                        // the size was unknown, so any written file is accepted. Otherwise the
                        // file must match the reported size, or it is deleted and the error toast
                        // is shown.
                        if (!file.exists()) {
                            ColorUtil
                                    .showToast(FontDownloadActivity.this, R.string.network_is_unavailable);
                        } else if (total == -1 || file.length() == total) {
                            font.setStatus(true);
                            adapter.notifyDataSetChanged();
                        } else {
                            file.delete();
                            ColorUtil
                                    .showToast(FontDownloadActivity.this, R.string.network_is_unavailable);
                        }
                    }
                });
    }

    private boolean isInsideFontsDir(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links; the trailing separator keeps a
            // sibling such as fonts2 from matching the fonts prefix.
            String base = new File(fontsDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always builds a new dialog into progressDialog, replacing any earlier reference; only
     * withProgress false sets the spinner style.
     */
    private void showLoadingDialog(boolean withProgress) {
        progressDialog = new StyledProgressDialog(FontDownloadActivity.this);
        if (!withProgress) {
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.log(TAG, "load  cancel...");
            }
        });
        progressDialog.show();
    }

    private void initFontList() {
        initListView();
        if (NetworkUtils.isNetworkAvailable(this)) {
            showLoadingDialog(false);
            requestFontList();
        } else {
            ColorUtil.showToast(this, R.string.network_is_unavailable);
        }

    }

    private void requestFontList() {
        // Sets the 5-second read, write and connect timeouts on the client that downloadFont later
        // reuses for file downloads.
        httpClient = new OkHttpClient();
        httpClient.setReadTimeout(5, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(5, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(5, TimeUnit.SECONDS);
        // 创建Request对象
        Request request = new Request.Builder()
                .url("https://downloads.example/download/android/font/font.dll").build();
        // 获取call对象
        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request failedRequest, IOException e) {
                        dismissLoadingDialog();
                        ColorUtil
                                .showToast(FontDownloadActivity.this, R.string.network_is_unavailable);
                    }

                    @Override
                    public void onResponse(Response res) throws IOException {
                        // A non-success status goes down the failure path with a null exception.
                        if (!res.isSuccessful()) {
                            onFailure(res.request(), null);
                            return;
                        }
                        String result = res.body()
                                .string();
                        Logger.log(TAG, "res=" + result);
                        // Kept in a field; each element is replaced below by its URL-encoded
                        // download file name.
                        fontFileNames = result.split(":");
                        final ArrayList<FontBean> loaded = new ArrayList<FontBean>();
                        int l = fontFileNames.length;
                        for (int i = 0; i < l; i++) {
                            FontBean fb = new FontBean();
                            try {
                                String name = ColorUtil
                                        .parseFontName(fontFileNames[i]);
                                fb.setFontName(name);
                                // Entry 0 downloads a fixed encoded name with .ttf, entry 2 uses
                                // the parsed name with .ttc, and every other entry uses the parsed
                                // name with .ttf; the local check further down always looks for
                                // name + .ttf.
                                if (i == 0) {
                                    fontFileNames[i] = URLEncoder.encode(
                                            "宋体", "utf-8")
                                            + ".ttf";
                                } else if (i == 1) {
                                    fontFileNames[i] = URLEncoder.encode(
                                            name, "utf-8")
                                            + ".ttf";
                                } else if (i == 2) {
                                    fontFileNames[i] = URLEncoder.encode(
                                            name, "utf-8")
                                            + ".ttc";
                                } else {
                                    fontFileNames[i] = URLEncoder.encode(
                                            name, "utf-8")
                                            + ".ttf";
                                }
                                fb.setDownloadUrl("https://downloads.example/download/android/font/"
                                        + fontFileNames[i]);
                                File f = new File(fontsDir + name
                                        + ".ttf");
                                // Status comes from the file already on the card, so fonts
                                // downloaded earlier show as complete.
                                if (f.exists()) {
                                    fb.setStatus(true);
                                } else {
                                    fb.setStatus(false);
                                }
                            } catch (Exception e) {
                                // A parse or encoding failure is only logged; the finally block
                                // still adds the bean with whatever fields were set.
                                e.printStackTrace();
                            } finally {
                                Logger.log(TAG, "fb=" + fb.toString());
                                loaded.add(fb);
                            }
                        }
                        // OkHttp runs enqueue callbacks on its own thread, so the list and adapter
                        // are updated on the UI thread.
                        FontDownloadActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                Logger.log(TAG, "UI更新");
                                fontItems.addAll(loaded);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    private void dismissLoadingDialog() {
        // Cancels only a dialog still on screen and then drops the reference; a dialog that is not
        // showing keeps its reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    public void initListView() {
        // Each call replaces fontItems and the adapter, so requestFontList must add to the list
        // created here.
        fontItems = new ArrayList<FontBean>();
        fontListView = (ListView) findViewById(R.id.mFontItemListView);
        adapter = new FontListAdapter(this, fontItems);
        fontListView.setAdapter(adapter);
        fontListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        try {
                            // Creating the fonts folder first lets the download open its output
                            // file there.
                            File parentFile = new File(fontsDir);
                            if (!parentFile.exists()) {
                                parentFile.mkdirs();
                            }
                            FontBean fb = fontItems.get(position);
                            // Entries already complete only show a toast; others have their row
                            // view disabled and start a download.
                            if (fb.getStatus()) {
                                ColorUtil.showToast(FontDownloadActivity.this,
                                        R.string.complete);
                            } else {
                                view.setEnabled(false);
                                downloadFont(fb);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_download);
        try {
            setupToolbar();
            // setContentView must come first because setupToolbar and initListView look up views
            // in this layout.
            initFontList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a loading or progress dialog still showing so it does not outlive the activity
        // window.
        dismissLoadingDialog();
    }
}
