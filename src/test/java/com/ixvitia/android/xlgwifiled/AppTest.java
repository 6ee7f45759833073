/*
 * Base class for the Robolectric tests. Before each test it starts a LedController on a free port
 * in a temporary folder and points the saved connection info and LedApplication's static fields at
 * it on loopback. It also clears the panel state a previous test may have left and reports Wi-Fi
 * as connected, and after the test it stops the controller. Subclasses wait for background work
 * with idleUntil while it keeps the main looper running.
 */
package com.ixvitia.android.xlgwifiled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.LedController;

/**
 * Runs a test under Robolectric beside the controller stand-in, with Wi-Fi connected and the
 * saved connection setting pointing at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Context context;
    protected LedController controller;

    @Before
    public void startController() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the controller take any free port, and getPort then reads it back for both
        // the saved setting and the static fields.
        controller = new LedController(0, new File(temp.getRoot(), "controller")).start();
        AppHelper.saveConnectionInfo(context, "127.0.0.1", String.valueOf(controller.getPort()), "1");
        LedApplication.ipAddress = "127.0.0.1";
        LedApplication.port = controller.getPort();
        LedApplication.deviceId = 1;
        // These statics outlive a single test in the same JVM, so a panel read by an earlier test
        // would otherwise end another test's wait at once.
        LedApplication.currentPanel = null;
        LedApplication.panelData = null;
        LedApplication.seriesA = LedApplication.seriesB = LedApplication.seriesC = LedApplication.seriesD = false;
        setWifi(true);
    }

    @After
    public void stopController() {
        controller.stop();
    }

    protected void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Both the per-type entry and the active network are set, so code that asks either way
        // sees the same state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The next service that the app started of the given class, skipping the others. */
    protected Intent startedService(Class<?> cls) {
        Intent intent;
        do {
            // Each call removes an intent from the queue, so services passed over are gone for
            // later calls. If no service of the given class remains, the null intent makes the
            // loop's check throw.
            intent = shadowOf((Application) context).getNextStartedService();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the messages due in the next 50 ms, and the short real sleep gives
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
