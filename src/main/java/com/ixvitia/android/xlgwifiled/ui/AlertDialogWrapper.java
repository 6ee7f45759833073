package com.ixvitia.android.xlgwifiled.ui;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;

import com.ixvitia.android.xlgwifiled.R;

class AlertDialogWrapper{
    private Builder dialogBuilder;
    private AlertDialog dialog;
    private int messageResId;

    AlertDialogWrapper(Context context) {
        initDialog(context);
    }

    private void initDialog(Context context) {
        dialogBuilder = new Builder(context);
        dialogBuilder.a(R.string.confirm, null);
        dialogBuilder.a(true);
        dialog = dialogBuilder.b();
        dialog.setCanceledOnTouchOutside(false);
    }

    void setMessageRes(int resId) {
        messageResId = resId;
        dialogBuilder.a(messageResId);
    }
    void setButton(int whichButton,
                          OnClickListener listener) {
        dialogBuilder.a(whichButton, listener);
    }
    void setMessage(String message) {
        dialogBuilder.b(message);
    }
    boolean isShowing() {
        return dialog.isShowing();
    }
    public void show() {
        dialog = dialogBuilder.b();
        dialog.show();
    }
    public void dismiss() {
        dialog.dismiss();
    }
}
