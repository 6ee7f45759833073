/*
 * Opens AddProgramActivity as a user does, from MainCtrlUI's program-edit button once the start-up
 * check has found a 128x32 panel. The preview bitmap is read by reflection to see redraws. The
 * first test checks the spinners' lists and the preview size, and follows the preview as the text
 * and choices change. The second sets choices in the play, time, border and align dialogs, closes
 * the editor and checks that a reopened editor shows them all again.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.text.FontLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.LedController;

public class AddProgramActivityTest extends AppTest {

    /** The editor as the main screen's program-edit panel opens it, once its check found a 128x32 panel. */
    static ActivityController<AddProgramActivity> open(LedController controller, int colorType) {
        // colorType sets what the controller reports, and the first test expects 2 to give a
        // three-entry colour spinner.
        controller.setSize(128, 32, colorType);
        // The width is zeroed so the wait below ends only once this launch's check has stored 128
        // again.
        LedApplication.screenWidth = 0;
        MainCtrlUI main = Robolectric.buildActivity(MainCtrlUI.class).setup().get();
        idleUntil(() -> main.loaded && LedApplication.screenWidth == 128);
        main.findViewById(R.id.programEdit).performClick();
        // The click only records the intent, and the editor is built from it, so it gets the same
        // extras the main screen sends.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddProgramActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddProgramActivity.class, intent).setup();
    }

    private static Bitmap preview(AddProgramActivity ui) {
        // The view's private field named bitmap is read by reflection, and a different object
        // there means a new frame was handed to the view.
        return ReflectionHelpers.getField(ui.findViewById(R.id.ledPreview), "bitmap");
    }

    /** Selects a spinner entry and waits for the preview drawn after it. */
    private static void selectAndWait(AddProgramActivity ui, int spinner, int position) {
        Bitmap before = preview(ui);
        ((Spinner) ui.findViewById(spinner)).setSelection(position);
        // The wait compares object identity, so it ends only when a redraw stores a new Bitmap
        // object.
        idleUntil(() -> preview(ui) != before);
    }

    static Dialog openDialog(AddProgramActivity ui, int button) {
        ui.findViewById(button).performClick();
        // getLatestDialog returns the last dialog shown, so the click must open its dialog before
        // this returns.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsListsAndPreviewsTheTextAsItChanges() {
        AddProgramActivity ui = open(controller, 2).get();
        assertEquals(ui.getResources().getStringArray(R.array.effect_array).length,
                ((Spinner) ui.findViewById(R.id.specialSp)).getCount());
        Spinner fonts = (Spinner) ui.findViewById(R.id.fontSp);
        assertEquals(FontLoader.getInstance().getFontNames(true).size(), fonts.getCount());
        assertEquals("[*5X7 ASCII]", fonts.getItemAtPosition(0));
        assertEquals(3, ((Spinner) ui.findViewById(R.id.colorSp)).getCount()); // double colour
        idleUntil(() -> preview(ui) != null);
        assertEquals(192, preview(ui).getWidth()); // 1.5 times the panel
        assertEquals(48, preview(ui).getHeight());

        Bitmap welcome = preview(ui);
        ((EditText) ui.findViewById(R.id.editContent)).setText("LED 123");
        idleUntil(() -> preview(ui) != welcome);
        selectAndWait(ui, R.id.colorSp, 2);
        selectAndWait(ui, R.id.sizeSp, 4);
        selectAndWait(ui, R.id.fontSp, 5);
        // Font position 5 must set the static LedApplication.fontName that the rest of the app
        // shares.
        assertEquals("Sans_serif", LedApplication.fontName);
        // effects that keep moving take no stay time; the others move it off 0
        selectAndWait(ui, R.id.specialSp, 5);
        Spinner delay = (Spinner) ui.findViewById(R.id.delayTimeSp);
        assertFalse(delay.isEnabled());
        assertEquals(0, delay.getSelectedItemPosition());
        selectAndWait(ui, R.id.specialSp, 4);
        assertTrue(delay.isEnabled());
        assertEquals(1, delay.getSelectedItemPosition());
    }

    @Test
    public void dialogsTakeTheirChoicesAndTheEditorKeepsThemForNextTime() {
        ActivityController<AddProgramActivity> editor = open(controller, 3);
        AddProgramActivity ui = editor.get();
        ((EditText) ui.findViewById(R.id.editContent)).setText("Kept");
        ((Spinner) ui.findViewById(R.id.colorSp)).setSelection(6);

        // The timer is confirmed with 3, and the reopened editor later shows 5, so the kept value
        // is raised to that minimum.
        Dialog play = openDialog(ui, R.id.play);
        ((RadioButton) play.findViewById(R.id.playTimer)).setChecked(true);
        ((EditText) play.findViewById(R.id.playTimeInput)).setText("3"); // below the minimum of 5
        play.findViewById(R.id.playConfirm).performClick();

        Dialog time = openDialog(ui, R.id.time);
        ((Spinner) time.findViewById(R.id.timeTypeSpinner)).setSelection(2);
        ((RadioButton) time.findViewById(R.id.singleLineRadioBtn)).setChecked(true);
        ((CheckBox) time.findViewById(R.id.weekSetCheck)).setChecked(true);
        time.findViewById(R.id.timeSetConfirm).performClick();

        Dialog border = openDialog(ui, R.id.border);
        ((CheckBox) border.findViewById(R.id.borderExternalCheck)).setChecked(true);
        ((Spinner) border.findViewById(R.id.borderTypeSpinner)).setSelection(3);
        border.findViewById(R.id.borderSetConfirm).performClick();

        // The align choices change how the text looks, so confirming must redraw the preview and
        // close the dialog.
        Bitmap before = preview(ui);
        Dialog align = openDialog(ui, R.id.align);
        ((RadioButton) align.findViewById(R.id.alignFontBold)).setChecked(true);
        ((RadioButton) align.findViewById(R.id.horizonAlignRight)).setChecked(true);
        ((RadioButton) align.findViewById(R.id.verticalAlignBottom)).setChecked(true);
        ((CheckBox) align.findViewById(R.id.fontRotate)).setChecked(true);
        align.findViewById(R.id.alignConfirm).performClick();
        idleUntil(() -> preview(ui) != before);
        assertFalse(align.isShowing());

        // The editor goes through pause, stop and destroy like a closed screen, and then a new
        // main screen and editor are opened. Every value checked below must come back from what
        // the first editor left.
        editor.pause().stop().destroy();
        AddProgramActivity again = open(controller, 3).get();
        assertEquals("Kept", ((EditText) again.findViewById(R.id.editContent)).getText().toString());
        assertEquals(6, ((Spinner) again.findViewById(R.id.colorSp)).getSelectedItemPosition());
        play = openDialog(again, R.id.play);
        assertTrue(((RadioButton) play.findViewById(R.id.playTimer)).isChecked());
        assertEquals("5", ((EditText) play.findViewById(R.id.playTimeInput)).getText().toString());
        // Each dialog is cancelled after reading, so the next openDialog finds the new one as the
        // latest.
        play.cancel();
        time = openDialog(again, R.id.time);
        assertEquals(2, ((Spinner) time.findViewById(R.id.timeTypeSpinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) time.findViewById(R.id.singleLineRadioBtn)).isChecked());
        assertTrue(((CheckBox) time.findViewById(R.id.weekSetCheck)).isChecked());
        time.cancel();
        border = openDialog(again, R.id.border);
        assertTrue(((CheckBox) border.findViewById(R.id.borderExternalCheck)).isChecked());
        assertEquals(3, ((Spinner) border.findViewById(R.id.borderTypeSpinner)).getSelectedItemPosition());
        border.cancel();
        align = openDialog(again, R.id.align);
        // Bold, right, bottom and rotate must all come back checked in the reopened align dialog.
        for (int id : new int[]{R.id.alignFontBold, R.id.horizonAlignRight, R.id.verticalAlignBottom, R.id.fontRotate}) {
            assertTrue(((CompoundButton) align.findViewById(id)).isChecked());
        }
    }
}
