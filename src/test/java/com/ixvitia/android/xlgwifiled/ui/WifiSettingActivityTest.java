/*
 * Checks the wifi settings screen against the name and password the test controller holds. The
 * screen reads them on open, so each test first waits until the name field is filled. Confirming
 * checks the input first and sends only when it passes. The button is enabled again once the
 * controller has answered.
 */
package com.ixvitia.android.xlgwifiled.ui;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import com.ixvitia.android.xlgwifiled.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WifiSettingActivityTest extends SettingsScreenTest {

    @Test
    public void showsTheControllersWifiAndSetsANewOne() {
        WifiSettingActivity ui = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
        EditText name = (EditText) ui.findViewById(R.id.inputWifiName);
        EditText password = (EditText) ui.findViewById(R.id.inputWifiPasswd);
        Button confirm = (Button) ui.findViewById(R.id.wifiSettingConfirm);
        // These are the controller's values before any change.
        idleUntil(() -> name.getText().toString().equals("LED-WIFI"));
        assertEquals("88888888", password.getText().toString());

        // 13 bytes together, which make the query's reply frame 35 bytes long
        name.setText("Shop1");
        password.setText("abcdefgh");
        confirm.performClick();
        idleUntil(confirm::isEnabled);
        assertEquals(ui.getString(R.string.set_ok), dialogMessage());
        assertEquals("Shop1 abcdefgh", controller.getWifiName() + " " + controller.getWifiPassword());

        // A new screen reads the values back from the controller, so the write is seen from end to
        // end.
        WifiSettingActivity reopened = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
        EditText readName = (EditText) reopened.findViewById(R.id.inputWifiName);
        idleUntil(() -> readName.getText().toString().equals("Shop1"));
        assertEquals("abcdefgh", ((EditText) reopened.findViewById(R.id.inputWifiPasswd)).getText().toString());
    }

    @Test
    public void refusesABadNameOrPasswordAsItChecksThem() {
        WifiSettingActivity ui = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
        EditText name = (EditText) ui.findViewById(R.id.inputWifiName);
        EditText password = (EditText) ui.findViewById(R.id.inputWifiPasswd);
        idleUntil(() -> name.getText().length() > 0);
        // a blank name, 6 characters that are 18 bytes as sent (12 in GBK), a password of 7 characters
        Object[][] refused = {{" ", "", name, R.string.input_error},
                {"无线网络名称", "", name, R.string.wifi_name_len_tips},
                {"Shop", "1234567", password, R.string.wifi_passwd_len_tips}};
        // Each row holds the name, the password, the field that must get the error, and the
        // expected message id.
        for (Object[] input : refused) {
            name.setText((String) input[0]);
            password.setText((String) input[1]);
            ui.findViewById(R.id.wifiSettingConfirm).performClick();
            EditText field = (EditText) input[2];
            assertEquals(ui.getString((Integer) input[3]), field.getError().toString());
            // Clearing the error keeps a later row from passing on the error left by an earlier
            // one.
            field.setError(null);
        }
        // None of the refused inputs reached the controller.
        assertEquals("LED-WIFI", controller.getWifiName());

        // Five of these characters are 15 bytes as sent, against 18 for six, and are accepted. An
        // empty password is accepted too, though one of 7 characters is refused.
        name.setText("无线网络名");
        password.setText("");
        ui.findViewById(R.id.wifiSettingConfirm).performClick();
        idleUntil(() -> ui.findViewById(R.id.wifiSettingConfirm).isEnabled());
        assertEquals("无线网络名", controller.getWifiName());
        assertEquals("", controller.getWifiPassword());
    }
}
