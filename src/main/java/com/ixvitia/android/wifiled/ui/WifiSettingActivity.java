/*
 * Screen for reading and changing the Wi-Fi name and password kept by the LED device. onCreate
 * binds the views, builds the handler and queues a query through ActionDispatcher. The dispatcher
 * later calls run(), which sends either the query or the built settings string, chosen by the
 * static pendingAction, and then resets that field. parseWifiInfo fills both inputs from a reply
 * of the form SID=<name>&PWD=<password>&. Confirm validates the input and queues a submit. Back
 * closes the screen.
 */
package com.ixvitia.android.wifiled.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.protocol.Packet;
import com.ixvitia.android.wifiled.task.ActionDispatcher;
import com.ixvitia.android.wifiled.util.CommandSender;
import com.ixvitia.android.wifiled.util.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.io.UnsupportedEncodingException;

public class WifiSettingActivity extends BaseActivity {

	private static final String TAG = "WifiSettingActivity";
	
	private RelativeLayout rootLayout = null;
	
	private EditText wifiNameInput;
	
	private EditText wifiPasswdInput;
	
	private Button backButton;
	
	/**
	 * Mode values passed to CommandSender.send: modeSet goes with the settings packet and modeGet
	 * with the query.
	 */
	private final int modeSet = 1;
	
	private final int modeGet = 0;
	
	private Handler handler;
	
	private String wifiInfoCommand;
	
	/**
	 * A non-empty password is accepted only at exactly this length. An empty one is allowed.
	 */
	private final int passwordLength = 8;
	
	private void initViews()
	{
		//设置根布局背景
		rootLayout = (RelativeLayout) this.findViewById(R.id.wifiSettingsRelativeLayout);
		GradientDrawable wifiDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.WHITE,Color.LTGRAY});
		rootLayout.setBackgroundDrawable(wifiDrawable);
		wifiNameInput = (EditText) this.findViewById(R.id.inputWifiName);
		wifiPasswdInput = (EditText) this.findViewById(R.id.inputWifiPasswd);
		
		confirmButton = (Button) this.findViewById(R.id.wifiSettingConfirm);
		backButton = (Button) this.findViewById(R.id.wifiSettingBack);
		confirmButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler()
	{
		handler = new SettingHandler(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_settings_layout);
		initViews();
		initHandler();
		requestQuery();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Static, so every instance shares it. It must be written before submit(this), because run()
	 * reads it and then resets it to -1.
	 */
	private static int pendingAction = -1;
	private static final int ACTION_QUERY_WIFI = 10;
	private static final int ACTION_SUBMIT_WIFI = 11;
	
	
	private void requestQuery()
	{
		pendingAction = ACTION_QUERY_WIFI;
		ActionDispatcher.getInstance().submit(this);
	}
	
	@Override
	public void run() {
		super.run();
		switch (pendingAction)
		{
			case ACTION_QUERY_WIFI:
				sendQuery();
				break;
			case ACTION_SUBMIT_WIFI:
				// The command is cleared after sending, so a submit with no newly built command
				// sends nothing.
				if (wifiInfoCommand != null) {
					try {
						sendWifiSettings();
					} catch (UnsupportedEncodingException e) {
						Logger.log(TAG, "not support EncodingException");
					}
					wifiInfoCommand = null;
				}
				break;
		}
		// With -1 no case matches, so a later run() without a new request does nothing.
		pendingAction = -1;
	}
	
	private void sendQuery()
	{
		Packet p = new Packet((byte)0, LedApplication.deviceId);
		CommandSender.send(modeGet, handler, p.encodeRequest());
	}
	
	private void sendWifiSettings() throws UnsupportedEncodingException
	{
		// The settings string goes as UTF-8 bytes in the packet's data section.
		Packet p = new Packet((byte)0, (byte)0, (byte)0, LedApplication.deviceId, wifiInfoCommand.getBytes("UTF-8"));
		CommandSender.send(modeSet, handler, p.encodeWithData());
	}
	
	// Reply carries "...SID=<name>&PWD=<password>&"
	private void parseWifiInfo(byte[] data)
	{
		String content = new String(new Packet().decode(data));
		if (null == content || TextUtils.isEmpty(content)) {
			return;
		}
		Logger.log(TAG, "content length="+content.length());
		int start = content.indexOf("SID");
		if (start != -1) {
			// Skips the four characters of "SID=". Example: in "*#10?SID=Home&PWD=12345678&", SID
			// is at 5, so start is 9. The '&' is 4 further on, so end is 13 and the name is
			// "Home".
			start = start + 4;
			// The value must end with '&'. The index is found within the tail and then shifted
			// back by start.
			int end = content.substring(start).indexOf('&') + start;
			String wifiName = content.substring(start, end);
			if (null != wifiName) {
				Logger.log(TAG, "wifiName=" + wifiName);
				wifiNameInput.setText(wifiName);
			}
			// PWD is searched from the beginning of the whole content, not from after the SID
			// value.
			start = content.indexOf("PWD");
			if (start != -1) {
				start += 4;
				end = content.substring(start).indexOf('&') + start;
				String wifiPasswd = content.substring(start, end);
				if (null != wifiPasswd) {
					Logger.log(TAG, "wifiPasswd received");
					wifiPasswdInput.setText(wifiPasswd);
				}
			}
		}
	}
	
	Button confirmButton;
	
	private void validateAndSubmit()
	{
		// The button stays disabled while validation runs. Each rejecting branch enables it again,
		// and after a successful submit it stays disabled.
		confirmButton.setEnabled(false);
		if (!isReady()) {
			confirmButton.setEnabled(true);
			return;
		}
		String wifiName = wifiNameInput.getText().toString();
		if (wifiName == null) {
			confirmButton.setEnabled(true);
			wifiNameInput.setError(getString(R.string.input_error));
		}
		else {
			// Only the name is trimmed. The password is sent exactly as typed.
			wifiName = wifiName.trim();
			if (TextUtils.isEmpty(wifiName)) {
				confirmButton.setEnabled(true);
				wifiNameInput.setError(getString(R.string.input_error));
			}
			else {
				String wifiPasswd = wifiPasswdInput.getText().toString();
				if (null != wifiPasswd && !TextUtils.isEmpty(wifiPasswd)) {
					if (wifiPasswd.length() != passwordLength) {
						confirmButton.setEnabled(true);
						wifiPasswdInput.setError(getString(R.string.wifi_passwd_len_tips));
						return;
					}
				}
				else {
					wifiPasswd = "";
				}
				// Example: name "Home" and password "12345678" give
				// "*#10?TP=1&SID=Home&PWD=12345678&". An empty password gives "PWD=&".
				wifiInfoCommand = "*#10?TP=1&SID="+wifiName+"&PWD="+wifiPasswd+"&";
				Logger.log(TAG, "tmpWifiInfo SID="+wifiName);
				pendingAction = ACTION_SUBMIT_WIFI;
				// Like the query, this only queues the work; the dispatcher's call to run() does
				// the sending.
				ActionDispatcher.getInstance().submit(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.wifiSettingConfirm:
			validateAndSubmit();
			break;
		case R.id.wifiSettingBack:
			finish();
			break;
		}
	}
}
