/*
 * Checks that CrashHandler, once registered, passes a crash on the thread with id 1 on to the
 * default handler that was in place before it. The test installs a recording handler first and
 * restores the earlier one in finally, so later tests keep the normal handler.
 */
package com.ixvitia.android.xlgwifiled.text;

import static org.junit.Assert.assertSame;

import com.ixvitia.android.xlgwifiled.AppTest;

import org.junit.Test;

public class CrashHandlerTest extends AppTest {

    @Test
    public void aCrashOnTheMainThreadGoesOnToTheHandlerBeforeIt() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] reached = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reached[0] = e);
        try {
            CrashHandler.getInstance().register();
            Thread main = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getId() == 1).findFirst().get();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(main, crash);
            assertSame(crash, reached[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
