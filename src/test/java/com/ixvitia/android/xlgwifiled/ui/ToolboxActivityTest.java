/*
 * Checks the toolbox screen: each tile starts its settings screen, and the screen parameter tile
 * asks for a password while a static flag requires it. Lock flags disable tiles, a wake lock is
 * held only while the screen is shown, and clear screen reaches the controller. Started screens
 * are read from the application's queue of started intents, and messages from the latest dialog.
 * The lock test puts its static flags back in finally blocks, so later tests see them cleared.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class ToolboxActivityTest extends AppTest {

    private ToolboxActivity open() {
        return Robolectric.buildActivity(ToolboxActivity.class).setup().get();
    }

    /**
     * Takes intents off the queue until one names a component and returns its class name. Intents
     * without a component are skipped, and null means the queue ran empty.
     */
    private static String nextStartedClass() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    /**
     * Gives null unless the latest dialog is showing and has a message view, so idleUntil can poll
     * before any dialog exists.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(android.R.id.message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theMainScreensPanelOpensItAndEachTileOpensItsScreen() {
        LedApplication.paramPasswordRequired = false;
        MainCtrlUI main = Robolectric.buildActivity(MainCtrlUI.class).setup().get();
        main.findViewById(R.id.toolbox).performClick();
        assertEquals(ToolboxActivity.class.getName(), nextStartedClass());
        ToolboxActivity toolbox = open();
        int[] tiles = {R.id.lightSetting, R.id.screenParaSetting, R.id.screenOnOff, R.id.wifiSetting,
                R.id.fontDownload, R.id.forward_computer_data};
        Class<?>[] screens = {LightSettingActivity.class, ScreenParamSettingsActivity.class,
                ScreenOnOffSettingsActivity.class, WifiSettingActivity.class, FontDownloadActivity.class,
                ForwardComputerDataActivity.class};
        // Drains what opening the toolbox started, so each loop step sees only its own tile's
        // start.
        nextStartedClass();
        for (int i = 0; i < tiles.length; i++) {
            toolbox.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), nextStartedClass());
        }
    }

    @Test
    public void screenParametersAskForThePasswordFirst() {
        LedApplication.paramPasswordRequired = true;
        ToolboxActivity toolbox = open();
        nextStartedClass();
        toolbox.findViewById(R.id.screenParaSetting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.pvInput);

        // Confirming an empty input sets an error and keeps the dialog open.
        dialog.findViewById(R.id.pvConfirm).performClick();
        assertNotNull(input.getError());
        assertTrue(dialog.isShowing());

        // A wrong password closes the dialog, starts nothing and leaves the flag set. With 168 the
        // screen starts and the flag is cleared, so later clicks go straight through, as in the
        // first test.
        input.setText("123");
        dialog.findViewById(R.id.pvConfirm).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStartedClass());
        assertTrue(LedApplication.paramPasswordRequired);

        toolbox.findViewById(R.id.screenParaSetting).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pvInput)).setText("168");
        dialog.findViewById(R.id.pvConfirm).performClick();
        assertEquals(ScreenParamSettingsActivity.class.getName(), nextStartedClass());
        assertFalse(LedApplication.paramPasswordRequired);
    }

    @Test
    public void lockFlagsGreyOutTheirTiles() {
        LedApplication.wifiSettingLocked = true;
        try {
            ToolboxActivity toolbox = open();
            // The wifi lock greys only the wifi tile, while the parameter lock below greys both
            // tiles.
            assertFalse(toolbox.findViewById(R.id.wifiSetting).isEnabled());
            assertTrue(toolbox.findViewById(R.id.screenParaSetting).isEnabled());
        } finally {
            LedApplication.wifiSettingLocked = false;
        }
        LedApplication.paramSettingLocked = true;
        try {
            ToolboxActivity toolbox = open();
            assertFalse(toolbox.findViewById(R.id.wifiSetting).isEnabled());
            assertFalse(toolbox.findViewById(R.id.screenParaSetting).isEnabled());
        } finally {
            LedApplication.paramSettingLocked = false;
        }
    }

    @Test
    public void keepsTheScreenOnOnlyWhileShown() {
        ActivityController<ToolboxActivity> screen = Robolectric.buildActivity(ToolboxActivity.class).setup();
        // The lock is held once setup has resumed the screen, released after pause and stop, and
        // held again after restart and resume.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        screen.pause().stop();
        assertFalse(lock.isHeld());
        screen.restart().resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void clearScreenReachesTheControllerOrTimesOut() {
        ToolboxActivity toolbox = open();
        toolbox.findViewById(R.id.clearScreen).performClick();
        // Before currentPanel is set here, the tool shows this message and the controller's screen
        // is not cleared.
        assertEquals(toolbox.getString(R.string.please_check_panel_first), shownMessage());
        assertFalse(controller.isScreenCleared());
        ShadowDialog.getLatestDialog().dismiss();

        LedApplication.currentPanel = "TF-M6W V3.4.7";
        toolbox.findViewById(R.id.clearScreen).performClick();
        // With a panel set, the command reaches the controller, cmd_send_ok shows and the button
        // is enabled again.
        idleUntil(() -> toolbox.getString(R.string.cmd_send_ok).equals(shownMessage()));
        assertTrue(controller.isScreenCleared());
        assertTrue(toolbox.findViewById(R.id.clearScreen).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();

        // A stopped controller gives no answer, so the same click ends in the timeout message.
        controller.stop();
        toolbox.findViewById(R.id.clearScreen).performClick();
        idleUntil(() -> toolbox.getString(R.string.commicate_timeout).equals(shownMessage()));
    }
}
