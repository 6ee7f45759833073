package com.ixvitia.android.xlgwifiled.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bean.LighterCfgBean;
import com.ixvitia.android.xlgwifiled.bean.LighterTimerBean;
import com.ixvitia.android.xlgwifiled.protocol2.LightPresenter;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Settings screen for manual, timer and auto light modes. It keeps a 32-byte settings block that
 * mirrors bytes 80 to 111 of the panel info. Work is deferred by setting the static pending code
 * and handing this activity to ExecutorHelper, with run doing the step. The controller is read and
 * written through a LightPresenter, whose view is the ResponseHandler.
 */
public class LightSettingActivity extends BaseActivity {
	/**
	 * tag for logger
	 */
	private final String tag = "LightSettingActivity";
	private final int MODE_TIMER = 0x03;
	/**
	 * Settings offset in panel info buffer
	 */
	private final int PANEL_OFFSET = 80;
	/**
	 * setting parameters send buffer
	 */
	private final int SETTING_BUFFER_SIZE = 32;
	/**
	 * manual mode
	 */
	private final int MODE_MANUAL = 0x00;	
	/**
	 * auto mode
	 */
	private final int MODE_AUTO	= 0x01;
	/**
	 * timer mode
	 */
	private final int MODE_TIMER_TAB = 0x02;
	/**
	 * panel info buffer size
	 */
	private final int PANEL_BUFFER_SIZE = 112;
	private final int UNUSED_SIZE = 124;
	private final int TIMER_SLOT_COUNT = 5;
	/**
	 * Not Value
	 */
	private final int NO_VALUE = -1;	
	/**
	 * Light Off Value
	 */
	private final int OFF_VALUE = 0x00;
	/**
	 * default light value
	 */
	private final int DEFAULT_LIGHT_VALUE = 15;	
	/**
	 * head size
	 */
	private final int HEADER_SIZE = 4;
	/**
	 * cmd type manual
	 */
	private final int CMD_MANUAL = 1;
	/**
	 * cmd type timer
	 */
	private final int CMD_TIMER = 2;
	/**
	 * cmd type auto
	 */
	private final int CMD_AUTO = 3;
	/**
	 * default sensitivity spinner index
	 */
	private final int DEFAULT_SENSITIVITY = 9;
	/**
	 * relative layout
	 */
	private RelativeLayout rootLayout;
	/**
	 * mode tab manual
	 */
	private TextView manualTab;
	/**
	 * mode tab timer
	 */
	private TextView timerTab;
	/**
	 * mode tab auto
	 */
	private TextView autoTab;
	/**
	 * mode tab manual layout
	 */
	private RelativeLayout manualLayout;
	/**
	 * mode tab timer layout
	 */
	private RelativeLayout timerLayout;
	/**
	 * mode tab auto layout
	 */
	private RelativeLayout autoLayout;
	/**
	 * manual setting light value spinner
	 */
	Spinner lightValueSpinner;
	Button manualConfirmButton;
	private Button manualBackButton;
	/**
	 * time number choice one setting
	 */
	CheckBox numberOneCheckBox;
	/**
	 * time light value choice one spinner
	 */
	Spinner numberOneValueSpinner;
	/**
	 * time choice one start time
	 */
	EditText numberOneStartEdit;
	/**
	 * time choice one end time
	 */
	EditText numberOneEndEdit;
	/**
	 * time number choice two setting
	 */
	CheckBox numberTwoCheckBox;
	/**
	 * time light value choice two spinner
	 */
	Spinner numberTwoValueSpinner;
	/**
	 * time choice two start time
	 */
	EditText numberTwoStartEdit;
	/**
	 * time choice two end time
	 */
	EditText numberTwoEndEdit;
	/**
	 * time number choice three setting
	 */
	CheckBox numberThreeCheckBox;
	/**
	 * Time light value choice three spinner
	 */
	Spinner numberThreeValueSpinner;
	/**
	 * Time choice three start time
	 */
	EditText numberThreeStartEdit;
	/**
	 * time choice three end time
	 */
	EditText numberThreeEndEdit;
	
	Button timerConfirmButton;
	private Button timerBackButton;
	/**
	 * sensitivity value spinner
	 */
	Spinner sensitivityValueSpinner;
	
	Button autoConfirmButton;
	private Button autoBackButton;
	private Handler handler;
	private LightPresenter presenter;
	/**
	 * setting parameters send buffer
	 */
	private byte[] settingBuffer;
	/**
	 * panel info buffer
	 */
	private byte[] panelInfoBuffer;
	/**
	 * received notification
	 */
	byte[] receivedBuffer;
	/**
	 * not used
	 */
	int pendingCount;
	/**
	 * pending option, -1 if nothing is pending
	 */
	static int pending = -1;
	
	/**
	 * save user settings
	 */
	final void saveSettings(String lightAllModeStr, 
			String allLightValueStr,
			String[] firstStr,
			String[] secondStr,
			String[] thirdStr,
			String sensitivityValueStr){
		// getPreferences is private to this activity; these keys must match loadSavedSettings.
		SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("lightSetMode", lightAllModeStr);
		edit.putString("lightValue", allLightValueStr);
		
		// A null slot array leaves that slot's saved values unchanged. A non-null one needs four
		// entries: checked flag, light value, start, end.
		if (firstStr != null) {
			edit.putString("is1Checked",firstStr[0]);
			edit.putString("time1LightValue",firstStr[1]);
			edit.putString("startTime1",firstStr[2]);
			edit.putString("endTime1",firstStr[3]);
		}
		
		if (secondStr != null) {
			edit.putString("is2Checked",secondStr[0]);
			edit.putString("time2LightValue",secondStr[1]);
			edit.putString("startTime2",secondStr[2]);
			edit.putString("endTime2",secondStr[3]);
		}
		
		if (thirdStr != null) {
			edit.putString("is3Checked",thirdStr[0]);
			edit.putString("time3LightValue",thirdStr[1]);
			edit.putString("startTime3",thirdStr[2]);
			edit.putString("endTime3",thirdStr[3]);	
		}

		edit.putString("sensitiveValue",sensitivityValueStr);
		// commit writes synchronously, and its boolean result is ignored.
		edit.commit();
	}

	/**
	 * restore the settings
	 * @param receivedData
	 */
	private void applyDeviceStatus(byte[] receivedData){
		//message template
		Message msg = new Message();
		// Expects the settings block laid out as byte 0 light value, byte 1 mode (1 manual, 2
		// timer, 3 auto), then three timer slots of five bytes at offsets 2, 7 and 12. Each slot
		// holds start time, end time and light value, so at least 17 bytes must be present.
		msg.what = 4;
		
		//current light value
		byte currentLightValue = receivedData[0];
		Logger.log(tag, "current light value=" + currentLightValue);
		Bundle bundle = new Bundle();
		bundle.putInt("lightValue",currentLightValue);

		//timer light mode
		byte lightSetMode =  receivedData[1];
		bundle.putInt("lightSetMode", lightSetMode );
		Logger.log(tag, "current light set mode =" + lightSetMode );
		
		//READ TIME CHOICE ONE
		String startTime1 = getString(R.string.zero_time);
		String endTime1 = getString(R.string.zero_time);
		int is1Checked = 0;
		int time1LightValue = DEFAULT_LIGHT_VALUE;
		// Each time's two bytes go to bytesToTime in the reverse of their order in the buffer. A
		// slot counts as enabled only when its start time passes isValidTime; the end time is not
		// checked.
		byte[] timerOneStartTime = new byte[]{receivedData[3],receivedData[2]};
		byte[] timerOneEndTime = new byte[]{receivedData[5],receivedData[4]};
		if (isValidTime(timerOneStartTime)) {
			is1Checked = 1;
			time1LightValue = receivedData[6];
			startTime1 = formatTime(bytesToTime(timerOneStartTime, false));
			endTime1 = formatTime(bytesToTime(timerOneEndTime, false));
		}
		//auto mode: byte 6 holds the sensitivity, not a light value
		if (lightSetMode == 3) {
			time1LightValue = DEFAULT_LIGHT_VALUE;
		}
		String timer1[] = new String[]{String.valueOf(is1Checked),String.valueOf(time1LightValue),startTime1,endTime1};
		Logger.log(tag, "lightModule 1: startTime=" + startTime1+" endTime=" + endTime1+" setLightValue="+time1LightValue);
		bundle.putStringArray("timer1", timer1);
	
		//READ TIME CHOICE TWO
		String startTime2 = getString(R.string.zero_time);
		String endTime2 = getString(R.string.zero_time);
		int is2Checked = 0;
		int time2LightValue = DEFAULT_LIGHT_VALUE;
		byte[] timerTwoStartTime = new byte[]{receivedData[8],receivedData[7]};
		byte[] timerTwoEndTime = new byte[]{receivedData[10],receivedData[9]};
		if (isValidTime(timerTwoStartTime)) {
			is2Checked = 1;
			time2LightValue = receivedData[11];
			startTime2 = formatTime(bytesToTime(timerTwoStartTime, false));
			endTime2 = formatTime(bytesToTime(timerTwoEndTime, false));
		}
		String timer2[] = new String[]{String.valueOf(is2Checked),String.valueOf(time2LightValue),startTime2,endTime2};
		Logger.log(tag, "lightModule 2: startTime=" + startTime2+" endTime=" + endTime2+" setLightValue="+time2LightValue); 
		bundle.putStringArray("timer2", timer2);

		//READ TIME CHOICE THREE
		String startTime3 = getString(R.string.zero_time);
		String endTime3 = getString(R.string.zero_time);
		int is3Checked = 0;
		int time3LightValue = DEFAULT_LIGHT_VALUE;
		byte[] timerThreeStartTime = new byte[]{receivedData[13],receivedData[12]};
		byte[] timerThreeEndTime = new byte[]{receivedData[15],receivedData[14]};
		if (isValidTime(timerThreeStartTime)) {
			is3Checked = 1;
			time3LightValue = receivedData[16];
			startTime3 = formatTime(bytesToTime(timerThreeStartTime, false));
			endTime3 = formatTime(bytesToTime(timerThreeEndTime, false));
		}
		String timer3[] = new String[]{String.valueOf(is3Checked),String.valueOf(time3LightValue),startTime3,endTime3};
		Logger.log(tag, "lightModule 3: startTime=" + startTime3+" endTime=" + endTime3+" setLightValue="+time3LightValue);
		bundle.putStringArray("timer3", timer3);
		
		//READ AUTO MODE CHOICE
		int sensIndex = receivedData[6]-2-4;
		Logger.log(tag, "sens pos = " + sensIndex + ",buffer[6]=" + receivedData[6]);
        if (sensIndex < 0 || sensIndex >= sensitivityValueSpinner.getCount()) {
        	sensIndex = DEFAULT_SENSITIVITY;
        }
		bundle.putInt("sens", sensIndex);
		
		//send data back to handler
		msg.setData(bundle);
		handler.sendMessage(msg);
		
		//save settings
		saveSettings(String.valueOf(lightSetMode)
				,String.valueOf(currentLightValue)
				,timer1
				,timer2
				,timer3
				,String.valueOf(sensIndex));
	}
	
	/**
	 * bind UI widgets
	 */
	private void bindViews(){
		rootLayout = (RelativeLayout)findViewById(R.id.lightSettingsRelativeLayout);
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                Color.WHITE, Color.LTGRAY } );      
		rootLayout.setBackgroundDrawable(drawable);  
		
		manualTab = (TextView)findViewById(R.id.manual);
		timerTab = (TextView)findViewById(R.id.timer);
		autoTab = (TextView)findViewById(R.id.auto);

		manualTab.setOnClickListener(this);
		timerTab.setOnClickListener(this);
		autoTab.setOnClickListener(this);
		
		manualLayout = (RelativeLayout)findViewById(R.id.manual_layout);
		timerLayout = (RelativeLayout)findViewById(R.id.timer_layout);
		autoLayout = (RelativeLayout)findViewById(R.id.auto_layout);
		
		lightValueSpinner = (Spinner)findViewById(R.id.lightValueSpinner);
		manualConfirmButton = (Button)findViewById(R.id.manualSettingConfirm);
		manualBackButton = (Button)findViewById(R.id.manualSettingBack);
		manualConfirmButton.setOnClickListener(this);
		manualBackButton.setOnClickListener(this);
		
		TimeClickListener timeClickListener = new TimeClickListener(this);
		
		numberOneCheckBox = (CheckBox)findViewById(R.id.numberOneCheckBox);
		numberOneValueSpinner = (Spinner)findViewById(R.id.numberOneValueSpinner);
		numberOneStartEdit = (EditText)findViewById(R.id.numberOneTimeStart);
		// TYPE_NULL keeps the soft keyboard from opening; times are set through TimeClickListener
		// instead.
		numberOneStartEdit.setInputType(InputType.TYPE_NULL);
		numberOneStartEdit.setOnClickListener(timeClickListener);
		numberOneEndEdit = (EditText)findViewById(R.id.numberOneTimeEnd);
		numberOneEndEdit.setInputType(InputType.TYPE_NULL);
		numberOneEndEdit.setOnClickListener(timeClickListener);
		
		numberTwoCheckBox = (CheckBox)findViewById(R.id.numberTwoCheckBox);
		numberTwoValueSpinner = (Spinner)findViewById(R.id.numberTwoValueSpinner);
		numberTwoStartEdit = (EditText)findViewById(R.id.numberTwoTimeStart);
		numberTwoStartEdit.setInputType(InputType.TYPE_NULL);
		numberTwoStartEdit.setOnClickListener(timeClickListener);
		numberTwoEndEdit = (EditText)findViewById(R.id.numberTwoTimeEnd);
		numberTwoEndEdit.setInputType(InputType.TYPE_NULL);
		numberTwoEndEdit.setOnClickListener(timeClickListener);
		
		numberThreeCheckBox = (CheckBox)findViewById(R.id.numberThreeCheckBox);
		numberThreeValueSpinner = (Spinner)findViewById(R.id.numberThreeValueSpinner);
		numberThreeStartEdit = (EditText)findViewById(R.id.numberThreeTimeStart);
		numberThreeStartEdit.setInputType(InputType.TYPE_NULL);
		numberThreeStartEdit.setOnClickListener(timeClickListener);
		numberThreeEndEdit = (EditText)findViewById(R.id.numberThreeTimeEnd);
		numberThreeEndEdit.setInputType(InputType.TYPE_NULL);
		numberThreeEndEdit.setOnClickListener(timeClickListener);
		
		timerConfirmButton = (Button)findViewById(R.id.timerSettingConfirm);
		timerBackButton = (Button)findViewById(R.id.timerSettingBack);
		numberOneCheckBox.setOnClickListener(this);
		numberTwoCheckBox.setOnClickListener(this);
		numberThreeCheckBox.setOnClickListener(this);
		timerConfirmButton.setOnClickListener(this);
		timerBackButton.setOnClickListener(this);
		
		sensitivityValueSpinner = (Spinner)findViewById(R.id.sensitivityValueSpinner);
		autoConfirmButton = (Button)findViewById(R.id.autoSettingConfirm);
		autoBackButton = (Button)findViewById(R.id.autoSettingBack);
		autoConfirmButton.setOnClickListener(this);
		autoBackButton.setOnClickListener(this);
	}
	
	/**
	 * initialize cache buffer 
	 */
	private void initBuffers(){
		//setting parameters send buffer
		settingBuffer = new byte[SETTING_BUFFER_SIZE];
		//panel info send buffer
		if (LedApplication.panelData != null) {
			// Refers to the shared array rather than copying it, so writes here reach
			// LedApplication.panelData. Without one, an all-zero 112-byte buffer is used.
			panelInfoBuffer = LedApplication.panelData;
		} else {
			panelInfoBuffer = new byte[PANEL_BUFFER_SIZE];
		}
	}
	
	/**
	 * initialize handler
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		ResponseHandler responseHandler = new ResponseHandler(this);
		handler = responseHandler;
		presenter = new LightPresenter(responseHandler);
	}
	
	/**
	 * start up when this activity started
	 */
	private void startUp(){
		restoreUiFromPrefs();
	}

	/**
	 * send the settings packet
	 * @param cmdValue
	 */
	private void sendPacket(int cmdValue) {
		// Series B and C take the settings as XML.
		if (LedApplication.seriesB || LedApplication.seriesC) {
			presenter.writePanelInfo(toLighterCfg());
			return;
		}
		//copy panel info to packet
		if (LedApplication.panelData != null) {
			// Reloaded so the copy lands on the latest shared panel info rather than on one
			// replaced since.
			panelInfoBuffer = LedApplication.panelData;
		}
		// Settings fill bytes 80 to 111 of the panel info (PANEL_OFFSET plus 32, exactly
		// PANEL_BUFFER_SIZE), so a shared panel info shorter than 112 bytes makes this copy throw.
		// The device id then goes into bytes 4 and 5, cut to a short. When panelInfoBuffer is the
		// shared array, these writes change LedApplication.panelData as well.
		System.arraycopy(settingBuffer, 0, panelInfoBuffer, 
				PANEL_OFFSET, settingBuffer.length);
		//write device id
		System.arraycopy(ByteUtils.shortToBytes((short)LedApplication.deviceId), 0, panelInfoBuffer, 4, 2);
		
		// For series A and D the presenter sends the panel info behind HEADER_SIZE zero bytes,
		// 116 bytes in all for a 112-byte panel info.
		presenter.sendRawData(panelInfoBuffer);
	}

	/**
	 * restore UI through user saved settings
	 */
	private void restoreUiFromPrefs(){
		String[] r = loadSavedSettings();
		//set mode
		int setMode = Integer.parseInt(r[0]);
		switchTab(setMode==NO_VALUE?CMD_AUTO:setMode);
		
		//all mode setting restore
		int all_light_value_index = Integer.parseInt(r[1]);
		// Only NO_VALUE is replaced here; the timer light values below also pass through
		// isValidLightValue.
		all_light_value_index = all_light_value_index==NO_VALUE?DEFAULT_LIGHT_VALUE:all_light_value_index;
		lightValueSpinner.setSelection(all_light_value_index);
		
		//time one choice setting restore
		int is1Checked = Integer.parseInt(r[2]);
		numberOneCheckBox.setChecked(is1Checked == 1);
		int time1LightIndex = Integer.parseInt(r[3]);
		time1LightIndex = isValidLightValue(time1LightIndex) ? time1LightIndex : DEFAULT_LIGHT_VALUE;
		numberOneValueSpinner.setSelection(time1LightIndex);
		numberOneStartEdit.setText(r[4]);
		numberOneEndEdit.setText(r[5]);

		//time two choice setting restore
		int is2Checked = Integer.parseInt(r[6]);
		numberTwoCheckBox.setChecked(is2Checked == 1);
		int time2LightIndex = Integer.parseInt(r[7]);
		time2LightIndex = isValidLightValue(time2LightIndex) ? time2LightIndex : DEFAULT_LIGHT_VALUE;
		numberTwoValueSpinner.setSelection(time2LightIndex);
		numberTwoStartEdit.setText(r[8]);
		numberTwoEndEdit.setText(r[9]);
		
		//time three choice setting restore
		int is3Checked = Integer.parseInt(r[10]);
		numberThreeCheckBox.setChecked(is3Checked == 1);
		int time3LightIndex = Integer.parseInt(r[11]);
		time3LightIndex = isValidLightValue(time3LightIndex) ? time3LightIndex : DEFAULT_LIGHT_VALUE;
		numberThreeValueSpinner.setSelection(time3LightIndex);
		numberThreeStartEdit.setText(r[12]);
		numberThreeEndEdit.setText(r[13]);
		
		//sensitivity value and spinner restore
		int senseValue = Integer.parseInt(r[14]);
        senseValue = isValidSensitivity(senseValue) ? senseValue : DEFAULT_SENSITIVITY;
		sensitivityValueSpinner.setSelection(senseValue);
		// After the saved values are shown, panel info is requested from the device; run handles
		// 23.
		pending = 23;
		ExecutorHelper.getInstance().submitTask(this);	
	}

	/**
	 * switch tab panes
	 * @param tabId mode number (1 manual, 2 timer, 3 auto) or tab view id
	 */
	final void switchTab(int tabId) {
		switch(tabId) {
		case R.id.manual:
		case 1:
			manualTab.setBackgroundColor(getResources().getColor(R.color.deep_blue));
			timerTab.setBackgroundColor(Color.WHITE);
			autoTab.setBackgroundColor(Color.WHITE);
			manualLayout.setVisibility(View.VISIBLE);
			timerLayout.setVisibility(View.GONE);
			autoLayout.setVisibility(View.GONE);
			break;
		case R.id.timer:
		case 2:
			manualTab.setBackgroundColor(Color.WHITE);
			timerTab.setBackgroundColor(getResources().getColor(R.color.deep_blue));
			autoTab.setBackgroundColor(Color.WHITE);
			manualLayout.setVisibility(View.GONE);
			timerLayout.setVisibility(View.VISIBLE);
			autoLayout.setVisibility(View.GONE);
			break;
		case R.id.auto:
		case 3:
			manualTab.setBackgroundColor(Color.WHITE);
			timerTab.setBackgroundColor(Color.WHITE);
			autoTab.setBackgroundColor(getResources().getColor(R.color.deep_blue));
			manualLayout.setVisibility(View.GONE);
			timerLayout.setVisibility(View.GONE);
			autoLayout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * send manual command to panel
	 */
	private void sendManualCommand() {
		// Undoes the disabling done in onClick so the user can retry.
		if (!checkConnection()) {
			manualConfirmButton.setEnabled(true);
			timerConfirmButton.setEnabled(true);
			autoConfirmButton.setEnabled(true);
			return;
		}
		Logger.log(tag, "light value=" + lightValueSpinner.getSelectedItemPosition());
		settingBuffer[0] = (byte)lightValueSpinner.getSelectedItemPosition();
		settingBuffer[1] = CMD_MANUAL;
		pending = 0;
		ExecutorHelper.getInstance().submitTask(this);
	}
	
	/**
	 * send timer command to panel
	 */
	private void sendTimerCommand() {
		if (!checkConnection()) {
			manualConfirmButton.setEnabled(true);
			timerConfirmButton.setEnabled(true);
			autoConfirmButton.setEnabled(true);
			return;
		}
		settingBuffer[1] = CMD_TIMER;
		// Offsets 2 to 31 go through clearBytes before the slots are filled; after that, an
		// unchecked slot is not written at all. Byte 0 keeps whatever light value was last there.
		clearBytes(settingBuffer , 2, settingBuffer.length);
		if (numberOneCheckBox.isChecked()) {
			String numberOneStartStr = numberOneStartEdit.getText().toString();
			// Each slot is five bytes: start at +0, end at +2, light index at +4. Start times have
			// bit 15 cleared by the 0x7FFF mask; end times go out as parsed.
			byte[] startTimeBuf = ByteUtils.shortToBytes((short)(parseTime(numberOneStartStr)&0x7FFF));
			String numberOneEndStr = numberOneEndEdit.getText().toString();
			byte[] endTimeBuf = ByteUtils.shortToBytes((short)(parseTime(numberOneEndStr)));
			
			System.arraycopy(startTimeBuf, 0, settingBuffer, 2, 2);
			System.arraycopy(endTimeBuf, 0, settingBuffer, 4, 2);
			settingBuffer[6] = (byte) numberOneValueSpinner.getSelectedItemPosition();
			Logger.log(tag, "startTime=" + numberOneStartStr + ",endTime=" + numberOneEndStr + ",light=" + numberOneValueSpinner.getSelectedItemPosition());
		}
		
		if (numberTwoCheckBox.isChecked()) {
			String numberTwoStartStr = numberTwoStartEdit.getText().toString();
			byte[] startTimeBuf = ByteUtils.shortToBytes((short)(parseTime(numberTwoStartStr)&0x7FFF));
			String numberTwoEndStr = numberTwoEndEdit.getText().toString();
			byte[] endTimeBuf = ByteUtils.shortToBytes((short)(parseTime(numberTwoEndStr)));
			
			System.arraycopy(startTimeBuf, 0, settingBuffer, 7, 2);
			System.arraycopy(endTimeBuf, 0, settingBuffer, 9, 2);
			settingBuffer[11] = (byte) numberTwoValueSpinner.getSelectedItemPosition();
			Logger.log(tag, "startTime=" + numberTwoStartStr + ",endTime=" + numberTwoEndStr + ",light=" + numberTwoValueSpinner.getSelectedItemPosition());
		}
		
		if (numberThreeCheckBox.isChecked()) {
			String numberThreeStartStr = numberThreeStartEdit.getText().toString();
			byte[] startTimeBuf = ByteUtils.shortToBytes((short)(parseTime(numberThreeStartStr)&0x7FFF));
			String numberThreeEndStr = numberThreeEndEdit.getText().toString();
			byte[] endTimeBuf = ByteUtils.shortToBytes((short)(parseTime(numberThreeEndStr)));
			
			System.arraycopy(startTimeBuf, 0, settingBuffer, 12, 2);
			System.arraycopy(endTimeBuf, 0, settingBuffer, 14, 2);
			settingBuffer[16] = (byte) numberThreeValueSpinner.getSelectedItemPosition();
			Logger.log(tag, "startTime=" + numberThreeStartStr + ",endTime=" + numberThreeEndStr + ",light=" + numberThreeValueSpinner.getSelectedItemPosition());
		}
        
		pending = 1;
		ExecutorHelper.getInstance().submitTask(this);
	}	
	
	/**
	 * send auto command to panel
	 */
	private void sendAutoCommand() {
		if (!checkConnection()) {
			manualConfirmButton.setEnabled(true);
			timerConfirmButton.setEnabled(true);
			autoConfirmButton.setEnabled(true);
			return;
		}
		settingBuffer[1] = CMD_AUTO;
		// Byte 6 is shared with timer slot one's light value. The spinner position plus 6 goes
		// here, index 9 giving 15. Only bytes 1 and 6 are set; the rest keep their earlier
		// contents.
		settingBuffer[6] = (byte)(sensitivityValueSpinner.getSelectedItemPosition()+ 6);
		Logger.log(tag, "set index =" + sensitivityValueSpinner.getSelectedItemPosition());
		pending = 2;
		ExecutorHelper.getInstance().submitTask(this);
	}

	/**
	 * load saved settings from preferences
	 * @return
	 */
	private String[] loadSavedSettings(){
		String zeroTime = getString(R.string.zero_time);
		// Index order must match restoreUiFromPrefs: 0 mode, 1 light value, then 2 to 5, 6 to 9
		// and 10 to 13 for the three timer slots (checked flag, light value, start, end), and 14
		// sensitivity. Missing numbers default to NO_VALUE and missing checked flags to 0.
		String r[] = new String[15];
		SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
		r[0] = sharedPreferences.getString("lightSetMode", String.valueOf(NO_VALUE));
		r[1] = sharedPreferences.getString("lightValue", String.valueOf(NO_VALUE));
		r[2] = sharedPreferences.getString("is1Checked", String.valueOf(0));
		r[3] = sharedPreferences.getString("time1LightValue", String.valueOf(NO_VALUE));
		r[4] = sharedPreferences.getString("startTime1", zeroTime);
		r[5] = sharedPreferences.getString("endTime1", zeroTime);
		r[6] = sharedPreferences.getString("is2Checked", String.valueOf(0));
		r[7] = sharedPreferences.getString("time2LightValue", String.valueOf(NO_VALUE));
		r[8] = sharedPreferences.getString("startTime2", zeroTime);
		r[9] = sharedPreferences.getString("endTime2", zeroTime);
		r[10] = sharedPreferences.getString("is3Checked", String.valueOf(0));
		r[11] = sharedPreferences.getString("time3LightValue", String.valueOf(NO_VALUE));
		r[12] = sharedPreferences.getString("startTime3", zeroTime);
		r[13] = sharedPreferences.getString("endTime3", zeroTime);
		r[14] = sharedPreferences.getString("sensitiveValue", String.valueOf(NO_VALUE));
		return r;
	}
	
	/**
	 * Apply the settings part of the panel info
	 */
	private void applyPanelInfo(){
		if (LedApplication.panelData != null) {
			panelInfoBuffer = LedApplication.panelData;
		}
		// Copies bytes 80 to 111 into settingBuffer, so later sends start from the device's
		// current settings.
		System.arraycopy(panelInfoBuffer, 
				PANEL_OFFSET, settingBuffer, 0, settingBuffer.length);
		applyDeviceStatus(settingBuffer);
	}
	
	/**
	 * Query panel info
	 */
	private void requestPanelInfo(){
		presenter.readPanelInfo();
	}

	/**
	 * Shows the settings the presenter read: the binary block is taken from the panel info,
	 * the XML of series B and C is laid out as the block first. In auto mode the XML value is
	 * the sensitivity, which the block keeps in byte 6.
	 */
	final void applyLighterCfg(LighterCfgBean cfg) {
		if (!LedApplication.seriesB && !LedApplication.seriesC) {
			pending = 20;
			ExecutorHelper.getInstance().submitTask(this);
			return;
		}
		settingBuffer[0] = (byte) Integer.parseInt(cfg.getValue());
		settingBuffer[1] = (byte) Integer.parseInt(cfg.getMode());
		clearBytes(settingBuffer, 2, settingBuffer.length);
		for (int i = 0; i < cfg.getTimers().size() && i < 3; i++) {
			LighterTimerBean timer = cfg.getTimers().get(i);
			System.arraycopy(ByteUtils.shortToBytes((short) timer.getStartMin()), 0, settingBuffer, 2 + 5 * i, 2);
			System.arraycopy(ByteUtils.shortToBytes((short) timer.getEndMin()), 0, settingBuffer, 4 + 5 * i, 2);
			settingBuffer[6 + 5 * i] = (byte) timer.getValue();
		}
		if (settingBuffer[1] == CMD_AUTO) {
			settingBuffer[6] = settingBuffer[0];
		}
		applyDeviceStatus(settingBuffer);
	}

	/**
	 * The settings block as the XML of series B and C, the reverse of applyLighterCfg.
	 */
	private LighterCfgBean toLighterCfg() {
		LighterCfgBean cfg = new LighterCfgBean();
		cfg.setMode(String.valueOf(settingBuffer[1]));
		cfg.setValue(String.valueOf(settingBuffer[settingBuffer[1] == CMD_AUTO ? 6 : 0]));
		for (int at = 2; at < 17; at += 5) {
			cfg.getTimers().add(new LighterTimerBean(
					bytesToTime(new byte[]{settingBuffer[at + 1], settingBuffer[at]}, false),
					bytesToTime(new byte[]{settingBuffer[at + 3], settingBuffer[at + 2]}, false),
					settingBuffer[at + 4]));
		}
		return cfg;
	}

	/**
	 * Minutes since midnight from two bytes, high byte first; masked drops bit 15.
	 */
	private int bytesToTime(byte[] time, boolean masked) {
		return ByteUtils.bytesToInt(time) & (masked ? 0x7FFF : 0xFFFF);
	}

	/**
	 * A timer slot is set when its start lies within the day, after midnight.
	 */
	private boolean isValidTime(byte[] time) {
		int minutes = bytesToTime(time, false);
		return minutes > 0 && minutes < 24 * 60;
	}

	final String formatTime(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * "HH:mm" as minutes since midnight.
	 */
	final int parseTime(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}

	private void clearBytes(byte[] buffer, int from, int to) {
		Arrays.fill(buffer, from, to, (byte) 0);
	}

	final boolean isValidLightValue(int index) {
		return index >= 0 && index < lightValueSpinner.getCount();
	}

	private boolean isValidSensitivity(int index) {
		return index >= 0 && index < sensitivityValueSpinner.getCount();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// Every click passes through switchTab, but only the three tab ids change the panes.
		switchTab(id);
		switch (id) {
		case R.id.manualSettingConfirm:
			// The button is disabled before sending; each send method re-enables all three confirm
			// buttons when checkConnection fails.
			manualConfirmButton.setEnabled(false);
			sendManualCommand();
			break;
		case R.id.timerSettingConfirm:
			timerConfirmButton.setEnabled(false);
			sendTimerCommand();
			break;
		case R.id.autoSettingConfirm:
			autoConfirmButton.setEnabled(false);
			sendAutoCommand();
			break;
		case R.id.manualSettingBack:
		case R.id.timerSettingBack:
		case R.id.autoSettingBack:
			finish();
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * process run operation
	 */
	@Override
	public void run() {
		super.run();
		// pending picks the work: 20 to 23 are local steps, and any other value except NO_VALUE
		// sends the settings (0 manual, 1 timer, 2 auto). pending is static, so it is
		// shared by every instance of this activity.
		switch(pending){
		case 23:
			requestPanelInfo();
			break;
		case 20:
			applyPanelInfo();
			break;
		case 22:
			if (receivedBuffer != null) {
				CommandFrame receivedPacket = new CommandFrame();
				LedApplication.panelData = receivedPacket.extractPayload(receivedBuffer);
				applyPanelInfo();
				// Cleared so the same notification is not parsed twice; a null buffer does
				// nothing.
				receivedBuffer = null;
			}
			break;
		case 21:
			Logger.log(tag, "sync_panelinfo"); 
			if (LedApplication.panelData != null) {
				// Keeps the shared panel info in step with the settings last built here; skipped
				// while there is none.
				System.arraycopy(settingBuffer, 0, LedApplication.panelData, PANEL_OFFSET, 
						settingBuffer.length);
			}
			break;
		default:
			if (pending != NO_VALUE) {
				sendPacket(pending);
			}
			break;
		}
		// Reset after every branch so the same work is not repeated on the next run.
		pending = NO_VALUE;
	}
	
	/**
	 * initialize layout
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_settings_layout);
		
		// Views are bound first because restoring and sending use them. Buffers and handler must
		// exist before onStart triggers a request.
		bindViews();
		initBuffers();
		initHandler();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so saved settings are reapplied and panel info is requested each
		// time the activity comes back into view. onCreate has bound the views by then.
		startUp();
	}
}
