/*
 * Edits the 24-byte settings block at the front of the panel info and exchanges it with the panel.
 * Background work is chosen by setting pendingCommand and then submitting the activity to
 * ExecutorHelper, whose thread calls run(). SettingsHandler handles what 1 for the set reply, what
 * 3 for the query reply and what 2 for decoded fields. A query reply is cached in
 * LedApplication.panelData, its first 24 bytes are decoded, and applySettings shows them and saves
 * them as spinner positions. Confirm writes the views into settingBytes, lays that over panelInfo
 * and sends the block, and a successful reply closes the screen.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.util.Arrays;

/**
 * Screen parameter editor. On start it shows the values last saved in preferences, then queries
 * the panel, and a valid reply overwrites the fields. Confirm packs the fields into the first 24
 * bytes of the panel info and sends the whole block.
 */
public class ScreenParamSettingsActivity extends BaseActivity {

    private final String tag = "ScreenParamSettingsActivity";
    /**
     * Preference defaults when nothing is saved. Like everything stored there, the non-size ones
     * are spinner positions.
     */
    private final int defaultWidth = 256;
    private final int defaultHeight = 32;
    private final int defaultColorType = 0;
    private final int defaultDataPolar = 0;
    private final int defaultOEPolar = 1;
    private final int defaultScanType = 1;
    private final int defaultImg = 0;
    private final int defaultSpecImg = 0;
    private final int defaultPointMatrixOrder = 0;
    /**
     * Size of the editable settings block at the front of the panel info.
     */
    private final int settingsLength = 24;
    /**
     * Size of the zero-filled block used when no panel info is cached yet.
     */
    private final int panelInfoLength = 112;
    /**
     * Only a query reply of exactly this length is parsed.
     */
    private final int packetLength = 124;
    private final int zeroFlag = 0;
    private final int defaultFlag = 1;
    private final int threeValue = 3;
    /**
     * Protocol colour values, indexed by colour spinner position: position 0 sends 1 and position
     * 2 sends 3.
     */
    private final byte[] colorTypeValues = {1, 2, 3};
    /**
     * Each value equals its index, which is what lets applySettings use decoded values as
     * positions directly.
     */
    private final byte[] polarValues = {0, 1};
    private final byte[] imgValues = {0, 1, 2};
    private final byte[] specImgValues = {0, 1};
    private final byte[] pointMatrixOrderValues = {0, 1, 2, 3, 4};
    /**
     * The row index is the scan-type spinner position. Bytes 0-2 of a row go to settings bytes 20,
     * 17 and 18, and byte 3 is bit 0 of settings byte 19. Rows need not be unique: rows 0 and 12
     * hold the same bytes. Reading back picks the first match, so either one comes back as
     * position 0.
     */
    private final byte[][] scanTypeArrays = new byte[][]{
            {0x03, 0x22, (byte) 0x88, 0},
            {0x0F, 0x40, 0x20, 0},
            {0x0F, 0x41, (byte) 0x88, 0},
            {0x07, 0x30, 0x20, 0},
            {0x07, 0x31, (byte) 0x88, 0},
            {0x07, 0x31, 0x08, 0},
            {0x07, 0x31, 0x20, 0},
            {0x05, 0x21, (byte) 0x88, 0},
            {0x02, 0x12, (byte) 0x88, 0},
            {0x02, 0x11, 0x08, 0},
            {0x44, 0x21, 0x08, 0},

            {0x03, 0x20, 0x20, 0},
            {0x03, 0x22, (byte) 0x88, 0},
            {0x23, 0x22, (byte) 0x88, 0},
            {0x03, 0x22, 0x08, 0},
            {0x03, 0x21, (byte) 0x88, 0},
            {0x03, 0x21, 0x08, 0},

            {0x03, 0x22, (byte) 0x90, 0},
            {0x03, 0x22, 0x10, 0},
            {0x03, 0x21, (byte) 0x90, 0},
            {0x03, 0x21, 0x10, 0},
            {0x03, 0x22, (byte) 0x90, 1},
            {0x03, 0x22, 0x10, 1},
            {0x03, 0x21, (byte) 0x90, 1},
            {0x03, 0x21, 0x10, 1},

            {0x03, 0x22, (byte) 0x89, 0},
            {0x03, 0x22, 0x09, 0},
            {0x03, 0x22, (byte) 0x8B, 0},
            {0x03, 0x22, 0x0B, 0},
            {0x01, 0x11, (byte) 0x88, 0},
            {0x01, 0x11, 0x08, 0},
            {0x01, 0x12, (byte) 0x88, 0},
            {0x01, 0x12, 0x08, 0},
            {0x01, 0x11, (byte) 0x90, 0},
            {0x01, 0x11, 0x10, 0},
            {0x01, 0x12, (byte) 0x90, 0},
            {0x01, 0x12, 0x10, 0},

            {0x00, 0x03, (byte) 0x88, 0},
            {0x00, 0x03, 0x08, 0},
            {0x00, 0x02, (byte) 0x88, 0},
            {0x00, 0x02, 0x08, 0},
            {0x00, 0x03, (byte) 0x90, 0},
            {0x00, 0x03, 0x10, 0},
            {0x00, 0x02, (byte) 0x90, 0},
            {0x00, 0x02, 0x10, 0},

            {0x00, 0x03, (byte) 0x84, 0},
            {0x00, 0x03, 0x04, 0},
            {0x00, 0x02, (byte) 0x84, 0},
            {0x00, 0x02, 0x04, 0},
            {0x00, 0x03, 0x01, 0},
            {0x00, 0x03, (byte) 0x81, 0},
            {0x00, 0x03, 0x02, 0}
    };
    private final int scanDefault = 2;
    private final int noSelection = -1;
    /**
     * Command numbers that run() switches on.
     */
    private final int cmdLoadParas = 11;
    private final int cmdParsePanelInfo = 12;
    private final int cmdSync = 13;
    private final int cmdSend = 14;
    private final int cmdRequest = 15;
    private ScrollView scrollView;
    private Button backButton;
    Button confirmButton;
    Spinner colorSpinner;
    EditText widthEdit;
    EditText heightEdit;
    Spinner dataPolarSpinner;
    Spinner oEPolarSpinner;
    Spinner scanTypeSpinner;
    private Button showMoreButton;
    private TextView imgTitle;
    Spinner imgSpinner;
    private TextView specImgTitle;
    Spinner specImgSpinner;
    private TextView pointMatrixOrderTitle;
    Spinner pointMatrixOrderSpinner;
    /**
     * Working copy of the settings block. Confirm overwrites only some of its bytes, so the rest
     * carry over from the last load.
     */
    private byte[] settingBytes;
    /**
     * Whether the advanced rows are shown; starts false, and the show-more button toggles it.
     */
    private boolean moreExpanded;
    /**
     * May be the very array held in LedApplication.panelData, so writes into it are shared.
     */
    private byte[] panelInfo;
    private Handler handler;
    /**
     * Set by SettingsHandler on the main thread, then read and cleared by run() on the executor
     * thread.
     */
    byte[] pendingPanelInfo;
    /**
     * Single slot read by run(), which resets it to -1 afterwards. A second post before run()
     * executes replaces the first command.
     */
    int pendingCommand = -1;

    /**
     * Stores spinner positions, not protocol values. Out-of-range positions fall back to defaults,
     * with colour falling back to 0. Width and height are stored unchecked. commit() writes
     * synchronously.
     */
    private void saveSettings(int width, int height, int colorType, int dataPolar, int oEPolar, int scanType,
                              int img, int specImg, int pointMatrixOrder) {
        // getPreferences belongs to this activity, so these keys are separate from other screens'
        // preferences.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("width", width);
        editor.putInt("height", height);
        colorType = (colorType < 0 || colorType >= colorTypeValues.length) ? defaultColorType : colorType;
        editor.putInt("colorType", colorType);
        dataPolar =
                (dataPolar < 0 || dataPolar >= polarValues.length) ? defaultDataPolar : dataPolar;
        editor.putInt("dataPolar", dataPolar);
        oEPolar = (oEPolar < 0 || oEPolar >= polarValues.length) ? defaultOEPolar : oEPolar;
        editor.putInt("oEPolar", oEPolar);
        // A scan type of -1, left by an unmatched panel reply, is stored as 1.
        scanType = (scanType < 0 || scanType >= scanTypeArrays.length) ? defaultScanType : scanType;
        editor.putInt("scanType", scanType);
        img = (img < 0 || img >= imgValues.length) ? defaultImg : img;
        editor.putInt("img", img);
        specImg = (specImg < 0 || specImg >= specImgValues.length) ? defaultSpecImg : specImg;
        editor.putInt("specImg", specImg);
        pointMatrixOrder = (pointMatrixOrder < 0 || pointMatrixOrder >= pointMatrixOrderValues.length) ? defaultPointMatrixOrder : pointMatrixOrder;
        editor.putInt("pointMatrixOrder", pointMatrixOrder);
        // commit returns only after the write, so a following readSavedSettings sees these values.
        editor.commit();
    }

    /**
     * colorType and scanArray arrive as raw panel values and are turned into spinner positions by
     * lookup. The other values are used as positions directly, which works because the polarity,
     * img, specImg and order tables each equal their own positions.
     */
    private void applySettings(int colorType, int width, int height, int dataPolar, int oEPolar,
                               int[] scanArray, int img, int specImg, int pointMatrixOrder) {
        int len;
        int i = 0;
        int color = noSelection;
        int scanType = noSelection;
        len = colorTypeValues.length;

        // When no entry matches, color ends at 3 and saveSettings then stores 0.
        for (color = 0; color < len; color++) {
            // Example: a panel colour byte of 2 selects position 1.
            if (colorType == colorTypeValues[color]) {
                colorSpinner.setSelection(color);
                break;
            }
        }

        if (color == colorTypeValues.length) {
            Logger.log(tag, "bad position for color type ");
        }

        widthEdit.setText(String.valueOf(width));
        heightEdit.setText(String.valueOf(height));
        // The polarity values come from whole bytes, so anything other than 0 or 1 reaches
        // setSelection unchanged.
        dataPolarSpinner.setSelection(dataPolar);
        oEPolarSpinner.setSelection(oEPolar);
        // Narrowed back to bytes so Arrays.equals can compare against the table rows. The ints
        // came from bytes or from a single bit, so the cast restores them exactly.
        byte scanTypes[] = new byte[scanArray.length];
        for (i = 0, len = scanTypes.length; i < len; i++) {
            scanTypes[i] = (byte) scanArray[i];
        }
        // Arrays.equals compares length and every byte, so all four entries must match a row.
        // Example: a match with row 5 selects position 5 and saves 5.
        for (i = 0, len = scanTypeArrays.length; i < len; i++) {
            if (Arrays.equals(scanTypes, scanTypeArrays[i])) {
                scanTypeSpinner.setSelection(i);
                scanType = i;
                break;
            }
        }
        // On no match the spinner keeps its previous selection and scanType stays -1, which
        // saveSettings replaces with defaultScanType.
        if (i == scanTypeArrays.length) {
            Logger.log(tag, "bad position for scanType ");
        }
        // parseSettingsInfo only produces 0 to 2, 0 to 1 and 0 to 4 for these three, so they fit
        // the spinners.
        imgSpinner.setSelection(img);
        specImgSpinner.setSelection(specImg);
        pointMatrixOrderSpinner.setSelection(pointMatrixOrder);
        // Persists what the panel reported, so the next start shows it before the query returns.
        saveSettings(width, height, color, dataPolar, oEPolar, scanType, img, specImg,
                pointMatrixOrder);
    }

    /**
     * Fill the screen scan type
     */
    private void fillScanTypeSpinner(Spinner spinner) {
        // The string array's order must match the scanTypeArrays rows, because spinner positions
        // index that table.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                R.layout.textview_item_layout, getResources()
                .getStringArray(R.array.screen_para_scan_type_array));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
    }

    /**
     * Decodes the 24-byte settings block. Offsets: 6-7 width, 8-9 height, 10 colour, 11 data
     * polarity, 12 OE polarity, 14 point-matrix order, 17, 18 and 20 scan bytes, 19 flag bits.
     * Results go to the handler as what == 2, so applySettings touches the views on the thread
     * that created the handler in onCreate.
     */
    private void parseSettingsInfo(byte[] info) {
        // width
        final int widthStartIndex = 6;
        // The two bytes are handed over in reverse of their stored order: [7] first, then [6].
        byte[] widthBytes = {info[widthStartIndex + 1], info[widthStartIndex]};
        // parseSettingsInfo reverses the two bytes before bytesToInt, while confirmSettings writes
        // shortToBytes' output as it is, so these two helpers' byte orders must stay paired.
        int width = ByteUtils.bytesToInt(widthBytes);
        Logger.log(tag, "width = " + width);

        // height
        final int heightStartIndex = 8;
        byte[] heightBytes = {info[heightStartIndex + 1], info[heightStartIndex]};
        int height = ByteUtils.bytesToInt(heightBytes);
        Logger.log(tag, "height = " + height);

        // color type
        final int colorTypeIndex = 10;
        byte colorType = info[colorTypeIndex];
        // Only logs. Every colour byte is passed on, and applySettings handles the ones that match
        // no table entry.
        switch (colorType) {
            case 1:
                Logger.log(tag, "colorType = " + "单色");
                break;

            case 2:
                Logger.log(tag, "colorType = " + "双色");
                break;

            case 3:
                Logger.log(tag, "colorType = " + "全彩");
                break;

            default:
                break;
        }

        // data polar
        final int dataPolarIndex = 11;
        // Kept as a signed byte, so stored values of 0x80 and above arrive as negative ints.
        byte dataPolar = info[dataPolarIndex];
        Logger.log(tag, "dataPolar = " + dataPolar);

        // oe polar
        final int oePolarIndex = 12;
        byte oePolar = info[oePolarIndex];
        Logger.log(tag, "oEPolar = " + oePolar);

        // Bits 1 and 3 of byte 19 select img. Bit 1 alone gives 1, bit 3 alone gives 2, and both
        // or neither give 0. Example: 0x03 gives img 1, while 0x0A gives 0.
        int img = 0;
        if (((info[19] & 2) != 0) && ((info[19] & 8) == 0)) {
            img = 1;
        } else if (((info[19] & 2) == 0) && ((info[19] & 8) != 0)) {
            img = 2;
        }
        Logger.log(tag, "img=" + img);

        int specImg = 0;
        // Bit 2 of byte 19 is specImg; bit 0 belongs to the scan type.
        if ((info[19] & 4) != 0) {
            specImg = 1;
        }
        Logger.log(tag, "specImg=" + specImg);

        // Unknown colour types count as 1, which allows only order 0.
        byte pointMatrixColorType = colorType;
        // byte is signed, so 0x80 to 0xFF also count as 0 or less and fall back to 1.
        if (colorType <= 0 || colorType > 3) {
            pointMatrixColorType = 1;
        }
        // A byte 14 that is negative or above 4 leaves the order at 0.
        int pointMatrixOrder = 0;
        // An order is kept only if the colour type allows it: 1 needs colour 2 or more, and 2 to 4
        // need colour 3. Anything else gives 0. Example: colour 2 with byte 14 = 3 gives 0.
        switch (info[14]) {
            case 1:
                pointMatrixOrder = ((pointMatrixColorType >= 2) ? 1 : 0);
                break;

            case 2:
                pointMatrixOrder = ((pointMatrixColorType >= 3) ? 2 : 0);
                break;

            case 3:
                pointMatrixOrder = ((pointMatrixColorType >= 3) ? 3 : 0);
                break;

            case 4:
                pointMatrixOrder = ((pointMatrixColorType >= 3) ? 4 : 0);
                break;

            default:
                break;
        }

        Message message = new Message();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putInt("colorType", colorType);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putInt("dataPolar", dataPolar);
        bundle.putInt("oEPolar", oePolar);

        // Same layout as a scanTypeArrays row: byte 20, byte 17, byte 18, then bit 0 of byte 19.
        int[] scanArray = new int[]{
                info[20],
                info[17],
                info[18],
                info[19] & 1
        };
        // The first three entries widen as signed bytes, so a stored 0x88 is -120 here;
        // applySettings narrows it back before comparing.
        bundle.putIntArray("scanArray", scanArray);
        bundle.putInt("img", img);
        bundle.putInt("specImg", specImg);
        bundle.putInt("pointMatrixOrder", pointMatrixOrder);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Takes the raw query reply; extractPayload pulls out the block that loadParasFromPanel then
     * reads from offset 0.
     */
    private void parsePanelInfo(byte[] info) {
        Logger.log(tag, "parsePanelInfo in run");
        // Caches the extracted block for the whole app; loadParasFromPanel and confirmSettings
        // pick it up from there.
        LedApplication.panelData = new CommandFrame().extractPayload(info);
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.screenParaSettingsRelativeLayout);

        // Background gradient from white at the top left to light grey at the bottom right.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Color.WHITE,
                        Color.LTGRAY
                });
        scrollView.setBackgroundDrawable(gradientDrawable);
        // setOverScrollMode exists from API 9 on; this check is what the NewApi suppression relies
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        colorSpinner = (Spinner) findViewById(R.id.screenParaColor);
        widthEdit = (EditText) findViewById(R.id.screenParaWidth);
        heightEdit = (EditText) findViewById(R.id.screenParaHeight);
        // Taps on the width and height fields reach onClick, which clears their error marks.
        widthEdit.setOnClickListener(this);
        heightEdit.setOnClickListener(this);
        dataPolarSpinner = (Spinner) findViewById(R.id.screenParaDataPolar);
        oEPolarSpinner = (Spinner) findViewById(R.id.screenParaOePolar);
        scanTypeSpinner = (Spinner) findViewById(R.id.screenParaScanType);
        // Must run before any setSelection on the scan spinner, since a position is only
        // meaningful once the adapter is set.
        fillScanTypeSpinner(scanTypeSpinner);
        showMoreButton = (Button) findViewById(R.id.showMoreBtn);
        imgTitle = (TextView) findViewById(R.id.imgTitle);
        imgSpinner = (Spinner) findViewById(R.id.imgSpinner);
        specImgTitle = (TextView) findViewById(R.id.specImgTitle);
        specImgSpinner = (Spinner) findViewById(R.id.specImgSpinner);
        pointMatrixOrderTitle = (TextView) findViewById(R.id.pointMatricOrderTitle);
        pointMatrixOrderSpinner = (Spinner) findViewById(R.id.pointMatricOrderSpinner);
        // The activity is the listener for every button, and onClick sorts them by view id.
        showMoreButton.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.screenParaSettingConfirm);
        backButton = (Button) findViewById(R.id.screenParaSettingBack);
        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    private void createHandler() {
        // Created on the main thread in onCreate, so its messages are handled there.
        handler = new SettingsHandler(this);
    }

    private void initBuffers() {
        // Starts all zero until the first load fills it.
        settingBytes = new byte[settingsLength];
        if (LedApplication.panelData != null) {
            // Shares the cached array rather than copying it.
            panelInfo = LedApplication.panelData;
        } else {
            // Zero-filled fallback when no panel info is cached yet. A send then carries zeros
            // outside the settings block.
            panelInfo = new byte[panelInfoLength];
        }
    }

    private void restoreSettings() {
        showSavedSettings();
    }

    private void loadParasFromPanel() {
        Logger.log(tag, "initParas");
        // Picks up a newer cached block, such as the one parsePanelInfo has just stored.
        if (LedApplication.panelData != null) {
            panelInfo = LedApplication.panelData;
        }

        // Only the first 24 bytes are settings. The rest of panelInfo is left for sendSettings to
        // send back unchanged.
        System.arraycopy(panelInfo, 0, settingBytes, 0, settingBytes.length);
        // panelInfo must hold at least 24 bytes for the copy above.
        parseSettingsInfo(settingBytes);
    }

    /**
     * show saved screen setting
     */
    private void showSavedSettings() {
        final int WIDTH_INDEX = 0;
        final int HEIGHT_INDEX = 1;
        final int COLOR_TYPE_INDEX = 2;
        final int DATA_POLAR_INDEX = 3;
        final int OEPOLAR_INDEX = 4;
        final int SCAN_TYPE_INDEX = 5;
        final int IMG_INDEX = 6;
        final int SPEC_IMG_INDEX = 7;
        final int POINT_MATRIX_ORDER_INDEX = 8;

        // The values are spinner positions, as saveSettings stored them, so they go straight to
        // the spinners.
        int[] savedValues = readSavedSettings();
        widthEdit.setText(String.valueOf(savedValues[WIDTH_INDEX]));
        heightEdit.setText(String.valueOf(savedValues[HEIGHT_INDEX]));
        colorSpinner.setSelection(savedValues[COLOR_TYPE_INDEX]);
        dataPolarSpinner.setSelection(savedValues[DATA_POLAR_INDEX]);
        oEPolarSpinner.setSelection(savedValues[OEPOLAR_INDEX]);
        scanTypeSpinner.setSelection(savedValues[SCAN_TYPE_INDEX]);
        imgSpinner.setSelection(savedValues[IMG_INDEX]);
        specImgSpinner.setSelection(savedValues[SPEC_IMG_INDEX]);
        pointMatrixOrderSpinner.setSelection(savedValues[POINT_MATRIX_ORDER_INDEX]);
        Logger.log(tag,
                "read from sp =" + savedValues[WIDTH_INDEX] + "," + savedValues[HEIGHT_INDEX] + ","
                        + savedValues[COLOR_TYPE_INDEX] + "," + savedValues[DATA_POLAR_INDEX] + ","
                        + savedValues[OEPOLAR_INDEX] + "," + savedValues[SCAN_TYPE_INDEX] + ","
                        + savedValues[IMG_INDEX] + "," + savedValues[SPEC_IMG_INDEX] + ","
                        + savedValues[POINT_MATRIX_ORDER_INDEX]);

        // The saved values hold only until the panel answers. A valid reply overwrites them via
        // what == 3, run() and applySettings.
        pendingCommand = cmdRequest;
        // The activity itself is the task; run() reads pendingCommand on the executor thread.
        ExecutorHelper.getInstance().submitTask(this);
    }

    /**
     * Index order must match the constants in showSavedSettings.
     */
    private int[] readSavedSettings() {
        // Index order matches showSavedSettings' constants and the key order of saveSettings.
        int[] ret = new int[9];
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        ret[0] = preferences.getInt("width", defaultWidth);
        ret[1] = preferences.getInt("height", defaultHeight);
        ret[2] = preferences.getInt("colorType", defaultColorType);
        ret[3] = preferences.getInt("dataPolar", defaultDataPolar);
        ret[4] = preferences.getInt("oEPolar", defaultOEPolar);
        ret[5] = preferences.getInt("scanType", defaultScanType);
        ret[6] = preferences.getInt("img", defaultImg);
        ret[7] = preferences.getInt("specImg", defaultSpecImg);
        ret[8] = preferences.getInt("pointMatrixOrder", defaultPointMatrixOrder);
        return ret;
    }

    /**
     * The button stays disabled while a send is pending. Each validation failure re-enables it,
     * and so does a failed set reply. Fields not written here (bytes 0-3, 13, 15, 16, 21-23 and
     * bits 4-7 of byte 19) keep what the last panel read put there, or zero if none arrived.
     */
    private void confirmSettings() {
        confirmButton.setEnabled(false);
        // checkConnection belongs to BaseActivity; when it is false, the button simply comes back
        // on.
        if (!checkConnection()) {
            confirmButton.setEnabled(true);
        } else {
            String widthStr = widthEdit.getText().toString();
            // toString never returns null here, so only empty text is refused. parseInt needs the
            // text to be an integer.
            if (widthStr != null && !TextUtils.isEmpty(widthStr)) {
                // The cast keeps only the low 16 bits, so 70000 would be sent as 4464.
                byte[] width = ByteUtils.shortToBytes((short) Integer.parseInt(widthStr));
                // Width goes to bytes 6-7 and height to bytes 8-9, the same offsets
                // parseSettingsInfo reads.
                System.arraycopy(width, 0, settingBytes, 6, 2);

                String heightStr = heightEdit.getText().toString();
                if (heightStr != null && !TextUtils.isEmpty(heightStr)) {
                    byte[] height = ByteUtils.shortToBytes((short) Integer.parseInt(heightStr));
                    System.arraycopy(height, 0, settingBytes, 8, 2);

                    // Spinner positions index the value tables.
                    settingBytes[10] = colorTypeValues[colorSpinner.getSelectedItemPosition()];
                    // Polarity tables equal their positions, so positions 0 and 1 are sent as 0
                    // and 1.
                    settingBytes[11] = polarValues[dataPolarSpinner.getSelectedItemPosition()];
                    settingBytes[12] = polarValues[oEPolarSpinner.getSelectedItemPosition()];

                    byte[] scanBytes = scanTypeArrays[scanTypeSpinner.getSelectedItemPosition()];
                    settingBytes[20] = scanBytes[0];
                    settingBytes[17] = scanBytes[1];
                    settingBytes[18] = scanBytes[2];

                    // Bit 0 of byte 19 comes from the scan row. Bits 1 and 3 are cleared and at
                    // most one is set for img, and bit 2 is specImg. Bits 4-7 keep their loaded
                    // value. Example: 0xFF with scan flag 0, img 2 and specImg 0 becomes 0xF8.
                    byte value = scanBytes[3];
                    // Example: a scan row ending in 1 sets bit 0, and a row ending in 0 clears it,
                    // whatever the loaded byte held.
                    if (value == 1) {
                        settingBytes[19] &= 0xfe;
                        settingBytes[19] |= 0x01;
                    } else {
                        settingBytes[19] &= 0xfe;
                    }
                    settingBytes[19] &= 0xfd;
                    settingBytes[19] &= 0xf7;
                    switch (imgSpinner.getSelectedItemPosition()) {
                        case 1:
                            settingBytes[19] |= 0x02;
                            break;

                        case 2:
                            settingBytes[19] |= 0x08;
                            break;

                        default:
                            break;
                    }
                    // Bit 2 is cleared first so that a specImg position of 0 turns it off.
                    settingBytes[19] &= 0xfb;
                    switch (specImgSpinner.getSelectedItemPosition()) {
                        case 1:
                            settingBytes[19] |= 0x04;
                            break;

                        default:
                            break;
                    }
                    // The position is written as-is. parseSettingsInfo reads it back to the same
                    // position when the colour type allows it.
                    settingBytes[14] =
                            (byte) pointMatrixOrderSpinner.getSelectedItemPosition();

                    // Refreshes the reference so sendSettings overlays the latest cached panel
                    // info. Because this is the same array, the overlay also changes
                    // LedApplication.panelData.
                    if (LedApplication.panelData != null) {
                        panelInfo = LedApplication.panelData;
                    }
                    // Bytes 4-5 carry the current device address.
                    System.arraycopy(ByteUtils.shortToBytes((short) LedApplication.deviceId), 0, settingBytes, 4, 2);

                    // The button stays off until SettingsHandler gets the set reply.
                    pendingCommand = cmdSend;
                    ExecutorHelper.getInstance().submitTask(this);

                } else {
                    confirmButton.setEnabled(true);
                    heightEdit.setError(getString(R.string.input_error));
                }
            } else {
                confirmButton.setEnabled(true);
                widthEdit.setError(getString(R.string.input_error));
            }
        }
    }

    private void requestPanelInfo() {
        CommandFrame packet = new CommandFrame((byte) 0,
                LedApplication.deviceId);
        // 3 is the code SettingsHandler checks for the query reply.
        sendFrame(handler, 3, packet.toReadRequest());
    }

    private void sendSettings() {
        // Writes into panelInfo in place. When panelInfo refers to LedApplication.panelData, the
        // shared copy changes even if the send fails.
        System.arraycopy(settingBytes, 0, panelInfo, 0, settingBytes.length);
        // The block is wrapped with the same device id that was just written into bytes 4-5.
        CommandFrame packet;
        if (LedApplication.seriesA || LedApplication.seriesD) {
            // The extended header prepends 4 zero bytes, so a 112-byte block becomes 116 bytes
            // with the data starting at offset 4.
            byte[] newPanelInfo = new byte[panelInfo.length + 4];
            // Series A and D get the prefix; every other series sends panelInfo as it is.
            System.arraycopy(panelInfo, 0, newPanelInfo, 4, panelInfo.length);
            packet =
                    new CommandFrame((byte) 0, (byte) zeroFlag, (byte) zeroFlag,
                            LedApplication.deviceId, newPanelInfo);
        } else {
            packet = new CommandFrame((byte) 0, (byte) zeroFlag, (byte) zeroFlag,
                    LedApplication.deviceId, panelInfo);
        }
        // 1 is the code SettingsHandler checks for the set reply.
        sendFrame(handler, 1, packet.toDataBytes());
    }

    /**
     * Clears the error that confirm put on the width or height.
     */
    private void onEditTextClick() {
        widthEdit.setError(null);
        heightEdit.setError(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_para_settings_layout);
        initViews();
        initBuffers();
        // The handler must exist before onStart submits the first query, which hands it to
        // sendFrame.
        createHandler();
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's onClick runs first, for every view.
        super.onClick(v);
        int viewId = v.getId();
        switch (viewId) {
            case R.id.screenParaWidth:
            case R.id.screenParaHeight:
                onEditTextClick();
                break;

            case R.id.showMoreBtn:
                // GONE takes the three advanced rows out of the layout, so the scroll content
                // shrinks when they are hidden.
                if (!moreExpanded) {
                    moreExpanded = true;
                    showMoreButton.setText(R.string.pack_up);
                    imgTitle.setVisibility(View.VISIBLE);
                    imgSpinner.setVisibility(View.VISIBLE);

                    specImgTitle.setVisibility(View.VISIBLE);
                    specImgSpinner.setVisibility(View.VISIBLE);

                    pointMatrixOrderTitle.setVisibility(View.VISIBLE);
                    pointMatrixOrderSpinner.setVisibility(View.VISIBLE);
                } else {
                    moreExpanded = false;
                    showMoreButton.setText(R.string.show_more);
                    imgTitle.setVisibility(View.GONE);
                    imgSpinner.setVisibility(View.GONE);

                    specImgTitle.setVisibility(View.GONE);
                    specImgSpinner.setVisibility(View.GONE);

                    pointMatrixOrderTitle.setVisibility(View.GONE);
                    pointMatrixOrderSpinner.setVisibility(View.GONE);
                }
                break;

            case R.id.screenParaSettingConfirm:
                confirmSettings();
                break;

            case R.id.screenParaSettingBack:
                finish();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to the activity reloads the saved values and queries
        // the panel again.
        restoreSettings();
    }

    @Override
    public void run() {
        // Runs on the ExecutorHelper thread; only cmdSync finishes without network work or a
        // handler post.
        switch (pendingCommand) {
            case cmdLoadParas:
                loadParasFromPanel();
                break;

            case cmdParsePanelInfo:
                // A null buffer means no reply is waiting, and the command is dropped.
                if (pendingPanelInfo != null) {
                    // After caching, the same steps as cmdLoadParas decode the reply.
                    parsePanelInfo(pendingPanelInfo);
                    loadParasFromPanel();
                    // Cleared so that running the same command again without a new reply does
                    // nothing.
                    pendingPanelInfo = null;
                }
                break;

            case cmdSend:
                sendSettings();
                break;

            case cmdSync:
                Logger.log(tag, "sync_panelinfo");
                if (LedApplication.panelData != null) {
                    // Copies the current settings over the cached block in place; with no cached
                    // block it does nothing.
                    System.arraycopy(settingBytes, 0, LedApplication.panelData, 0, settingBytes.length);
                }
                break;

            case cmdRequest:
                requestPanelInfo();
                break;

            default:
                break;
        }
        pendingCommand = -1;
    }

    /**
     * As an inner class it reaches the activity's fields. Its context argument is ignored, and the
     * no-argument super binds it to the creating thread's looper.
     */
    private class SettingsHandler extends Handler {
        public SettingsHandler(Context context) {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Success requires arg1 0 and the controller's ok, result code 113. Anything
                    // else reports failure and re-enables confirm.
                    if (msg.arg1 == 0 && ColorUtil.getResultCode((byte[]) msg.obj) == 113) {
                        Toast.makeText(
                                ScreenParamSettingsActivity.this,
                                R.string.screen_para_settings_apply_success,
                                Toast.LENGTH_SHORT).show();
                        // The screen closes only on success; after a failure it stays open with
                        // confirm enabled.
                        finish();
                    } else {
                        Toast.makeText(ScreenParamSettingsActivity.this,
                                R.string.screen_para_settings_apply_failed,
                                Toast.LENGTH_SHORT).show();
                        confirmButton.setEnabled(true);
                    }

                    break;
                case 3:
                    if (msg.arg1 == 0) {
                        byte[] got = (byte[]) msg.obj;
                        // Replies of any other length are dropped, so the fields keep the saved
                        // values.
                        if (got.length == packetLength) {
                            // The reply is parsed off the main thread in run(), and the decoded
                            // fields come back here as what == 2.
                            ScreenParamSettingsActivity.this.pendingPanelInfo = got;
                            ScreenParamSettingsActivity.this.pendingCommand = cmdParsePanelInfo;
                            ExecutorHelper.getInstance().submitTask(ScreenParamSettingsActivity.this);
                        }
                    }
                    break;

                case 2:
                    Bundle bundle = msg.getData();
                    int colorType = bundle.getInt("colorType");
                    int width = bundle.getInt("width");
                    int height = bundle.getInt("height");
                    int dataPolar = bundle.getInt("dataPolar");
                    int oEPolar = bundle.getInt("oEPolar");
                    int scanArray[] = bundle.getIntArray("scanArray");
                    int img = bundle.getInt("img");
                    int specImg = bundle.getInt("specImg");
                    int pointMatrixOrder = bundle.getInt("pointMatrixOrder");

                    // applySettings also saves what it shows, so the panel's values become the
                    // next start's saved values.
                    applySettings(colorType, width, height, dataPolar, oEPolar, scanArray, img,
                            specImg, pointMatrixOrder);
                    break;

                default:
                    break;
            }
        }
    }

}
