/*
 * Creates a progress dialog with a horizontal bar that is partly transparent, drawn with the app's
 * progress drawable, and closed by the back key but not by touching outside it.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.ixvitia.android.xlgwifiled.R;

public class StyledProgressDialog extends ProgressDialog {
    private Context context;
    public StyledProgressDialog(Context context) {
        super(context);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        this.context = context;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Window alpha 0.8 makes the whole dialog window 80% opaque.
        attributes.alpha = 0.8f;
        getWindow().setAttributes(attributes);
        this.setCanceledOnTouchOutside(false);
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The layer list replaces the default drawable of the horizontal bar chosen just above.
        Drawable drawable = context.getResources().getDrawable(R.drawable.progress_bar_layer_list);
        setProgressDrawable(drawable);
        this.setCancelable(true);
    }

}
