/*
 * Reads and changes the Wi-Fi name and password stored on the LED device. On start it sends a
 * query and, if the reply succeeds, parses the SID and PWD values into the two input fields.
 * Confirm checks the input, builds a string of key=value pairs in the same format, and sends it in
 * a command frame. Both socket exchanges run on an IO thread and pass their results back on the
 * main thread.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.network.LedSocket;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WifiSettingActivity extends BaseActivity {
    private EditText wifiNameInput, wifiPasswdInput;
    private Button confirmButton;

    /**
     * subscribeOn puts the map step, with its blocking send and receive, on an IO thread. The
     * string becomes bytes in the platform default charset before it is wrapped in the command
     * frame.
     */
    private void sendWifiInfo(String wifiInfo) {
        Observable
                .just(wifiInfo)
                .map(new Func1<String, Integer>() {
                    @Override
                    public Integer call(String s) {
                        byte[] data = s.getBytes();
                        CommandFrame cf = new CommandFrame(
                                (byte) 0, (byte) 0, (byte) 0,
                                LedApplication.deviceId, data);
                        LedSocket mConn = LedSocket.getInstance();
                        mConn.setReceiveTimeout(false);
                        return ColorUtil.getResultCode(mConn.sendAndReceive(cf.setWifiCommand()));
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer result) {
                        // The confirm button is enabled again on every result; codes outside the
                        // four listed show no dialog.
                        confirmButton.setEnabled(true);
                        // result codes: 111 exception, 112 timeout, 113 ok, 114 failed
                        switch (result) {
                            case 113:
                                showDialog(R.string.set_ok, 0,
                                        true, null);
                                break;
                            case 114:
                                showDialog(R.string.set_failed, 0,
                                        false, null);
                                break;
                            case 112:
                                showDialog(R.string.commicate_timeout, 0,
                                        false, null);
                                break;
                            case 111:
                                showDialog(R.string.commicate_exception,
                                        0, false, null);
                                break;
                        }
                    }
                });
    }

    /**
     * Reads values of the form KEY=value& from the reply payload. With
     * "TP=1&SID=Shop&PWD=12345678&", "SID" is found at 5, the name starts at 9 and the next '&' is
     * 4 further on, giving "Shop". The +4 skips the three key letters and the '='. If no '&'
     * follows, the negative end index makes substring throw, and the catch leaves the fields as
     * they were. The password is parsed only when a SID is found.
     */
    private void parseWifiInfo(byte[] res) {
        try {
            String content = new String(new CommandFrame().extractPayload(res));
            if (TextUtils.isEmpty(content)) {
                return;
            }
            Logger.debug("WifiSettingActivity", "content length=" + content.length());
            int startIndex = content.indexOf("SID");
            if (startIndex != -1) {
                startIndex += 4;
                int endIndex = content.substring(startIndex).indexOf('&');
                String name = content.substring(startIndex, startIndex + endIndex);
                Logger.debug("WifiSettingActivity", "wifiName=" + name);
                wifiNameInput.setText(name);
                startIndex = content.indexOf("PWD");
                if (startIndex != -1) {
                    startIndex += 4;
                    endIndex = content.substring(startIndex).indexOf('&');
                    String password = content
                            .substring(startIndex, startIndex + endIndex);
                    Logger.debug("WifiSettingActivity", "wifiPasswd length=" + password.length());
                    wifiPasswdInput.setText(password);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        int[] colors = {Color.WHITE, Color.LTGRAY};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        findViewById(R.id.wifiSettingsRelativeLayout).setBackgroundDrawable(gd);

        wifiNameInput = (EditText) findViewById(R.id.inputWifiName);
        wifiPasswdInput = (EditText) findViewById(R.id.inputWifiPasswd);

        confirmButton = (Button) findViewById(R.id.wifiSettingConfirm);
        Button cancelButton = (Button) findViewById(R.id.wifiSettingBack);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void submitWifiSettings() {
        try {
            // The button is disabled to block repeated submits, and every early return below
            // enables it again.
            confirmButton.setEnabled(false);
            if (!checkConnection()) {
                confirmButton.setEnabled(true);
                return;
            }
            String wifiName = wifiNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(wifiName)) {
                confirmButton.setEnabled(true);
                wifiNameInput.setError(getString(R.string.input_error));
                return;
            }
            // The limit counts bytes in the default encoding, so names with multi-byte characters
            // reach the 16-byte limit with fewer characters.
            if (wifiName.getBytes().length > 16) {
                confirmButton.setEnabled(true);
                wifiNameInput.setError(this.getString(R.string.wifi_name_len_tips));
                return;
            }

            String wifiPasswd = wifiPasswdInput.getText().toString();
            // An empty password is allowed and is sent as an empty PWD value; any other password
            // must be exactly 8 characters.
            if (TextUtils.isEmpty(wifiPasswd)) {
                wifiPasswd = "";
            } else if (wifiPasswd.length() != 8) {
                confirmButton.setEnabled(true);
                wifiPasswdInput.setError(getString(R.string.wifi_passwd_len_tips));
                return;
            }
            String end = "&";
            StringBuilder builder = new StringBuilder();
            // This builds "*#10?TP=1&SID=<name>&PWD=<password>&", the same key=value& layout that
            // parseWifiInfo reads back.
            builder.append("*#10?");
            builder.append("TP").append("=").append("1").append(end);
            builder.append("SID").append("=").append(wifiName).append(end);
            builder.append("PWD").append("=").append(wifiPasswd).append(end);
            String wifiInfo = builder.toString();
            Logger.debug("WifiSettingActivity", "tmpWifiInfo SID=" + wifiName);

            sendWifiInfo(wifiInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is passed on only when its result code is 113; any other code completes with no
     * value, so the input fields stay empty.
     */
    private void loadWifiInfo() {
        Observable.create(new Observable.OnSubscribe<byte[]>() {
            @Override
            public void call(Subscriber<? super byte[]> subscriber) {
                CommandFrame cf = new CommandFrame((byte) 0,
                        LedApplication.deviceId);

                LedSocket mConn = LedSocket.getInstance();
                mConn.setReceiveTimeout(false);
                byte[] res = mConn.sendAndReceive(cf.queryWifiCommand());
                if (ColorUtil.getResultCode(res) == 113) {
                    subscriber.onNext(res);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<byte[]>() {
              @Override
              public void call(byte[] bytes) {
                  parseWifiInfo(bytes);
              }
          });
    }
    @Override
    public void onClick(View v) {

        // BaseActivity's onClick runs first, before this screen handles its own two buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.wifiSettingConfirm:
                submitWifiSettings();
                break;
            case R.id.wifiSettingBack:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        setupToolbar();
        initViews();
        // The query runs after initViews because parseWifiInfo writes into the input fields found
        // there.
        loadWifiInfo();
    }
}
