/*
 * Switches an LED screen on or off at once, or sets a daily on/off schedule, all kept in a 24-byte
 * panelData block. Clicks and onStart set the static action code and submit this activity to
 * ExecutorHelper. run() performs that step and resets action to -1. Sends wrap panelData in a
 * CommandFrame and go out through sendFrame with the handler. Received data is copied out of
 * LedApplication.panelData, decoded, passed to the handler and saved to preferences. The views are
 * restored from those preferences on the next start.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.util.Arrays;

public class ScreenOnOffSettingsActivity extends BaseActivity {

    private final String TAG = "ScreenOnOffSettingsActivity";

    private final int DATA_LENGTH = 24;

    private final int STATE_OFF = 0;
    private final int STATE_ON = 1;

    private final int MODE_PANEL = 2;
    private final int MODE_TIMER = 3;

    /**
     * panelData is copied from LedApplication.panelData and back into it starting at this index,
     * DATA_LENGTH bytes long. LedApplication.panelData must therefore hold at least 56 + 24 = 80 bytes.
     */
    private final int PANEL_OFFSET = 56;
    private final int SCHEDULE_OFFSET = 4;
    private final int PANEL_INFO_OFFSET = 124;

    private final int NOT_SET = -1;

    /**
     * Static, so it is shared by every instance. It must be set just before submitTask, because
     * run() reads it once and then resets it to -1.
     */
    static int action = -1;

    private ScrollView scrollView;
    TextView onTimeText;
    TextView offTimeText;
    TimePicker onTimePicker;
    TimePicker offTimePicker;
    Button confirmButton;
    private Button backButton;
    RadioGroup modeGroup;
    RadioButton manualRadio;
    RadioButton timerRadio;
    Button immediateOnButton;
    Button immediateOffButton;
    private Handler handler;

    /**
     * Byte 0 holds the on/off state, byte 1 the mode (1 manual, 2 timer), bytes 4 and 5 the end
     * time, bytes 6 and 7 the start time, and byte 9 the schedule checksum.
     */
    private byte[] panelData;

    byte[] pendingPanelInfo;
    
    /**
     * Copied from the pickers on confirm and reset to NOT_SET after each schedule send.
     * sendScreenSchedule refuses to run while any of them is unset.
     */
    private int startHour = NOT_SET;
    private int startMinute = NOT_SET;
    private int endHour = NOT_SET;
    private int endMinute = NOT_SET;

    /**
     * Uses the same keys as readPreferences and the handler's message bundle. commit writes before
     * returning.
     */
    private void savePreferences(int powerMode, int[] sTime, int[] eTime) {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("manualOrTimer", powerMode);
        editor.putInt("sTimeHour", sTime[0]);
        editor.putInt("sTimeMin", sTime[1]);
        editor.putInt("eTimeHour", eTime[0]);
        editor.putInt("eTimeMin", eTime[1]);
        editor.commit();
    }

    /**
     * Decodes the block held in panelData. A mode byte equal to 1 gives mode 1, and any other
     * value gives 2. Only the end time decides whether the schedule counts as set; if it does not,
     * the start falls back to 8:00 and the end to 18:00. The results go to the handler as message
     * 4 and into the preferences.
     */
    private void applyPanelData(byte[] panelInfo) {
        int powerMode = panelData[1] == 1 ? 1 : 2;
        Logger.log(TAG, "powerMode =" + powerMode);
        byte[] eTimeBuffer = new byte[] { panelData[5], panelData[4] };
        byte[] sTimeBuffer = new byte[] { panelData[7], panelData[6] };
        int[] sTime, eTime;
        boolean scheduleEnabled = false;
        if (isTimeSet(eTimeBuffer)) {
            sTime = parseTime(sTimeBuffer, true);
            scheduleEnabled = true;
        } else {
            sTime = new int[] { 8, 0 };
        }
        Logger.log(TAG, "sTime=" + sTime[0] + ":" + sTime[1]);
        if (scheduleEnabled) {
            eTime = parseTime(eTimeBuffer, false);
        } else {
            eTime = new int[] { 18, 0 };
        }
        Logger.log(TAG, "eTime=" + eTime[0] + ":" + eTime[1]);
        // All-zero time bytes decode to a start of 0:01, because the start gets its minute back,
        // and an end of 0:00. This pair is treated as unset and becomes 8:00 to 18:00.
        boolean isInitData = sTime[0] == 0 && (sTime[1] == 0 || sTime[1] == 1) && eTime[0] == 0 && eTime[1] == 0;
        if (isInitData) {
            sTime[0] = 8;
            eTime[0] = 18;
            eTime[1] = 0;
            sTime[1] = 0;
        }

        Message msg = new Message();
        msg.what = 4;
        Bundle data = new Bundle();
        data.putInt("manualOrTimer", powerMode);
        data.putInt("sTimeHour", sTime[0]);
        data.putInt("sTimeMin", sTime[1]);
        data.putInt("eTimeHour", eTime[0]);
        data.putInt("eTimeMin", eTime[1]);
        msg.setData(data);

        handler.sendMessage(msg);

        savePreferences(powerMode, sTime, eTime);

    }

    /**
     * Replaces the shared LedApplication.panelData with the payload CommandFrame extracts from the
     * received bytes.
     */
    private void parsePanelInfo(byte[] receivedBuffer) {

        Logger.log(TAG, "parsePanelInfo in run");
        CommandFrame packet = new CommandFrame();
        LedApplication.panelData = packet.extractPayload(receivedBuffer);
    }

    private void initViews() {
        scrollView = (ScrollView) this.findViewById(R.id.screenOnOffSettingsActivity);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { Color.WHITE,
                Color.LTGRAY });
        scrollView.setBackgroundDrawable(gradientDrawable);

        manualRadio = (RadioButton) this.findViewById(R.id.manualPowerOnOff);
        immediateOnButton = (Button) this.findViewById(R.id.immediatelyPowerOnBtn);
        immediateOffButton = (Button) this.findViewById(R.id.immediatelyPowerOffBtn);

        timerRadio = (RadioButton) this.findViewById(R.id.timerPowerOnOff);
        confirmButton = (Button) this.findViewById(R.id.screenOnOffConfirm);
        backButton = (Button) this.findViewById(R.id.screenOnOffBack);
        onTimeText = (TextView) this.findViewById(R.id.powerOnTimeTextView);
        offTimeText = (TextView) this.findViewById(R.id.powerOffTimeTextView);
        onTimePicker = (TimePicker) this.findViewById(R.id.powerOnTimePicker);
        onTimePicker.setIs24HourView(true);
        // Pickers and labels start hidden and disabled. restoreViewState fills in the saved times
        // afterwards.
        onTimePicker.setEnabled(false);
        onTimePicker.setVisibility(View.INVISIBLE);

        offTimePicker = (TimePicker) this.findViewById(R.id.powerOffTimePicker);
        offTimePicker.setIs24HourView(true);
        offTimePicker.setEnabled(false);
        offTimePicker.setVisibility(View.INVISIBLE);

        onTimeText.setVisibility(View.INVISIBLE);
        offTimeText.setVisibility(View.INVISIBLE);

        modeGroup = (RadioGroup) this.findViewById(R.id.powerOnOffMode);
        modeGroup.setOnCheckedChangeListener(new PowerModeListener(this));

        // setListeners
        immediateOnButton.setOnClickListener(this);
        immediateOffButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new ScreenSettingsHandler(this);
    }

    /**
     * Must run before any send, since every send writes into panelData.
     */
    private void initBuffers() {
        panelData = new byte[DATA_LENGTH];
    }

    private void loadState() {
        restoreViewState();
    }

    /**
     * With no saved values the mode is manual, on at 8:00 and off at 18:00. Once the views are set
     * it queues action 14, which asks the panel for its current data.
     */
    private void restoreViewState() {
        int[] times = readPreferences();
        Logger.log(TAG, "read from sp " + times[0] + "," + times[1] + "," + times[2] + "," + times[3] + "," + times[4]);
        switch (times[0]) {
        case 1:
            manualRadio.setChecked(true);
            break;
        default:
            timerRadio.setChecked(true);
            break;
        }
        onTimePicker.setCurrentHour(times[1]);
        onTimePicker.setCurrentMinute(times[2]);
        offTimePicker.setCurrentHour(times[3]);
        offTimePicker.setCurrentMinute(times[4]);

        action = 14;
        ExecutorHelper.getInstance().submitTask(this);

    }

    /**
     * State byte 1 with mode byte 1 turns the screen on now. The whole 24-byte block is sent with
     * request code 0.
     */
    private void sendPowerOn() {
        panelData[0] = STATE_ON;
        panelData[1] = 1;
        CommandFrame packet = new CommandFrame((byte) 0X00, (byte) 0x00, (byte) 0x00, LedApplication.deviceId, panelData);
        sendFrame(handler, 0, packet.toDataBytes());

    }

    /**
     * Works like sendPowerOn, but with state byte 0 and request code 1.
     */
    private void sendPowerOff() {
        panelData[0] = STATE_OFF;
        panelData[1] = 1;
        CommandFrame packet = new CommandFrame((byte) 0X00, (byte) 0x00, (byte) 0x00, LedApplication.deviceId, panelData);

        sendFrame(handler, 1, packet.toDataBytes());
    }

    private void sendScreenSchedule() {
        if (startHour == NOT_SET || startMinute == NOT_SET) {
            return;
        }
        if (endHour == NOT_SET || endMinute == NOT_SET) {
            return;
        }
        panelData[1] = 2;
        Logger.log(TAG, "sTimeHour=" + startHour + ",sTimeMin=" + startMinute + ",eTimeHour=" +
                endHour + ",eTimeMin="
                + endMinute);

        // The start is stored one minute early and kept to 15 bits. 8:00 gives 479, and 0:00 gives
        // -1, masked to 32767, which parseTime turns back into 0.
        int sTimeInt = toMinutes(startHour, startMinute) - 1;
        sTimeInt &= 0X7FFF;
        byte[] sTimeBuffer = ByteUtils.shortToBytes((short) sTimeInt);
        byte[] eTimeBuffer = ByteUtils.shortToBytes((short) toMinutes(endHour, endMinute));
        System.arraycopy(sTimeBuffer, 0, panelData, 6, 2);
        System.arraycopy(eTimeBuffer, 0, panelData, 4, 2);

        // The checksum is computed after both times are written, so it covers the new values.
        applyChecksum(panelData, 9, panelData.length);

        CommandFrame packet = new CommandFrame((byte) 0X00, (byte) 0x00, (byte) 0x00, LedApplication.deviceId, panelData);
        sendFrame(handler, 2, packet.toDataBytes());

        // With the fields cleared, a repeated action 17 without a new confirm sends nothing.
        endMinute = endHour = startMinute = startHour = NOT_SET;
        Logger.log(TAG, "screenDatas confirm=" + Arrays.toString(panelData));
    }

    /**
     * Returns mode, start hour, start minute, end hour and end minute, in that order.
     */
    private int[] readPreferences() {
        int[] times = new int[5];
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        times[0] = preferences.getInt("manualOrTimer", 1);
        times[1] = preferences.getInt("sTimeHour", 8);
        times[2] = preferences.getInt("sTimeMin", 0);
        times[3] = preferences.getInt("eTimeHour", 18);
        times[4] = preferences.getInt("eTimeMin", 0);
        return times;
    }

    /**
     * A stored time lies within the day; an erased one (0xFFFF) does not.
     */
    private boolean isTimeSet(byte[] time) {
        return ByteUtils.bytesToInt(time) < 24 * 60;
    }

    /**
     * [hour, minute] from two bytes, high byte first. A start is stored one minute early and
     * masked to 15 bits (see sendScreenSchedule), so it gets that minute back.
     */
    private int[] parseTime(byte[] time, boolean start) {
        int minutes = ByteUtils.bytesToInt(time);
        if (start) {
            minutes = (minutes + 1) & 0x7FFF;
        }
        // A value of 1080 gives [18, 0]. For a start, 479 becomes 480 and gives [8, 0]. The % 24
        // keeps hours within 0 to 23.
        return new int[] { minutes / 60 % 24, minutes % 60 };
    }

    private int toMinutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    /**
     * Byte at becomes the sum of the other bytes below length, for the controller to check.
     */
    private void applyChecksum(byte[] data, int at, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            if (i != at) {
                sum += data[i] & 0xFF;
            }
        }
        // Only the low 8 bits of the sum are kept, so a sum of 300 stores 44.
        data[at] = (byte) sum;
    }

    /**
     * Copies the 24 bytes at PANEL_OFFSET out of the shared block and decodes them.
     */
    private void applyPanelParas() {
        Logger.log(TAG, "initParas");
        // Needs LedApplication.panelData to be non-null and at least 80 bytes long.
        System.arraycopy(LedApplication.panelData, PANEL_OFFSET, panelData, 0, panelData.length);
        applyPanelData(panelData);
    }

    private void queryPanelInfo() {
        CommandFrame packet = new CommandFrame((byte) 0X00, LedApplication.deviceId);
        // Sends a read request for the device with request code 3.
        sendFrame(handler, 3, packet.toReadRequest());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each button disables itself while its request is queued. If checkConnection fails, all
        // three buttons are enabled again.
        switch (v.getId()) {
        case R.id.screenOnOffConfirm:
            confirmButton.setEnabled(false);
            if (!checkConnection()) {
                immediateOnButton.setEnabled(true);
                immediateOffButton.setEnabled(true);
                confirmButton.setEnabled(true);
                break;
            }
            // The picker values are captured here, before the task is queued, for
            // sendScreenSchedule to read.
            startHour = onTimePicker.getCurrentHour();
            startMinute = onTimePicker.getCurrentMinute();
            endHour = offTimePicker.getCurrentHour();
            endMinute = offTimePicker.getCurrentMinute();

            action = 17;
            ExecutorHelper.getInstance().submitTask(this);
            break;

        case R.id.screenOnOffBack:
            finish();
            break;

        case R.id.immediatelyPowerOnBtn:
            immediateOnButton.setEnabled(false);
            if (!checkConnection()) {
                immediateOnButton.setEnabled(true);
                immediateOffButton.setEnabled(true);
                confirmButton.setEnabled(true);
                break;
            }
            action = 15;
            ExecutorHelper.getInstance().submitTask(this);
            break;

        case R.id.immediatelyPowerOffBtn:
            immediateOffButton.setEnabled(false);
            if (!checkConnection()) {
                immediateOnButton.setEnabled(true);
                immediateOffButton.setEnabled(true);
                confirmButton.setEnabled(true);
                break;
            }
            action = 16;
            ExecutorHelper.getInstance().submitTask(this);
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
        setContentView(R.layout.screen_onoff_settings_layout);
        // Views, then the buffer, then the handler, so all three exist before onStart queues the
        // first query.
        initViews();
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
        // Runs each time the activity becomes visible, so the saved values are shown and a fresh
        // query is queued every time.
        loadState();
    }

    @Override
    public void run() {
        super.run();
        switch (action) {
        case 14:
            queryPanelInfo();
            break;

        case 12:
            // The pending buffer is parsed into LedApplication.panelData and then copied into panelData.
            // It is then cleared, so a repeated action 12 does nothing.
            if (pendingPanelInfo != null) {
                parsePanelInfo(pendingPanelInfo);
                applyPanelParas();
                pendingPanelInfo = null;
            }
            break;

        case 11:
            // Decodes the shared block as it stands, without parsing new bytes first.
            applyPanelParas();
            break;

        case 17:
            sendScreenSchedule();
            break;

        case 15:
            sendPowerOn();
            break;

        case 16:
            sendPowerOff();
            break;

        case 13:
            // information synchronization
            Logger.log(TAG, "sync_panelinfo");
            // Writes panelData back at the same offset applyPanelParas reads from. Skipped while
            // LedApplication.panelData is null.
            if (LedApplication.panelData != null) {
                System.arraycopy(panelData, 0, LedApplication.panelData, PANEL_OFFSET, panelData.length);
            }
            break;
        }
        // Resetting here makes a second submission without a new action code do nothing.
        action = -1;
    }

}
