/*
 * Tests the main control screen against a local fake controller. It covers the launcher entry,
 * finding the card at start and again from the logo, the not-found dialog with its manual-connect
 * and Wi-Fi buttons, clock calibration, the language spinner, and exit. A bound UDP socket that
 * never replies gives the not-found path a port where nothing answers. The helpers read
 * Robolectric's records of dialogs and started activities, and nextStarted consumes the records it
 * passes over.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.service.XLGLedCommService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class MainCtrlUITest extends AppTest {

    private MainCtrlUI launch() throws Exception {
        // Starts through the manifest's launch intent rather than naming the class, so the cast
        // fails if MainCtrlUI is not the launcher activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainCtrlUI) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    private static AlertDialog notFoundDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog is also an AlertDialog, so a busy indicator is excluded, and a
        // dismissed dialog counts as none; callers can therefore wait for the real not-found
        // alert.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** Launches with the saved setting pointing at a port where nothing answers. */
    private MainCtrlUI launchUnanswered(DatagramSocket silent) throws Exception {
        // The saved ip, port and panel id point at the silent socket, so the search at launch gets
        // no answer and ends in the not-found dialog.
        AppHelper.saveConnectionInfo(context, "127.0.0.1", String.valueOf(silent.getLocalPort()), "1");
        MainCtrlUI ui = launch();
        idleUntil(() -> notFoundDialog() != null);
        return ui;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startsOnItsPanelsAndEndsOnNotFoundWithNoController() throws Exception {
        controller.stop();
        MainCtrlUI ui = launch();
        for (int id : new int[]{R.id.checkPanel, R.id.programEdit, R.id.calibrateTime, R.id.toolbox, R.id.bigLogo}) {
            assertEquals(View.VISIBLE, ui.findViewById(id).getVisibility());
        }
        // With no controller the panels still show; once the not-found dialog appears, the check
        // button is usable again and checkConnection reports false.
        idleUntil(() -> notFoundDialog() != null);
        assertTrue(ui.checkPanel.isEnabled());
        assertFalse(ui.checkConnection());
    }

    @Test
    public void findsTheCardAtStartAndOnTheLogo() throws Exception {
        MainCtrlUI ui = launch();
        idleUntil(() -> ui.loaded && LedApplication.screenWidth == 64);
        // The fake controller's default card is named TF-M6W V3.4.7, is 64x32 with color type 1,
        // and the status bar names it.
        assertEquals("TF-M6W V3.4.7", LedApplication.currentPanel);
        assertEquals(ui.getString(R.string.card_found, "TF-M6W V3.4.7"), ui.statusBar.getText().toString());
        assertEquals(32, LedApplication.screenHeight);
        assertEquals(1, LedApplication.colorType);
        assertTrue(ui.checkConnection());

        // Changing the controller's size and then tapping the logo must search again and pick up
        // 128x16 with color type 2.
        controller.setSize(128, 16, 2);
        ui.findViewById(R.id.bigLogo).performClick();
        idleUntil(() -> LedApplication.screenWidth == 128);
        assertEquals(16, LedApplication.screenHeight);
        assertEquals(2, LedApplication.colorType);
    }

    @Test
    public void manualConnectSavesTheSettingAndFindsTheCard() throws Exception {
        // Port 0 lets the system choose a free loopback port. The socket stays open for the whole
        // test, so the port stays taken and nothing answers there.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            launchUnanswered(silent);
            notFoundDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog);
            Dialog manual = ShadowDialog.getLatestDialog();
            EditText ip = (EditText) manual.findViewById(R.id.ipInput);
            EditText port = (EditText) manual.findViewById(R.id.ipportInput);
            EditText panelId = (EditText) manual.findViewById(R.id.panelIdInput);
            assertEquals(String.valueOf(silent.getLocalPort()), port.getText().toString());

            // A non-numeric port sets an error on the field and leaves the saved setting
            // unchanged.
            port.setText("five");
            manual.findViewById(R.id.manualConnectConfirm).performClick();
            assertNotNull(port.getError());
            assertEquals(String.valueOf(silent.getLocalPort()), AppHelper.getSavedConnectionInfo(context)[1]);

            ip.setText("127.0.0.1");
            port.setText(String.valueOf(controller.getPort()));
            panelId.setText("1");
            manual.findViewById(R.id.manualConnectConfirm).performClick();
            // Valid input closes the dialog and saves the setting before connecting; only the
            // first three saved values are compared.
            assertFalse(manual.isShowing());
            String[] saved = AppHelper.getSavedConnectionInfo(context);
            assertArrayEquals(new String[]{"127.0.0.1", String.valueOf(controller.getPort()), "1"},
                    new String[]{saved[0], saved[1], saved[2]});
            idleUntil(() -> "TF-M6W V3.4.7".equals(LedApplication.currentPanel));
        }
    }

    @Test
    public void calibratesTheControllersClockToLocalTime() throws Exception {
        MainCtrlUI ui = launch();
        idleUntil(() -> ui.loaded);
        ui.findViewById(R.id.calibrateTime).performClick();
        // Waits until the support library's alert, which carries the result message, is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ui.getString(R.string.set_ok), message(ShadowDialog.getLatestDialog()));
        long now = System.currentTimeMillis();
        // The controller's clock is expected in local seconds: UTC milliseconds plus the zone
        // offset, divided by 1000. For example, at UTC+8 an instant of 0 ms gives 28800. Ten
        // seconds of slack covers the time the set takes.
        long local = (now + TimeZone.getDefault().getOffset(now)) / 1000;
        assertTrue(Math.abs(controller.getClockSeconds() - local) < 10);
        assertTrue(ui.calibratePanel.isEnabled());
    }

    @Test
    public void notFoundDialogOpensWifiSettingsAndFinishCloses() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            launchUnanswered(silent);
            notFoundDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // The neutral button starts the Wi-Fi settings screen.
            idleUntil(() -> nextStarted(Settings.ACTION_WIFI_SETTINGS) != null);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Shows the not-found alert again, and its negative button must close it.
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idleUntil(() -> !dialog.isShowing());
        }
    }

    /** The next started activity whose action or class is the one named, or null. */
    private static Intent nextStarted(String name) {
        Intent intent;
        // Pops started activities until one matches. Those skipped are consumed, so a later call
        // sees only newer starts.
        while ((intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (name.equals(intent.getAction())
                    || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static String panelLabel(Activity ui, int id) {
        // The panel's first child holds its label text.
        return ((TextView) ((ViewGroup) ui.findViewById(id)).getChildAt(0)).getText().toString();
    }

    @Test
    public void languageSpinnerSwitchesTheScreensStrings() throws Exception {
        MainCtrlUI ui = launch();
        String[] expected = {"Check control card", "检测控制卡", "檢測控制卡", "Kontrol kartını ara"};
        // Positions 2, 3, 4 and 1 map to expected[position - 1]. Each selection finishes the
        // screen and starts it again, and the new screen shows that language's strings with the
        // spinner back at 0.
        for (int position : new int[]{2, 3, 4, 1}) {
            ((Spinner) ui.findViewById(R.id.change)).setSelection(position);
            assertTrue(ui.isFinishing());
            Intent restart = nextStarted(MainCtrlUI.class.getName());
            // The next round's selection is made on the screen rebuilt from the restart intent.
            ui = Robolectric.buildActivity(MainCtrlUI.class, restart).setup().get();
            assertEquals(expected[position - 1], panelLabel(ui, R.id.checkPanel));
            assertEquals(0, ((Spinner) ui.findViewById(R.id.change)).getSelectedItemPosition());
        }
    }

    @Test
    public void exitStopsTheCommServiceAndEndsTheApp() throws Exception {
        MainCtrlUI ui = launch();
        // Registers the comm service as running, so that exit finds a running service to stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, XLGLedCommService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Drops the service starts recorded during launch.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearStartedServices();

        int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // Replaces the security manager so that System.exit records its status and throws instead
        // of ending the test JVM; checkPermission allows everything else, including putting the
        // old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            ui.onOptionsItemSelected(new RoboMenuItem(R.id.exitApp));
        } catch (SecurityException expected) {
        } finally {
            // Always restored, whether or not exit was reached.
            System.setSecurityManager(before);
        }
        // Exit must use status 0, stop the comm service and kill the process.
        assertEquals(0, exitStatus[0]);
        assertEquals(XLGLedCommService.class.getName(),
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
