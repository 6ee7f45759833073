/*
 * Copies the bundled font and bitmap assets to folders on external storage the first time it
 * handles its init action, then records that the copy is done. The work runs on the IntentService
 * worker thread: copyAssetsToSdcard checks the card, copyFonts renames each font using the table
 * from readFontNameTable, copyBmps copies bitmaps under their own names, and both go through
 * copyAssetFile. The done flag is set only when both copies succeed, so any failure makes the
 * whole copy run again on a later start.
 */
package com.ixvitia.android.xlgwifiled.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class XLGLedInitService extends XLGBaseService {

    /**
     * Resolved once at class load; XLGLedCommService watches this same folder for changes.
     */
    public static final String FONTS_DIR = Environment
            .getExternalStorageDirectory() + "/powerled/fonts";

    public static final String BMPS_DIR = Environment
            .getExternalStorageDirectory() + "/powerled/bmps";

    private final String fontsAssetDir;
    private final String fontNameTableFile;

    public XLGLedInitService() {
        super("LedInitIntentService");
        fontsAssetDir = "fonts";
        fontNameTableFile = "init_fonts_name_table";
    }

    // read the "asset name:target name" table for the font files
    private HashMap<String, String> readFontNameTable(Context context) {
        HashMap<String, String> map = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            in = context.getAssets().open(fontNameTableFile);
            isr = new InputStreamReader(in);
            br = new BufferedReader(isr);
            String line = null;
            map = new HashMap<String, String>();
            // Blank lines, lines starting with '#' and lines without a colon are skipped; for
            // "a.ttf:b.ttf" the map gets a.ttf -> b.ttf, a later line with the same key wins, and
            // fields after a second colon are dropped.
            while ((line = br.readLine()) != null) {
                if (!TextUtils.isEmpty(line) && !line.startsWith("#")
                        && line.lastIndexOf(':') != -1) {
                    String[] array = line.split(":");
                    if (array != null) {
                        map.put(array[0], array[1]);
                        Logger.log("LedInitIntentService", "key=" + array[0]
                                + ",val=" + array[1]);
                    }
                }
            }
            br.close();
            isr.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the table asset cannot be opened; an error while reading returns the entries
        // read so far.
        return map;
    }

    // copy asset fonts and bmps to the SDCARD once
    private void copyAssetsToSdcard() {
        if (!isSdcardMounted()) {
            Logger.log("LedInitIntentService",
                    "sdcard not mounted or cannot to write");
            return;
        }
        // copyBmps runs even when copyFonts returned false.
        if (!AppHelper.isFontsCopied(this)) {
            boolean fontsCopied = copyFonts();
            Logger.log("LedInitIntentService", "copy fonts over...");
            boolean bmpsCopied = copyBmps();
            Logger.log("LedInitIntentService", "copy bmps over...");
            if (fontsCopied && bmpsCopied) {
                AppHelper.markFontsCopied(this);
            }
        }
    }

    private void copyBmp(final String fileName) throws IOException {
        copyAssetFile("bmps" + "/" + fileName, BMPS_DIR + "/" + fileName);
    }

    private void copyFont(final String fileName, final String destName)
            throws IOException {
        copyAssetFile(fontsAssetDir + "/" + fileName, FONTS_DIR + "/"
                + destName);
    }

    private List<String> listAssets(String dir) throws IOException {
        AssetManager am = getAssets();
        String[] names = am.list(dir);
        // An empty or null listing becomes null, so callers treat an asset folder with no files as
        // a failure.
        return (names != null && names.length >= 1) ? Arrays.asList(names)
                : null;
    }

    private void copyAssetFile(String src, String dest) throws IOException {
        // The asset stream is opened here and handed to ColorUtil.writeToFile together with the
        // full destination path.
        ColorUtil.writeToFile(getAssets().open(src), dest);
    }

    private boolean isSdcardMounted() {
        return android.os.Environment.MEDIA_MOUNTED
                .equals(android.os.Environment.getExternalStorageState());
    }

    // copy fonts files for app's usage
    private boolean copyFonts() {
        File fontDir = new File(FONTS_DIR);
        fontDir.mkdirs();
        // mkdirs may fail or may find the folder already there, so success is judged only by
        // whether the folder exists afterwards.
        if (!ColorUtil.dirExists(FONTS_DIR)) {
            return false;
        }

        List<String> files = null;
        try {
            files = listAssets(fontsAssetDir);
        } catch (IOException e) {
            Logger.log("LedInitIntentService", "traverseAsset exception");
        }
        if (files == null || files.size() < 1) {
            Logger.log("LedInitIntentService", "asset dir not found files...");
            return false;
        }

        // A missing table aborts the font copy instead of falling back to asset names.
        HashMap<String, String> map = readFontNameTable(this);
        if (map == null) {
            return false;
        }
        try {
            final int size = files.size();
            for (int i = 0; i < size; i++) {
                String key = files.get(i);
                String val = map.get(key);
                // A font missing from the table keeps its asset name as the target name.
                if (val == null) {
                    val = key;
                }
                copyFont(key, val);
            }
        } catch (final IOException e) {
            Logger.log("LedInitIntentService",
                    "copyFontsToSdcard occur exception...");
            return false;
        }
        return true;
    }

    // copy built-in bmp files
    private boolean copyBmps() {
        File dir = new File(BMPS_DIR);
        dir.mkdirs();
        if (!ColorUtil.dirExists(BMPS_DIR)) {
            return false;
        }

        List<String> files = null;
        try {
            files = listAssets("bmps");
        } catch (IOException e) {
            Logger.log("LedInitIntentService", "traverseAsset exception");
        }
        if (files == null || files.size() < 1) {
            Logger.log("LedInitIntentService", "asset dir not found files...");
            return false;
        }

        try {
            final int size = files.size();
            for (int i = 0; i < size; i++) {
                String key = files.get(i);
                copyBmp(key);
            }
        } catch (final IOException e) {
            Logger.log("LedInitIntentService",
                    "copyBmpsToSdcard occur exception...");
            return false;
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if ("com.ixvitia.android.xlgwifiledpro.service.initIntentService"
                .equals(intent.getAction())) {
            copyAssetsToSdcard();
        }
    }
}
