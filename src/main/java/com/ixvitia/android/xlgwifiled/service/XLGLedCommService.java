/*
 * Watches the external fonts folder and, whenever files there are created, deleted or moved,
 * rebuilds the two font name lists held in static fields of LedApplication as a background task.
 * The watch follows the service lifecycle: it starts in onCreate and stops in onDestroy. The
 * service cannot be bound, so it runs only while started.
 */
package com.ixvitia.android.xlgwifiled.service;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;
import com.ixvitia.android.xlgwifiled.text.FontLoader;

public class XLGLedCommService extends Service {
    // rescans the font lists when files in the fonts directory are moved, created or deleted
    private class SdcardFileObserver extends FileObserver {
        public SdcardFileObserver(String path) {
            super(path);
        }

        /**
         * Runs the rescan through ExecutorHelper rather than on the observer's event thread; both
         * lists are replaced, with getFontNames(true) feeding fontNames and getFontNames(false)
         * feeding extraFontNames.
         */
        private void rescanFonts() {
            ExecutorHelper
                    .getInstance()
                    .submitTask(
                            new Runnable() {

                                @Override
                                public void run() {
                                    Logger.log("SdcardFileObserver",
                                            "rescanFile");
                                    LedApplication.fontNames = FontLoader
                                            .getInstance()
                                            .getFontNames(true);
                                    LedApplication.extraFontNames = FontLoader
                                            .getInstance()
                                            .getFontNames(false);
                                }
                            });
        }

        @Override
        public synchronized void onEvent(int event, String path) {
            // Masking with ALL_EVENTS drops flag bits the kernel can add to the event code, so a
            // created subfolder still matches CREATE; every other event, such as a plain modify or
            // open, is ignored.
            switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.MOVED_FROM:
            case FileObserver.MOVED_TO:
            case FileObserver.CREATE:
            case FileObserver.DELETE:
            case FileObserver.DELETE_SELF:
                rescanFonts();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Held in a field because a FileObserver that is garbage collected stops delivering events.
     */
    private SdcardFileObserver observer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("LedCommService", "XLGLedCommService onCreate");
        observer = new SdcardFileObserver(XLGLedInitService.FONTS_DIR);
        observer.startWatching();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
