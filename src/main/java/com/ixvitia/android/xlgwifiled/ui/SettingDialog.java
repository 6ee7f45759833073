/*
 * A Dialog subclass that only passes the context and theme to Dialog; its init step is empty.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.app.Dialog;
import android.content.Context;

public class SettingDialog extends Dialog {

    public SettingDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }
    private void init(Context context) {

    }
}
