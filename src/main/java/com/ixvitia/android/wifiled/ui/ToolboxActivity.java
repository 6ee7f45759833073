/*
 * Shows the toolbox menu for the LED controller. Each tile's click goes through onClick, which
 * takes one of three paths. Most tiles open another activity with CommandSender.openActivity. The
 * screen-parameter tile first asks for a password when LedApplication.D is true. The clear-screen
 * tile hands this activity to the ActionDispatcher singleton once isConnected() passes. onCreate
 * wires the views and builds the handler, and run() sends an info query that uses that handler, so
 * onCreate must finish before run() is called.
 */
package com.ixvitia.android.wifiled.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.control.ActionDispatcher;
import com.ixvitia.android.wifiled.protocol.Packet;
import com.ixvitia.android.wifiled.util.CommandSender;
import com.ixvitia.android.xlgwifiled.R;

public class ToolboxActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private final String TAG = "MainCtrlUI";

    private RelativeLayout rootLayout;
    private LinearLayout screenOnOffLayout;
    private LinearLayout lightSettingLayout;
    private LinearLayout screenParaLayout;
    private LinearLayout wifiSettingLayout;
    private LinearLayout fontDownloadLayout;
    LinearLayout clearScreenLayout;
    private Button backButton;
    /**
     * Built in onCreate. requestPanelInfo passes it to CommandSender.send, so it must be set
     * before run() executes.
     */
    private Handler handler;

    private final int MODE_LIGHT = 0;
    private final int MODE_SCREEN = 1;
    private final int MODE_WIFI = 2;

    private final String DEFAULT_PASSWORD = "168";

    /**
     * Looks up every tile and the back button, then paints the root with a white-to-light-gray
     * diagonal gradient. All their clicks go to this activity's onClick.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) this.findViewById(R.id.toolBoxRelativeLayout);
        lightSettingLayout = (LinearLayout) this.findViewById(R.id.lightSetting);
        screenParaLayout = (LinearLayout) this.findViewById(R.id.screenParaSetting);
        screenOnOffLayout = (LinearLayout) this.findViewById(R.id.screenOnOff);
        wifiSettingLayout = (LinearLayout) this.findViewById(R.id.wifiSetting);
        fontDownloadLayout = (LinearLayout) this.findViewById(R.id.fontDownload);
        clearScreenLayout = (LinearLayout) this.findViewById(R.id.clearScreen);
        backButton = (Button) this.findViewById(R.id.backHome);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { Color.WHITE,
                Color.LTGRAY });
        rootLayout.setBackgroundDrawable(gradientDrawable);

        lightSettingLayout.setOnClickListener(this);
        screenParaLayout.setOnClickListener(this);
        screenOnOffLayout.setOnClickListener(this);
        wifiSettingLayout.setOnClickListener(this);
        fontDownloadLayout.setOnClickListener(this);
        clearScreenLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new ToolboxHandler(this);
    }

    /**
     * Builds a packet with command byte 0x00 and sends the bytes from buildInfoQuery through
     * CommandSender, with code 0 and this activity's handler.
     */
    private void requestPanelInfo() {
        Packet packet = new Packet((byte) 0X00, LedApplication.d);
        CommandSender.send(0, handler, packet.buildInfoQuery());
    }

    /**
     * Sizes the dialog from the screen metrics before showing it; on a 1080 x 1920 display it is
     * 864 px wide and 480 px tall. The back key can cancel it, but a touch outside cannot. The
     * chosen mode travels with the input field into PasswordConfirmListener, which handles the
     * confirm press.
     */
    private void showPasswordDialog(final int mode) {
        final PasswordDialog dialog = new PasswordDialog(this, R.style.setting_dialog);
        dialog.setContentView(R.layout.passwd_verify_dialog_layout);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        lp.width = (int)(displayMetrics.widthPixels * 0.8); // 宽度
        lp.height = (int) (displayMetrics.heightPixels * 1.00 / 4); // 高度
        window.setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        final EditText pvInput = (EditText) dialog.findViewById(R.id.pvInput);
        Button pvConfirm = (Button) dialog.findViewById(R.id.pvConfirm);
        Button pvCancel = (Button) dialog.findViewById(R.id.pvCancel);
        pvConfirm.setOnClickListener(new PasswordConfirmListener(this, pvInput, mode, dialog));
        pvCancel.setOnClickListener(new PasswordCancelListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wifiSetting:
            CommandSender.openActivity(ToolboxActivity.this, WifiSettingActivity.class);
            break;

        case R.id.fontDownload:
            CommandSender.openActivity(ToolboxActivity.this, FontDownloadActivity.class);
            break;

        case R.id.screenParaSetting:
            // When LedApplication.D is true the settings screen is not opened here. The password
            // dialog takes over with MODE_SCREEN.
            if (LedApplication.D) {
                showPasswordDialog(MODE_SCREEN);
                return;
            }
            CommandSender.openActivity(ToolboxActivity.this, ScreenParaSettingsActivity.class);
            break;

        case R.id.screenOnOff:
            CommandSender.openActivity(ToolboxActivity.this, ScreenOnOffSettingsActivity.class);
            break;

        case R.id.lightSetting:
            CommandSender.openActivity(ToolboxActivity.this, LightSettingActivity.class);
            break;

        case R.id.backHome:
            CommandSender.openActivity(ToolboxActivity.this, MainCtrlUI.class);
            break;

        case R.id.clearScreen:
            // The tile is disabled before the connection check so a second tap cannot dispatch
            // again. It is enabled again only when there is no connection.
            clearScreenLayout.setEnabled(false);
            if (!isConnected()) {
                clearScreenLayout.setEnabled(true);
                break;
            }
            // The dispatcher gets this activity itself as its argument.
            ActionDispatcher.getInstance().dispatch(this);
            break;

        default:
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbox_layout);
        initViews();
        initHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void run() {
        super.run();
        // The base class work runs first, then the panel is queried for its info.
        requestPanelInfo();
    }
}
