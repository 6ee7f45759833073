/*
 * Shows the toolbox screen, a set of items that each open a settings activity or send a
 * clear-screen command to the LED device. Static flags on LedApplication decide which items are
 * disabled, and whether the screen-parameter item first asks for a password. The clear-screen item
 * sends its command on an IO thread and gets the result code back on the main thread.
 * onCommandResult then turns that code into a dialog and enables the item again.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.network.LedSocket;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ToolboxActivity extends BaseActivity{
    private final int typeOne = 1;
    private final int typeTwo = 2;
    /**
     * The password dialog compares what the user types with this value exactly; only a match opens
     * the screen-parameter settings.
     */
    private final String password = "168";
    private LinearLayout clearScreenLayout;
    // result codes: 111 exception, 112 timeout, 113 ok, 114 failed
    private void onCommandResult(int result) {
        // This enables the clear-screen item again after onClick disabled it; unknown codes reach
        // the default branch and only re-enable it.
        clearScreenLayout.setEnabled(true);
        switch (result) {
            case 113:
                showDialog(R.string.cmd_send_ok, 0, true, null);
                break;
            case 112:
                showDialog(R.string.commicate_timeout, 0, false, null);
                break;
            case 111:
                showDialog(R.string.commicate_exception, 0, false, null);
                break;
            case 114:
                showDialog(R.string.cmd_send_failed, 0, false, null);
                break;
            default:
                break;
        }

    }
    /**
     * Builds the password dialog from a layout and wires its buttons; type chooses what a correct
     * password unlocks, and only typeOne has an action.
     */
    private void showPasswordDialog(final int type) {
        final SettingDialog dialog = new SettingDialog(this, R.style.setting_dialog);
        dialog.setContentView(R.layout.passwd_verify_dialog_layout);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The dialog takes 80% of the display width and a quarter of its height; on a 1080x1920
        // display that gives 864x480 pixels.
        lp.width = (int) (0.8 * dm.widthPixels);
        lp.height = (int) (1.0 * dm.heightPixels / 4);
        window.setAttributes(lp);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        final EditText passwordInput = (EditText) dialog.findViewById(R.id.pvInput);
        Button confirm = (Button) dialog.findViewById(R.id.pvConfirm);
        Button cancel = (Button) dialog.findViewById(R.id.pvCancel);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pass = passwordInput.getText().toString();
                // An empty entry keeps the dialog open with an error on the field; any non-empty
                // entry closes it whether or not it matches.
                if (TextUtils.isEmpty(pass)) {
                    passwordInput.setError(ToolboxActivity.this.getString(R.string.input_error));
                } else {
                    if (password.equals(pass)) {
                        switch (type) {
                            case typeOne:
                                // Clearing the static flag makes later taps on the
                                // screen-parameter item skip the password dialog, until something
                                // sets the flag again.
                                LedApplication.paramPasswordRequired = false;
                                AppHelper.startActivityOfClass(ToolboxActivity.this, ScreenParamSettingsActivity.class);
                                break;
                            default:
                                break;
                        }
                    }
                    // A wrong password also lands here, so the dialog closes without any message.
                    dialog.cancel();
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    private void initViews() {
        RelativeLayout toolBox = (RelativeLayout) findViewById(R.id.toolBoxRelativeLayout);
        LinearLayout lightSettingView = (LinearLayout) findViewById(R.id.lightSetting);
        LinearLayout screenParaSettingView = (LinearLayout) findViewById(R.id.screenParaSetting);
        LinearLayout screenOnOffView = (LinearLayout) findViewById(R.id.screenOnOff);
        LinearLayout wifiSettingView = (LinearLayout) findViewById(R.id.wifiSetting);
        LinearLayout fontDownloadView = (LinearLayout) findViewById(R.id.fontDownload);
        clearScreenLayout = (LinearLayout) findViewById(R.id.clearScreen);
        LinearLayout forwardDataToComputerSetting = (LinearLayout) findViewById(R.id.forward_computer_data);
        int[] colors = {Color.WHITE, Color.LTGRAY};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        // Gives the background a white-to-light-grey gradient running from top left to bottom
        // right.
        toolBox.setBackgroundDrawable(gd);

        lightSettingView.setOnClickListener(this);
        // A locked item is disabled and never gets a listener, so taps on it do nothing.
        if (LedApplication.paramSettingLocked) {
            screenParaSettingView.setEnabled(false);
        } else {
            screenParaSettingView.setOnClickListener(this);
        }
        screenOnOffView.setOnClickListener(this);
        fontDownloadView.setOnClickListener(this);
        clearScreenLayout.setOnClickListener(this);
        forwardDataToComputerSetting.setOnClickListener(this);

        // Any one of these four flags is enough to disable the Wi-Fi item.
        if (LedApplication.wifiSettingDisabled
                || LedApplication.wifiSettingBlocked
                || LedApplication.wifiSettingLocked
                || LedApplication.paramSettingLocked) {
            wifiSettingView.setEnabled(false);
        } else {
            wifiSettingView.setOnClickListener(this);
        }

    }
    private void sendClearScreen() {
        // The blocking socket exchange runs on an IO thread; observeOn moves the single result
        // code to the main thread, because onCommandResult touches views.
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                CommandFrame cf = new CommandFrame((byte) 0,
                        LedApplication.deviceId);
                LedSocket mConn = LedSocket.getInstance();
                mConn.setReceiveTimeout(false);
                // ColorUtil.getResultCode turns the raw reply into one of the codes listed above
                // onCommandResult.
                int res = ColorUtil.getResultCode(mConn.sendAndReceive(cf.clearScreenCommand()));
                subscriber.onNext(res);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Integer>() {
              @Override
              public void call(Integer result) {
                  onCommandResult(result);
              }
          });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lightSetting:
                AppHelper.startActivityOfClass(this, LightSettingActivity.class);
                break;
            case R.id.screenParaSetting:
                if (LedApplication.paramPasswordRequired) {
                    showPasswordDialog(typeOne);
                } else {
                    AppHelper.startActivityOfClass(this, ScreenParamSettingsActivity.class);
                }
                break;
            case R.id.screenOnOff:
                AppHelper.startActivityOfClass(this, ScreenOnOffSettingsActivity.class);
                break;
            case R.id.fontDownload:
                AppHelper.startActivityOfClass(this, FontDownloadActivity.class);
                break;
            case R.id.clearScreen:
                // The item is disabled before the connection check to block repeated taps; a
                // failed check enables it again, and otherwise onCommandResult does.
                clearScreenLayout.setEnabled(false);
                if (!checkConnection()) {
                    clearScreenLayout.setEnabled(true);
                    return;
                }
                sendClearScreen();
                break;
            case R.id.wifiSetting:
                AppHelper.startActivityOfClass(this, WifiSettingActivity.class);
                break;
            case R.id.forward_computer_data:
                AppHelper.startActivityOfClass(this, ForwardComputerDataActivity.class);
                break;
            default:
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, because initViews looks up its views by id.
        setContentView(R.layout.activity_toolbox);
        setupToolbar();
        initViews();
    }

}
