package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainCtrlUITest extends AppTest {

    private MainCtrlUI launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainCtrlUI) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    private static AlertDialog notFoundDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void startsOnItsPanelsAndEndsOnNotFoundWithNoController() throws Exception {
        controller.stop();
        MainCtrlUI ui = launch();
        for (int id : new int[]{R.id.checkPanel, R.id.programEdit, R.id.calibrateTime, R.id.toolbox, R.id.bigLogo}) {
            assertEquals(View.VISIBLE, ui.findViewById(id).getVisibility());
        }
        idleUntil(() -> notFoundDialog() != null);
        assertTrue(ui.checkPanel.isEnabled());
    }

    @Test
    public void findsTheCardAtStartAndOnTheLogo() throws Exception {
        MainCtrlUI ui = launch();
        idleUntil(() -> ui.loaded && LedApplication.screenWidth == 64);
        assertEquals("TF-M6W V3.4.7", LedApplication.currentPanel);
        assertEquals(ui.getString(R.string.card_found, "TF-M6W V3.4.7"), ui.statusBar.getText().toString());
        assertEquals(32, LedApplication.screenHeight);
        assertEquals(1, LedApplication.colorType);
        assertTrue(ui.checkConnection());

        controller.setSize(128, 16, 2);
        ui.findViewById(R.id.bigLogo).performClick();
        idleUntil(() -> LedApplication.screenWidth == 128);
        assertEquals(16, LedApplication.screenHeight);
        assertEquals(2, LedApplication.colorType);
    }
}
