/*
 * Wraps a support-library AlertDialog builder so callers can set a message and one positive
 * button, then show it. The setters only change the builder, and each show() builds a fresh dialog
 * from it, so changes made after an earlier show() take effect on the next one. isShowing() and
 * dismiss() act on whichever dialog was built most recently.
 */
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
        dialogBuilder.setPositiveButton(R.string.confirm, null);
        dialogBuilder.setCancelable(true);
        // A dialog is built up front, so isShowing() and dismiss() have an object to work on even
        // before the first show().
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
    }

    void setMessageRes(int resId) {
        messageResId = resId;
        dialogBuilder.setMessage(messageResId);
    }
    void setButton(int textId,
                          OnClickListener listener) {
        dialogBuilder.setPositiveButton(textId, listener);
    }
    void setMessage(String message) {
        dialogBuilder.setMessage(message);
    }
    boolean isShowing() {
        return dialog.isShowing();
    }
    public void show() {
        // The dialog is rebuilt here because the setters only change the builder and would not
        // reach a dialog that was already created.
        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    public void dismiss() {
        dialog.dismiss();
    }
}
