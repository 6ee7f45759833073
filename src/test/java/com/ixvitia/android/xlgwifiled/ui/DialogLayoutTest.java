/*
 * Opens the password, manual-connect and program-editor dialogs under Robolectric's native
 * graphics, where views are really measured and text is really broken into lines. It then checks
 * that each named view lies wholly inside the visible window and that no line of text ends in the
 * middle of a word. The password and manual-connect steps are shared by the portrait and landscape
 * tests; only portrait goes on to the editor's time, border and align dialogs. Each dialog is
 * dismissed before the next one opens, so the latest dialog is always the one being checked.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs in the window sizes their screens set, at the host's default screen (320x470 dp). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogLayoutTest extends AppTest {

    /** Each view wholly on screen, and no text in the window broken inside a word. */
    private static void assertShown(View window, int... ids) {
        // Runs pending main-thread work first, so a dialog that was just shown has been laid out
        // before its sizes are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            View view = window.findViewById(id);
            Rect rect = new Rect();
            String name = view.getResources().getResourceEntryName(id);
            // A view cut off by the window's edge has a visible rect smaller than its own size,
            // and a view with no height is not shown at all; both fail, with the view's resource
            // name as the message.
            assertTrue(name, view.getGlobalVisibleRect(rect) && view.getHeight() > 0
                    && rect.width() == view.getWidth() && rect.height() == view.getHeight());
        }
        assertNoBrokenWord(window);
    }

    private static void assertNoBrokenWord(View view) {
        if (view instanceof TextView && ((TextView) view).getLayout() != null) {
            CharSequence text = ((TextView) view).getText();
            Layout layout = ((TextView) view).getLayout();
            // The last line is skipped because only breaks between lines matter, and for every
            // earlier line the line end is a valid index into the text. For example, "brightness"
            // broken as "brigh|tness" has letters at end-1 and end, so it fails.
            for (int line = 0; line < layout.getLineCount() - 1; line++) {
                int end = layout.getLineEnd(line);
                assertFalse(text.toString(), Character.isLetter(text.charAt(end - 1)) && Character.isLetter(text.charAt(end)));
            }
        }
        // Recursion over the children reaches every TextView in the window, however deeply it is
        // nested.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertNoBrokenWord(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void openPasswordAndManualConnect() {
        // Set before the toolbox opens, so that clicking the screen-parameter button brings up the
        // password dialog that the next check expects.
        LedApplication.paramPasswordRequired = true;
        ToolboxActivity toolbox = Robolectric.buildActivity(ToolboxActivity.class).setup().get();
        toolbox.findViewById(R.id.screenParaSetting).performClick();
        assertShown(latestDialog(), R.id.pvInput, R.id.pvConfirm, R.id.pvCancel);
        ShadowDialog.getLatestDialog().dismiss();

        MainCtrlUI main = Robolectric.buildActivity(MainCtrlUI.class).setup().get();
        // The manual-connect dialog is opened only after the main screen has finished loading.
        idleUntil(() -> main.loaded);
        main.showManualConnectDialog();
        assertShown(latestDialog(), R.id.ipInput, R.id.manualConnectConfirm, R.id.manualConnectCancel);
    }

    @Test
    public void portraitDialogsShowTheirButtons() {
        openPasswordAndManualConnect();
        // The manual-connect dialog is still open from the shared steps, so portrait also checks
        // its port and panel-id fields.
        assertShown(latestDialog(), R.id.ipportInput, R.id.panelIdInput);

        AddProgramActivity editor = AddProgramActivityTest.open(controller, 1).get();
        assertShown(editor.getWindow().getDecorView(), R.id.border);
        int[][] dialogs = {{R.id.time, R.id.timeSetConfirm, R.id.timeSetCancel},
                {R.id.border, R.id.borderSetConfirm, R.id.borderSetCancel},
                {R.id.align, R.id.alignConfirm, R.id.alignCancel}};
        for (int[] dialog : dialogs) {
            Dialog shown = AddProgramActivityTest.openDialog(editor, dialog[0]);
            assertShown(shown.getWindow().getDecorView(), dialog[1], dialog[2]);
            shown.dismiss();
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeDialogsShowTheirButtons() {
        // Landscape checks only the shared password and manual-connect dialogs.
        openPasswordAndManualConnect();
    }
}
