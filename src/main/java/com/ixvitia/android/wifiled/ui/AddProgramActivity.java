/*
 * Builds the screen for creating or editing one LED sign program, then returns the result to the
 * calling activity. onCreate wires the views and handler, and onStart loads either the program at
 * the intent's "position" or a set of defaults. Spinner changes and text edits write into
 * LedApplication's static fields, and a local broadcast asks the preview to redraw. Four setting
 * dialogs (play, time, border, align) copy fields into their widgets when opened and copy them
 * back on confirm. saveProgram packs every field into a ProgramBean and returns it with setResult.
 * pendingAction is set before ActionDispatcher.execute(this) and chooses what run() loads.
 */
package com.ixvitia.android.wifiled.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvitia.android.wifiled.adapter.ProgramListAdapter;
import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.bean.ProgramBean;
import com.ixvitia.android.wifiled.control.ActionDispatcher;
import com.ixvitia.android.wifiled.control.CacheManager;
import com.ixvitia.android.wifiled.control.FontManager;
import com.ixvitia.android.wifiled.data.EffectTable;
import com.ixvitia.android.wifiled.util.ByteUtils;
import com.ixvitia.android.wifiled.util.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as the text watcher and spinner listener for its own views. It also receives button clicks
 * through BaseActivity's onClick, which it overrides.
 */
public class AddProgramActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemSelectedListener {
    private final String tag = "AddProgramActivity";
    private ScrollView scrollView;
    private Spinner specialSpinner;
    Spinner fontSpinner;
    int fontIndex;
    private Spinner speedSpinner;
    private Spinner sizeSpinner;
    private Spinner delaySpinner;
    private Spinner colorSpinner;
    private EditText contentEdit;
    private Button playButton;
    private Button timeButton;
    private Button borderButton;
    private Button alignButton;
    private Button confirmButton;
    private Button backButton;
    /**
     * True while the chosen effect is one that has no stay time. saveProgram reads it so that it
     * does not move the delay spinner off position 0 for those effects.
     */
    private boolean delayDisabled;
    /**
     * Colour-type codes as they appear in byte 10 of the device info packet. singleColorMode is
     * the fallback in setColorAdapter when no usable packet is present.
     */
    private final int fullColorMode = 3;
    private final int singleColorMode = 1;

    private final int defaultDisplayMode = 0;
    private final int defaultPlayMode = 0;
    /**
     * Used by setDefaults as a spinner position, not as a size value, so the size spinner starts
     * on its ninth entry.
     */
    private final int maxSize = 8;
    private final int defaultOffsetX = 0;
    private final int defaultOffsetY = 0;
    private final int defaultDelay = 60;
    private final int defaultSpeed = 60;
    /**
     * Held in milliseconds. setDefaults divides it by 1000, so a new program starts with a play
     * time of 60 seconds.
     */
    private final int defaultDuration = 60 * 1000;
    /**
     * Lower bound in seconds for playTime. savePlaySettings also uses it when the input can't be
     * parsed.
     */
    private final int minPlayTime = 5;
    private final int defaultAlignX = 0;
    private final int defaultAlignY = 0;
    private final int defaultSizeIndex = 2;
    private final int defaultFontIndex = 0;
    private final int defaultFontSize = 4;
    private final int defaultR = 0;
    private final int defaultS = 0;
    private final int defaultT = 0;
    private final int defaultU = 0;
    private final int defaultV = 0;
    private final int defaultW = 0;
    private final int defaultX = 0;
    private final int defaultY = 0;
    private final int defaultZ = 0;
    private final int defaultA = 1;
    private final int defaultB = 0;
    private final int defaultC = 0;
    private final int defaultD = 0;
    private final int defaultE = 1;
    private final int defaultF = 1;
    private final int defaultG = 0;
    private final int defaultH = 0;
    private final int defaultI = 0;
    private final int defaultJ = 0;
    private final int defaultK = 2;
    private final int defaultL = 3;
    private final String borderImageItem = "border_image_item";
    /**
     * Expected length of the device info packet. setColorAdapter takes the single-colour list for
     * anything shorter, while loadEditState takes the screen size only from a packet of exactly
     * this length.
     */
    private final int packetLength = 112;
    /**
     * The five effect positions 2, 3, 5, 7 and 9 are the ones onItemSelected treats as having no
     * stay time. defaultBx and defaultBy are also the reset values for the external border move
     * mode and speed.
     */
    private final int defaultBx = 2;
    private final int defaultBy = 3;
    private final int defaultBz = 5;
    private final int defaultBA = 7;
    private final int defaultBB = 9;
    /**
     * Border switches are stored as 1 for on and 0 for off. This is the form in which they are
     * copied into the ProgramBean.
     */
    private int borderFlag;
    int borderGraphicIndex;
    private int borderMoveModeIndex;
    private int borderMoveSpeedIndex;
    private int borderMoveStepIndex;
    private int borderExternalFlag;
    int borderTypeIndex;
    private int borderColorIndex;
    private int borderExternalMoveModeIndex;
    private int borderExternalMoveSpeedIndex;
    ProgramListAdapter imageAdapter;

    private LedPreview ledPreview;
    private Spinner timeTypeSpinner;
    RadioGroup lineGroup;
    Spinner fontSizeSpinner;
    TextView contentIdView;
    TextView fontSizeView;
    CheckBox dateSetCheck;
    Spinner dateSetSpinner;
    Spinner dateColorSpinner;
    CheckBox weekSetCheck;
    Spinner weekSetSpinner;
    Spinner weekColorSpinner;
    CheckBox timeSetCheck;

    private SettingDialog settingDialog;
    // font
    ArrayAdapter fontAdapter;
    private Button alignCancelButton;

    // align tab
    private Button alignConfirmButton;
    private SeekBar ySeekBar;
    private SeekBar xSeekBar;
    private RadioGroup fontAttrGroup;
    private RadioGroup horizonAlignGroup;
    private RadioGroup verticalAlignGroup;
    private CheckBox fontRotateCheck;
    // border tab
    private CheckBox borderCheck;
    Spinner borderGraphicSpinner;
    Spinner borderMoveModeSpinner;
    Spinner borderMoveSpeedSpinner;
    Spinner borderMoveStepSpinner;
    private CheckBox borderExternalCheck;
    Spinner borderTypeSpinner;
    Spinner borderColorSpinner;
    Spinner borderExternalMoveModeSpinner;
    Spinner borderExternalMoveSpeedSpinner;
    private Button borderConfirmButton;
    private Button borderCancelButton;
    ProgramListAdapter programAdapter;

    // time tab
    Spinner timeCheckSpinner;
    Spinner timeColorSpinner;
    private Button timeConfirmButton;
    private Button timeCancelButton;
    int timeType;
    int lineMode;
    private int fontSizeIndex;
    int dateSetFlag;
    private int dateFormatIndex;
    private int dateColorIndex;
    int weekSetFlag;
    private int weekIndex;
    private int weekColorIndex;
    int timeSetFlag;
    private int timeIndex;
    private int timeColorIndex;

    // play tab
    private Button playConfirmButton;
    private Button playCancelButton;
    private RadioGroup playModeGroup;
    EditText playTimeEdit;
    /**
     * Index 0, 1 or 2, matching the order of the radio buttons in playModeGroup. setupPlayDialog
     * uses it directly as a child index.
     */
    int playMode;
    /**
     * Play duration in seconds. savePlaySettings clamps it to at least minPlayTime.
     */
    int playTime;

    // action to perform in run()
    private static int pendingAction = -1;

    /**
     * The fourteen drawables given to imageAdapter in loadImageList as the border picture choices.
     */
    private static final int[] borderImages
            = {R.drawable.pic0, R.drawable.pic1, R.drawable.pic2,
            R.drawable.pic3, R.drawable.pic4, R.drawable.pic5,
            R.drawable.pic6, R.drawable.pic7, R.drawable.pic8,
            R.drawable.pic9, R.drawable.pic10, R.drawable.pic11,
            R.drawable.pic12, R.drawable.pic13};
    /**
     * Created in onCreate. The load methods post the message codes below to it after building
     * their adapters, so it must exist before loadEditState triggers run().
     */
    private Handler handler;
    /**
     * Message codes posted by loadProgramList, loadImageList and loadFonts respectively.
     */
    private final int loadProgramsMsg = 30;
    private final int loadImagesMsg = 31;
    private final int loadFontsMsg = 32;
    /**
     * Marks "no value". getPosition returns it for a new program, and run() resets pendingAction
     * to it once an action has been handled.
     */
    private final int noValue = -1;

    /**
     * Formats the given date once per pattern in date_format_array. The spinner therefore shows
     * that date written in each format, and the result keeps the same order as the array.
     */
    @SuppressLint("SimpleDateFormat")
    private ArrayList formatDateStrings(Date date) {
        ArrayList datesStrings = new ArrayList();
        String[] dateFormat = getResources().getStringArray(R.array.date_format_array);
        for (int i = 0, len = dateFormat.length; i < len; i++) {
            String dateFormatStr = dateFormat[i];
            String dateTime = new SimpleDateFormat(dateFormatStr).format(date);
            datesStrings.add(dateTime);
        }
        return datesStrings;
    }

    /**
     * Fills the date format spinner with the current date in every pattern. A saved
     * dateFormatIndex selects by position, so it must stay in step with the order of the array.
     */
    private void setDateFormatAdapter(Spinner dateFormatSpinner) {
        ArrayList dateFormatStrings = formatDateStrings(new Date());
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                dateFormatStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateFormatSpinner.setAdapter(adapter);
    }

    // fills the spinner with the colors the device supports
    private void setColorAdapter(Spinner colorSp, boolean hasRandom) {
        // The colour type comes from byte 10 of the device info packet. With no packet, or one
        // shorter than packetLength, the single-colour list is used, and any value other than 2
        // or 3 also falls to that list.
        byte color = (byte) singleColorMode;
        if (LedApplication.deviceInfo != null && LedApplication.deviceInfo.length >= packetLength) {
            // color type = 1: single 2: double 3 full
            color = LedApplication.deviceInfo[10];
        }
        // When hasRandom is true, the "random" entry goes first and shifts every colour down one
        // place. In the border colour list, for example, index 0 is random and the first real
        // colour is index 1.
        List list = new ArrayList();
        if (hasRandom) {
            String random = getString(R.string.random);
            list.add(random);
        }
        ArrayAdapter adapter;
        // Only colour types 2 and 3 get their own lists. Any other byte, including 1, 0 or a
        // negative value, uses the single-colour list.
        switch (color) {
            case 2:
                list.addAll(Arrays.asList(getResources().getStringArray(R.array.color_double_color_array)));
                adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
                break;
            case 3:
                list.addAll(Arrays.asList(getResources().getStringArray(R.array.color_full_color_array)));
                adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
                break;
            default:
                list.addAll(Arrays.asList(getResources().getStringArray(R.array.color_single_color_array)));
                adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
        }
        // The drop-down layout is set once here, whichever list was chosen.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSp.setAdapter(adapter);
    }

    /**
     * Copies a stored program into the spinners, the dialog fields and LedApplication. The spinner
     * selections it makes fire onItemSelected, which mirrors them back into LedApplication and
     * asks the preview to refresh.
     */
    private void applyProgram(ProgramBean programBean) {
        LedApplication.programContent = programBean.getContent();
        specialSpinner.setSelection(programBean.getEffect());
        // Only the field is set here. The font spinner is not selected in this method, because its
        // adapter is built later by loadFonts.
        fontIndex = programBean.getFont();
        speedSpinner.setSelection(programBean.getSpeed());
        sizeSpinner.setSelection(programBean.getSize());
        int stayTimeIndex = programBean.getDelay();
        delaySpinner.setSelection(stayTimeIndex);
        // A colour index saved for a device with more colours than the current list holds can't be
        // selected. In that case it is kept in LedApplication.colorIndex instead. For example,
        // with 3 entries and a saved colour of 5, colorIndex becomes 5 and the spinner keeps its
        // current position.
        int colorCount = colorSpinner.getAdapter().getCount();
        int color = programBean.getColor();
        if (colorCount <= color) {
            LedApplication.colorIndex = color;
        } else {
            colorSpinner.setSelection(color);
        }
        playMode = programBean.getPlayMode();
        playTime = programBean.getPlayTime();
        timeType = programBean.getTimeType();
        lineMode = programBean.getLineMode();
        fontSizeIndex = programBean.getTimeFontSize();
        dateSetFlag = programBean.getDateEnabled();
        dateFormatIndex = programBean.getDateFormat();
        dateColorIndex = programBean.getDateColor();
        weekSetFlag = programBean.getWeekEnabled();
        weekIndex = programBean.getWeekFormat();
        weekColorIndex = programBean.getWeekColor();
        timeSetFlag = programBean.getTimeEnabled();
        timeIndex = programBean.getTimeFormat();
        timeColorIndex = programBean.getTimeColor();
        borderFlag = programBean.getBorderEnabled();
        borderGraphicIndex = programBean.getBorderGraphic();
        borderMoveModeIndex = programBean.getBorderMoveMode();
        borderMoveSpeedIndex = programBean.getBorderMoveSpeed();
        borderMoveStepIndex = programBean.getBorderMoveStep();
        borderExternalFlag = programBean.getExternalBorderEnabled();
        borderTypeIndex = programBean.getExternalBorderType();
        borderColorIndex = programBean.getExternalBorderColor();
        borderExternalMoveModeIndex = programBean.getExternalBorderMoveMode();
        borderExternalMoveSpeedIndex = programBean.getExternalBorderMoveSpeed();
        LedApplication.fontStyle = programBean.getFontStyle();
        LedApplication.horizontalAlign = programBean.getHorizontalAlign();
        LedApplication.verticalAlign = programBean.getVerticalAlign();
        // Rotation is forced to 0 when the screen is taller than it is wide. The size compared
        // here is whatever LedApplication holds at this moment, because loadEditState sets the
        // screen size only after this method returns.
        if (LedApplication.screenHeight > LedApplication.screenWidth) {
            LedApplication.fontRotate = defaultR;
        } else {
            LedApplication.fontRotate = programBean.getRotate();
        }
        // Setting the text fires onTextChanged, which stores the trimmed text in
        // LedApplication.programContent and sends a preview refresh.
        contentEdit.setText(programBean.getContent());
    }

    /**
     * Wires the align dialog to LedApplication's style, alignment, offset and rotation values.
     * Nothing is saved until the confirm button reaches saveAlignSettings through
     * AlignClickListener.
     */
    private void setupAlignDialog(SettingDialog settingDialog) {
        AlignClickListener alignClickListener = new AlignClickListener(this);
        alignConfirmButton = (Button) settingDialog.findViewById(R.id.alignConfirm);
        alignCancelButton = (Button) settingDialog.findViewById(R.id.alignCancel);
        fontAttrGroup = (RadioGroup) settingDialog.findViewById(R.id.fontAtrrGroup);
        horizonAlignGroup = (RadioGroup) settingDialog.findViewById(R.id.horizonAlignGroup);
        verticalAlignGroup = (RadioGroup) settingDialog.findViewById(R.id.verticalAlignGroup);
        xSeekBar = (SeekBar) settingDialog.findViewById(R.id.xseekbar);
        xSeekBar.setProgress(LedApplication.offsetX);
        xSeekBar.setOnSeekBarChangeListener(new AlignXSeekListener(this));
        ySeekBar = (SeekBar) settingDialog.findViewById(R.id.yseekbar);
        ySeekBar.setProgress(LedApplication.offsetY);
        ySeekBar.setOnSeekBarChangeListener(new AlignYSeekListener(this));
        fontRotateCheck = (CheckBox) settingDialog.findViewById(R.id.fontRotate);
        // On a screen taller than it is wide, rotation can't be turned on. saveAlignSettings also
        // forces it to 0 in that case.
        if (LedApplication.screenHeight > LedApplication.screenWidth) {
            fontRotateCheck.setEnabled(false);
        }
        // check font attribute
        if (LedApplication.fontStyle < 0 || LedApplication.fontStyle >= fontAttrGroup.getChildCount()) {
            // Each index is checked against the number of radio buttons before getChildAt is
            // called. An out-of-range value would give a null child and make the setChecked call
            // fail. Such values are reset to the first button.
            LedApplication.fontStyle = 0;
        }
        // Radio buttons are chosen by child position, so style index 0 to 3 must follow the child
        // order of the layout. saveAlignSettings maps the button ids back to the same numbers.
        RadioButton radioButton = (RadioButton) fontAttrGroup.getChildAt(LedApplication.fontStyle);
        radioButton.setChecked(true);
        // check horizontal align
        if (LedApplication.horizontalAlign < 0
                || LedApplication.horizontalAlign >= horizonAlignGroup.getChildCount()) {
            LedApplication.horizontalAlign = 0;
        }
        RadioButton horizonRadio = (RadioButton) horizonAlignGroup.getChildAt(LedApplication.horizontalAlign);
        horizonRadio.setChecked(true);
        // check vertical align
        if (LedApplication.verticalAlign < 0
                || LedApplication.verticalAlign >= verticalAlignGroup.getChildCount()) {
            LedApplication.verticalAlign = defaultV;
        }
        RadioButton verticalRadio = (RadioButton) verticalAlignGroup.getChildAt(LedApplication.verticalAlign);
        verticalRadio.setChecked(true);
        // check font rotate
        fontRotateCheck.setChecked(LedApplication.fontRotate == 1);

        // set confirm/cancel button onclick listener
        alignConfirmButton.setOnClickListener(alignClickListener);
        alignCancelButton.setOnClickListener(alignClickListener);
    }

    /**
     * Shows the inner and outer border settings. The spinners of each part are enabled only while
     * that part's checkbox is ticked. At the end it starts loading the program list and border
     * image adapters.
     */
    private void setupBorderDialog(SettingDialog settingDialog) {
        BorderCheckListener borderCheckListener = new BorderCheckListener(this);
        BorderClickListener borderClickListener = new BorderClickListener(this);

        // show border info
        borderCheck = (CheckBox) settingDialog.findViewById(R.id.programBorderCheck);
        borderCheck.setOnCheckedChangeListener(borderCheckListener);
        borderGraphicSpinner = (Spinner) settingDialog.findViewById(R.id.programBorderGraphicSpinner);
        borderMoveModeSpinner = (Spinner) settingDialog.findViewById(R.id.programBorderMoveModeSpinner);
        borderMoveSpeedSpinner = (Spinner) settingDialog.findViewById(R.id.programBorderMoveSpeedSpinner);
        borderMoveStepSpinner = (Spinner) settingDialog.findViewById(R.id.programBorderMoveStepSpinner);

        // Enabling follows the flag here, and BorderCheckListener handles later toggles. The
        // stored selections are applied whether or not the spinners are enabled.
        borderCheck.setChecked(borderFlag == 1);
        if (borderCheck.isChecked()) {
            borderGraphicSpinner.setEnabled(true);
            borderMoveModeSpinner.setEnabled(true);
            borderMoveSpeedSpinner.setEnabled(true);
            borderMoveStepSpinner.setEnabled(true);
        } else {
            borderGraphicSpinner.setEnabled(false);
            borderMoveModeSpinner.setEnabled(false);
            borderMoveSpeedSpinner.setEnabled(false);
            borderMoveStepSpinner.setEnabled(false);
        }
        borderMoveModeSpinner.setSelection(borderMoveModeIndex);
        borderMoveSpeedSpinner.setSelection(borderMoveSpeedIndex);
        borderMoveStepSpinner.setSelection(borderMoveStepIndex);

        // external border info
        borderExternalCheck = (CheckBox) settingDialog.findViewById(R.id.borderExternalCheck);
        borderExternalCheck.setOnCheckedChangeListener(borderCheckListener);
        borderTypeSpinner = (Spinner) settingDialog.findViewById(R.id.borderTypeSpinner);
        borderColorSpinner = (Spinner) settingDialog.findViewById(R.id.borderColorSpinner);
        // Built with the random entry, so borderColorIndex 0 selects "random" in this spinner.
        setColorAdapter(borderColorSpinner, true);
        borderExternalMoveModeSpinner =
                (Spinner) settingDialog.findViewById(R.id.borderExternalMoveModeSpinner);
        borderExternalMoveSpeedSpinner =
                (Spinner) settingDialog.findViewById(R.id.borderExternalMoveSpeedSpinner);

        borderExternalCheck.setChecked(borderExternalFlag == 1);
        if (borderExternalCheck.isChecked()) {
            borderTypeSpinner.setEnabled(true);
            borderColorSpinner.setEnabled(true);
            borderExternalMoveModeSpinner.setEnabled(true);
            borderExternalMoveSpeedSpinner.setEnabled(true);
        } else {
            borderTypeSpinner.setEnabled(false);
            borderColorSpinner.setEnabled(false);
            borderExternalMoveModeSpinner.setEnabled(false);
            borderExternalMoveSpeedSpinner.setEnabled(false);
        }
        // The colour adapter must already be set, or setSelection would act on a spinner with no
        // matching list.
        borderColorSpinner.setSelection(borderColorIndex);
        borderExternalMoveModeSpinner.setSelection(borderExternalMoveModeIndex);
        borderExternalMoveSpeedSpinner.setSelection(borderExternalMoveSpeedIndex);

        // confirm and cancel button onclick listener
        borderConfirmButton = (Button) settingDialog.findViewById(R.id.borderSetConfirm);
        borderCancelButton = (Button) settingDialog.findViewById(R.id.borderSetCancel);
        borderConfirmButton.setOnClickListener(borderClickListener);
        borderCancelButton.setOnClickListener(borderClickListener);

        // load program and image
        pendingAction = 20;
        // run() reads pendingAction 20 and builds programAdapter and imageAdapter. Each then posts
        // its message code to the handler.
        ActionDispatcher.getInstance().execute(this);
    }

    /**
     * Shows the clock settings for the date, week and time lines, each with a checkbox, a format
     * spinner and a colour spinner. The values are copied back only by saveTimeSettings.
     */
    private void setupTimeDialog(SettingDialog settingDialog) {
        TimeClickListener timeClickListener = new TimeClickListener(this);
        TimeCheckListener timeCheckListener = new TimeCheckListener(this);
        TimeItemListener timeItemListener = new TimeItemListener(this);

        // show time info
        timeTypeSpinner = (Spinner) settingDialog.findViewById(R.id.timeTypeSpinner);
        contentIdView = (TextView) settingDialog.findViewById(R.id.contentId);
        fontSizeView = (TextView) settingDialog.findViewById(R.id.fontSizeTextView);
        lineGroup = (RadioGroup) settingDialog.findViewById(R.id.muliOrSingpleLineGroup);
        fontSizeSpinner = (Spinner) settingDialog.findViewById(R.id.fontSizeSpinner);
        dateSetCheck = (CheckBox) settingDialog.findViewById(R.id.dateSetCheck);
        dateSetSpinner = (Spinner) settingDialog.findViewById(R.id.dateSetCheckSpinner);
        // The format list is filled before dateFormatIndex is applied below. A selection made on
        // an empty adapter would not be kept.
        setDateFormatAdapter(dateSetSpinner);
        dateColorSpinner = (Spinner) settingDialog.findViewById(R.id.dateSetColorSpinner);
        dateSetCheck.setOnCheckedChangeListener(timeCheckListener);
        weekSetCheck = (CheckBox) settingDialog.findViewById(R.id.weekSetCheck);
        weekSetSpinner = (Spinner) settingDialog.findViewById(R.id.weekSetCheckSpinner);
        weekColorSpinner = (Spinner) settingDialog.findViewById(R.id.weekSetColorSpinner);
        weekSetCheck.setOnCheckedChangeListener(timeCheckListener);
        timeSetCheck = (CheckBox) settingDialog.findViewById(R.id.timeSetCheck);
        timeCheckSpinner = (Spinner) settingDialog.findViewById(R.id.timeSetCheckSpinner);
        timeColorSpinner = (Spinner) settingDialog.findViewById(R.id.timeSetColorSpinner);
        timeSetCheck.setOnCheckedChangeListener(timeCheckListener);
        // The item listener is attached before the type is selected, so TimeItemListener sees the
        // initial selection of timeType.
        timeTypeSpinner.setOnItemSelectedListener(timeItemListener);
        timeTypeSpinner.setSelection(timeType);
        fontSizeSpinner.setSelection(fontSizeIndex);
        dateSetCheck.setChecked(dateSetFlag == 1);
        if (dateSetCheck.isChecked()) {
            dateSetSpinner.setEnabled(true);
            dateColorSpinner.setEnabled(true);
        } else {
            dateSetSpinner.setEnabled(false);
            dateColorSpinner.setEnabled(false);
        }
        dateSetSpinner.setSelection(dateFormatIndex);
        // Colour lists for these three spinners have no random entry, so their indices count from
        // the first real colour.
        setColorAdapter(dateColorSpinner, false);
        dateColorSpinner.setSelection(dateColorIndex);
        weekSetCheck.setChecked(weekSetFlag == 1);
        if (weekSetCheck.isChecked()) {
            weekSetSpinner.setEnabled(true);
            weekColorSpinner.setEnabled(true);
        } else {
            weekSetSpinner.setEnabled(false);
            weekColorSpinner.setEnabled(false);
        }
        weekSetSpinner.setSelection(weekIndex);
        setColorAdapter(weekColorSpinner, false);
        weekColorSpinner.setSelection(weekColorIndex);
        timeSetCheck.setChecked(timeSetFlag == 1);
        if (timeSetCheck.isChecked()) {
            timeCheckSpinner.setEnabled(true);
            timeColorSpinner.setEnabled(true);
        } else {
            timeCheckSpinner.setEnabled(false);
            timeColorSpinner.setEnabled(false);
        }
        timeCheckSpinner.setSelection(timeIndex);
        setColorAdapter(timeColorSpinner, false);
        timeColorSpinner.setSelection(timeColorIndex);
        // confirm and cancel button onclick listener
        timeConfirmButton = (Button) settingDialog.findViewById(R.id.timeSetConfirm);
        timeCancelButton = (Button) settingDialog.findViewById(R.id.timeSetCancel);
        timeConfirmButton.setOnClickListener(timeClickListener);
        timeCancelButton.setOnClickListener(timeClickListener);
    }

    /**
     * Wires the play mode radio group and the play time field. playMode must be in the range 0 to
     * 2, because it indexes a child of playModeGroup directly.
     */
    private void setupPlayDialog(SettingDialog settingDialog) {
        PlayClickListener playClickListener = new PlayClickListener(this);
        PlayModeListener playModeListener = new PlayModeListener(this);

        playModeGroup = (RadioGroup) settingDialog.findViewById(R.id.playModeGroup);
        playModeGroup.setOnCheckedChangeListener(playModeListener);
        playTimeEdit = (EditText) settingDialog.findViewById(R.id.playTimeInput);
        // An index outside the group's children would give a null button here.
        RadioButton playRadioButton = (RadioButton) playModeGroup.getChildAt(playMode);
        playRadioButton.setChecked(true);
        // set onclick listener for confirm button and cancel button
        playConfirmButton = (Button) settingDialog.findViewById(R.id.playConfirm);
        playCancelButton = (Button) settingDialog.findViewById(R.id.playCancel);
        playConfirmButton.setOnClickListener(playClickListener);
        playCancelButton.setOnClickListener(playClickListener);
    }

    /**
     * Finds the main form views, gives the scroll view a white-to-light-grey diagonal gradient,
     * and registers this activity as the listener for every spinner, button and the text field.
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.addProgramRelativeLayout);
        GradientDrawable bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.WHITE, Color.LTGRAY});
        scrollView.setBackgroundDrawable(bgDrawable);
        specialSpinner = (Spinner) findViewById(R.id.specialSp);
        fontSpinner = (Spinner) findViewById(R.id.fontSp);
        speedSpinner = (Spinner) findViewById(R.id.speedSp);
        sizeSpinner = (Spinner) findViewById(R.id.sizeSp);
        delaySpinner = (Spinner) findViewById(R.id.delayTimeSp);
        colorSpinner = (Spinner) findViewById(R.id.colorSp);
        // The colour adapter is built before the listener is attached and before any program is
        // applied. applyProgram compares the saved colour against this adapter's count.
        setColorAdapter(colorSpinner, false);
        specialSpinner.setOnItemSelectedListener(this);
        fontSpinner.setOnItemSelectedListener(this);
        speedSpinner.setOnItemSelectedListener(this);
        sizeSpinner.setOnItemSelectedListener(this);
        delaySpinner.setOnItemSelectedListener(this);
        colorSpinner.setOnItemSelectedListener(this);
        contentEdit = (EditText) findViewById(R.id.editContent);
        // Turning horizontal scrolling off lets long program text wrap onto further lines.
        contentEdit.setHorizontallyScrolling(false);
        playButton = (Button) findViewById(R.id.play);
        timeButton = (Button) findViewById(R.id.time);
        borderButton = (Button) findViewById(R.id.border);
        alignButton = (Button) findViewById(R.id.align);
        confirmButton = (Button) findViewById(R.id.addProgramConfrim);
        backButton = (Button) findViewById(R.id.back);
        ledPreview = (LedPreview) findViewById(R.id.ledPreview);
        playButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        borderButton.setOnClickListener(this);
        alignButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        contentEdit.addTextChangedListener(this);
    }

    /**
     * Loads the font list once and keeps it in LedApplication.fonts for later uses. It then builds
     * fontAdapter from the font names and posts loadFontsMsg to the handler.
     */
    private void loadFonts() {
        if (LedApplication.fonts == null) {
            LedApplication.fonts = FontManager.getInstance().loadFonts();
        }
        fontAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                FontManager.getInstance().getFontNames(LedApplication.fonts));
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        handler.sendEmptyMessage(loadFontsMsg);
    }

    /**
     * Returns the index of the program being edited, or noValue (-1) when the intent carries no
     * "position" extra, which means a new program.
     */
    private int getPosition() {
        if (getIntent() != null) {
            return getIntent().getIntExtra("position", noValue);
        }
        return noValue;
    }

    /**
     * Uses one SettingDialog at a time. It is created when missing, and dismissSettingDialog sets
     * it back to null.
     */
    private void openSettingDialog(int dialogID) {
        Logger.log(tag, "openSettingDialog");
        // init SettingDialog
        if (settingDialog == null) {
            settingDialog = new SettingDialog(this, R.style.setting_dialog);
        }
        // The layout is replaced first because each setup method looks up its views in the new
        // content. A layout id with no case below is shown without any listeners wired.
        settingDialog.setContentView(dialogID);
        settingDialog.setCancelable(true);
        // Back can close the dialog, but a touch outside it cannot. The save methods run only from
        // the dialog's own buttons.
        settingDialog.setCanceledOnTouchOutside(false);
        switch (dialogID) {
            case R.layout.play_layout:
                setupPlayDialog(settingDialog);
                break;
            case R.layout.align_layout:
                setupAlignDialog(settingDialog);
                break;
            case R.layout.time_layout:
                setupTimeDialog(settingDialog);
                break;
            case R.layout.border_layout:
                setupBorderDialog(settingDialog);
                break;
        }
        // A dialog that is already visible is not shown again; it only gets the new layout and
        // wiring.
        if (!settingDialog.isShowing()) {
            settingDialog.show();
        }
    }

    /**
     * Sets the form and every dialog field for a new program. The content is the welcome string,
     * the effect is position 3, speed is position 1, size is position 8, and delay and colour are
     * position 0. The date format is 4 and vertical align is 1.
     */
    private void setDefaults() {
        LedApplication.programContent = getString(R.string.welcome);
        contentEdit.setText(LedApplication.programContent);
        // Position 3 is one of the no-stay-time effects, so onItemSelected will keep the delay
        // spinner disabled at 0.
        specialSpinner.setSelection(3);
        fontSpinner.setSelection(defaultFontIndex);
        speedSpinner.setSelection(1);
        sizeSpinner.setSelection(maxSize);
        delaySpinner.setSelection(0);
        colorSpinner.setSelection(0);

        playMode = defaultPlayMode;
        playTime = defaultDuration / 1000;
        timeType = defaultX;
        lineMode = defaultY;
        fontSizeIndex = defaultK;
        dateSetFlag = defaultR;
        dateFormatIndex = 4;
        dateColorIndex = defaultS;
        weekSetFlag = defaultT;
        weekIndex = defaultU;
        weekColorIndex = defaultV;
        timeSetFlag = defaultW;
        timeIndex = defaultX;
        timeColorIndex = defaultY;
        borderFlag = defaultZ;
        borderGraphicIndex = 0;
        borderMoveModeIndex = defaultE;
        borderMoveSpeedIndex = defaultF;
        borderMoveStepIndex = defaultG;
        borderExternalFlag = defaultH;
        borderTypeIndex = defaultI;
        borderColorIndex = defaultJ;
        borderExternalMoveModeIndex = defaultK;
        borderExternalMoveSpeedIndex = defaultL;
        LedApplication.fontStyle = defaultB;
        LedApplication.horizontalAlign = defaultC;
        LedApplication.verticalAlign = 1;
        LedApplication.fontRotate = defaultD;
    }

    /**
     * RefreshHandler receives the activity, and the load methods post their message codes to it.
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        handler = new RefreshHandler(this);
    }

    /**
     * Called from onStart, so it runs each time the activity becomes visible. It reloads the
     * stored program or the defaults, sets the screen size, and starts the font load through
     * run().
     */
    private void loadEditState() {
        int position = getPosition();
        // edit an existing program
        if (position != noValue) {
            // The position is used as an index into LedApplication.programList without a range
            // check, so the caller must pass a valid index.
            ProgramBean programBean = (ProgramBean) LedApplication.programList.get(position);
            applyProgram(programBean);
        } else {
            // set default index
            setDefaults();
        }
        // Places the cursor after the last character of the loaded text.
        contentEdit.setSelection(contentEdit.getText().toString().length());

        // default screen size, replaced by the size in the device info packet
        LedApplication.screenWidth = 256;
        // Width and height start at 256 by 32. They are replaced only when a device info packet of
        // exactly packetLength bytes is present.
        LedApplication.screenHeight = 32;
        // Width is built from packet bytes 7 and 6, and height from bytes 9 and 8. In both cases
        // the higher-numbered byte is passed first to ByteUtils.toInt.
        if (LedApplication.deviceInfo != null && LedApplication.deviceInfo.length == packetLength) {
            LedApplication.screenWidth = ByteUtils.toInt(
                    new byte[]{LedApplication.deviceInfo[7], LedApplication.deviceInfo[6]});
        }
        if (LedApplication.deviceInfo != null && LedApplication.deviceInfo.length == packetLength) {
            LedApplication.screenHeight = ByteUtils.toInt(
                    new byte[]{LedApplication.deviceInfo[9], LedApplication.deviceInfo[8]});
        }
        // run() reads action 21 and calls loadFonts.
        pendingAction = 21;
        ActionDispatcher.getInstance().execute(this);
    }

    /**
     * Maps the checked radio buttons to numbers: style 0 to 3, horizontal 0 to 2, vertical 0 to 2.
     * If no button of a group is checked, that value is left as it was.
     */
    final void saveAlignSettings() {
        // font attribute
        switch (fontAttrGroup.getCheckedRadioButtonId()) {
            case R.id.alignFontNormal:
                LedApplication.fontStyle = defaultB;
                break;
            case R.id.alignFontBold:
                LedApplication.fontStyle = 1;
                break;
            case R.id.alignFontItalic:
                LedApplication.fontStyle = 2;
                break;
            case R.id.alignFontUnderline:
                LedApplication.fontStyle = 3;
                break;
        }
        // horizonal align
        switch (horizonAlignGroup.getCheckedRadioButtonId()) {
            case R.id.horizonAlignLeft:
                LedApplication.horizontalAlign = defaultC;
                break;
            case R.id.horizonAlignMiddle:
                LedApplication.horizontalAlign = 1;
                break;
            case R.id.horizonAlignRight:
                LedApplication.horizontalAlign = 2;
                break;
        }
        // vertical align
        switch (verticalAlignGroup.getCheckedRadioButtonId()) {
            case R.id.verticalAlignUp:
                LedApplication.verticalAlign = defaultD;
                break;
            case R.id.verticalAlignMiddle:
                LedApplication.verticalAlign = 1;
                break;
            case R.id.verticalAlignBottom:
                LedApplication.verticalAlign = 2;
                break;
        }
        // font rotate
        if (LedApplication.screenHeight > LedApplication.screenWidth) {
            // Rotation is 1 only when the checkbox is ticked on a screen at least as wide as it is
            // tall. Every other case stores 0.
            LedApplication.fontRotate = defaultD;
        } else {
            LedApplication.fontRotate = fontRotateCheck.isChecked() ? defaultE : defaultD;
        }
        // Closing here also sets settingDialog to null, so the next dialog opened is a new
        // instance.
        dismissSettingDialog();
    }

    /**
     * Reads the border dialog back into the fields. A part whose checkbox is off gets fixed reset
     * values instead of its spinner positions, so a ProgramBean never carries settings for a
     * border that is turned off.
     */
    final void saveBorderSettings() {
        borderFlag = borderCheck.isChecked() ? 1 : defaultZ;
        if (borderCheck.isChecked()) {
            borderGraphicIndex = borderGraphicSpinner.getSelectedItemPosition();
            borderMoveModeIndex = borderMoveModeSpinner.getSelectedItemPosition();
            borderMoveSpeedIndex = borderMoveSpeedSpinner.getSelectedItemPosition();
            borderMoveStepIndex = borderMoveStepSpinner.getSelectedItemPosition();
        } else {
            // Inner border reset: graphic 0, move mode 1, speed 1, step 0.
            borderGraphicIndex = 0;
            borderMoveModeIndex = defaultE;
            borderMoveSpeedIndex = defaultF;
            borderMoveStepIndex = defaultG;
        }
        borderExternalFlag = borderExternalCheck.isChecked() ? 1 : defaultH;
        if (borderExternalCheck.isChecked()) {
            borderTypeIndex = borderTypeSpinner.getSelectedItemPosition();
            borderColorIndex = borderColorSpinner.getSelectedItemPosition();
            borderExternalMoveModeIndex = borderExternalMoveModeSpinner.getSelectedItemPosition();
            borderExternalMoveSpeedIndex = borderExternalMoveSpeedSpinner.getSelectedItemPosition();
        } else {
            borderTypeIndex = defaultJ;
            borderColorIndex = 0;
            // External border reset: type 0, colour 0 (the random entry in that list), move mode 2
            // and speed 3.
            borderExternalMoveModeIndex = defaultBx;
            borderExternalMoveSpeedIndex = defaultBy;
        }
        dismissSettingDialog();
    }

    /**
     * Builds programAdapter from LedApplication.cachedPrograms on the first call only and reuses
     * it after that. It then posts loadProgramsMsg to the handler.
     */
    private void loadProgramList() {
        CacheManager.getInstance();
        if (programAdapter == null) {
            programAdapter = new ProgramListAdapter(this, LedApplication.cachedPrograms);
            programAdapter.notifyDataSetChanged();
        }
        handler.sendEmptyMessage(loadProgramsMsg);
    }

    /**
     * Builds imageAdapter once over borderImages and then posts loadImagesMsg to the handler.
     */
    private void loadImageList() {
        if (imageAdapter == null) {
            imageAdapter = new ProgramListAdapter(this, borderImages);
            imageAdapter.notifyDataSetChanged();
        }
        handler.sendEmptyMessage(loadImagesMsg);
    }

    /**
     * Copies the time dialog back into the fields. Each line that is turned off gets fixed
     * defaults, for example date format 4 and colour 0 when the date is unchecked.
     */
    final void saveTimeSettings() {
        timeType = timeTypeSpinner.getSelectedItemPosition();
        // If neither line radio button is checked, lineMode keeps its previous value.
        switch (lineGroup.getCheckedRadioButtonId()) {
            case R.id.muliLineRadioBtn:
                lineMode = 0;
                break;
            case R.id.singleLineRadioBtn:
                lineMode = 1;
                break;
        }
        // When timeType is 0, both values are replaced afterwards with line mode 0 and font size
        // 2, whatever the dialog shows.
        fontSizeIndex = fontSizeSpinner.getSelectedItemPosition();
        // multi line
        if (timeType == 0) {
            lineMode = defaultY;
            fontSizeIndex = defaultK;
        }
        dateSetFlag = dateSetCheck.isChecked() ? 1 : defaultR;
        if (dateSetCheck.isChecked()) {
            dateFormatIndex = dateSetSpinner.getSelectedItemPosition();
            dateColorIndex = dateColorSpinner.getSelectedItemPosition();
        } else {
            dateFormatIndex = 4;
            dateColorIndex = defaultS;
        }
        weekSetFlag = weekSetCheck.isChecked() ? 1 : defaultT;
        if (weekSetCheck.isChecked()) {
            weekIndex = weekSetSpinner.getSelectedItemPosition();
            weekColorIndex = weekColorSpinner.getSelectedItemPosition();
        } else {
            weekIndex = defaultU;
            weekColorIndex = defaultV;
        }
        timeSetFlag = timeSetCheck.isChecked() ? 1 : defaultW;
        if (timeSetCheck.isChecked()) {
            timeIndex = timeCheckSpinner.getSelectedItemPosition();
            timeColorIndex = timeColorSpinner.getSelectedItemPosition();
        } else {
            timeIndex = defaultX;
            timeColorIndex = defaultY;
        }
        dismissSettingDialog();
    }

    /**
     * Reads play mode as 0, 1 or 2 from the checked radio id, and play time in seconds from the
     * text field.
     */
    final void savePlaySettings() {
        switch (playModeGroup.getCheckedRadioButtonId()) {
            case R.id.playDefault:
                playMode = 0;
                break;
            case R.id.playTimer:
                playMode = 1;
                break;
            case R.id.playOnDemand:
                playMode = 2;
                break;
        }
        // The trimmed text is parsed. Empty text, non-digits or a number too large for an int all
        // give minPlayTime. For example, "abc" gives 5, "3" gives 5, "-7" gives 5 and "120" gives
        // 120.
        String input = playTimeEdit.getText().toString().trim();
        try {
            playTime = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            // empty or invalid input falls back to the minimum
            playTime = minPlayTime;
        }
        if (playTime < minPlayTime) {
            playTime = minPlayTime;
        }
        dismissSettingDialog();
    }

    /**
     * Dismisses and forgets the dialog only while it is showing. A dialog that exists but is
     * hidden stays in settingDialog and is reused by openSettingDialog.
     */
    final void dismissSettingDialog() {
        if (settingDialog != null && settingDialog.isShowing()) {
            settingDialog.dismiss();
            settingDialog = null;
        }
    }

    /**
     * Collects every setting into a new ProgramBean. The text comes from
     * LedApplication.programContent, which holds the trimmed edit text, rather than from the field
     * itself. The bean is returned to the caller as "tmpProgramBean" together with the position.
     */
    private void saveProgram() {
        Intent intent = new Intent();
        ProgramBean programBean = new ProgramBean();
        programBean.setContent(LedApplication.programContent);
        programBean.setEffect(specialSpinner.getSelectedItemPosition());
        programBean.setFont(fontSpinner.getSelectedItemPosition());
        programBean.setSpeed(speedSpinner.getSelectedItemPosition());
        programBean.setSize(sizeSpinner.getSelectedItemPosition());
        // For effects that have a stay time, delay position 0 is replaced with 1 before it is
        // read. Only the effects that onItemSelected disables can be saved with delay 0.
        if (!delayDisabled && delaySpinner.getSelectedItemPosition() == 0) {
            delaySpinner.setSelection(1);
        }
        programBean.setDelay(delaySpinner.getSelectedItemPosition());
        programBean.setColor(colorSpinner.getSelectedItemPosition());
        programBean.setPlayMode(playMode);
        programBean.setPlayTime(playTime);

        programBean.setTimeType(timeType);
        programBean.setLineMode(lineMode);
        programBean.setTimeFontSize(fontSizeIndex);
        programBean.setDateEnabled(dateSetFlag);
        programBean.setDateFormat(dateFormatIndex);
        programBean.setDateColor(dateColorIndex);
        programBean.setWeekEnabled(weekSetFlag);
        programBean.setWeekFormat(weekIndex);
        programBean.setWeekColor(weekColorIndex);
        programBean.setTimeEnabled(timeSetFlag);
        programBean.setTimeFormat(timeIndex);
        programBean.setTimeColor(timeColorIndex);
        programBean.setBorderEnabled(borderFlag);
        programBean.setBorderGraphic(borderGraphicIndex);
        programBean.setBorderMoveMode(borderMoveModeIndex);
        programBean.setBorderMoveSpeed(borderMoveSpeedIndex);
        programBean.setBorderMoveStep(borderMoveStepIndex);
        programBean.setExternalBorderEnabled(borderExternalFlag);
        programBean.setExternalBorderColor(borderColorIndex);
        programBean.setExternalBorderType(borderTypeIndex);
        programBean.setExternalBorderMoveMode(borderExternalMoveModeIndex);
        programBean.setExternalBorderMoveSpeed(borderExternalMoveSpeedIndex);
        programBean.setFontStyle(LedApplication.fontStyle);
        programBean.setHorizontalAlign(LedApplication.horizontalAlign);
        programBean.setVerticalAlign(LedApplication.verticalAlign);
        programBean.setRotate(LedApplication.fontRotate);
        // Every saved program leaves here with state 0 and marked as checked.
        programBean.setState(0);
        programBean.setChecked(true);

        intent.putExtra("tmpProgramBean", programBean);
        // The position is -1 for a new program and the list index for an edited one, so the
        // receiver can tell the two cases apart.
        intent.putExtra("position", getPosition());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends the preview refresh action through LocalBroadcastManager. Only receivers registered
     * with it in this process for that action get the intent.
     */
    final void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.ixvitia.android.wifiled.ui.LedPreview.REFRESH_PREVIEW_IMMEDIATELY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Nothing to do here; onTextChanged handles every change.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    /**
     * The base class handles the click first. Then each button opens its setting dialog, or saves
     * and finishes, or finishes without a result.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.play:
                openSettingDialog(R.layout.play_layout);
                break;
            case R.id.time:
                openSettingDialog(R.layout.time_layout);
                break;
            case R.id.border:
                openSettingDialog(R.layout.border_layout);
                break;
            case R.id.align:
                openSettingDialog(R.layout.align_layout);
                break;
            case R.id.addProgramConfrim:
                saveProgram();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Views must exist before the handler, and both must exist before onStart calls loadEditState.
     * That call selects spinners and posts handler messages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_program);
        initViews();
        initHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so that its window does not outlive the activity. The preview is
        // then released and the reference cleared.
        dismissSettingDialog();
        if (ledPreview != null) {
            ledPreview.release();
            ledPreview = null;
        }
    }

    /**
     * Mirrors each main spinner into LedApplication. Only effect, font, size and colour changes
     * ask the preview to redraw; speed and delay changes do not.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.specialSp:
                // these effects have no stay time
                if (position == defaultBx || position == defaultBy || position == defaultBz
                        || position == defaultBA || position == defaultBB) {
                    // Effects 2, 3, 5, 7 and 9 lock the delay spinner at position 0.
                    delaySpinner.setEnabled(false);
                    delayDisabled = true;
                    if (delaySpinner.getSelectedItemPosition() != defaultR) {
                        delaySpinner.setSelection(defaultR);
                    }
                } else {
                    // Any other effect unlocks the delay spinner and moves it off 0 to 1. For
                    // example, switching from effect 3 to effect 4 while the delay shows 0 selects
                    // delay 1.
                    delaySpinner.setEnabled(true);
                    delayDisabled = false;
                    if (delaySpinner.getSelectedItemPosition() == defaultR) {
                        delaySpinner.setSelection(1);
                    }
                }
                // The spinner position indexes EffectTable.EFFECTS directly, so the spinner list
                // must not be longer than that array.
                LedApplication.effect = EffectTable.EFFECTS[position];
                break;
            case R.id.fontSp:
                Log.d("", "ziti1");
                LedApplication.fontIndex = position;
                break;
            case R.id.speedSp:
                LedApplication.speedIndex = position;
                break;
            case R.id.sizeSp:
                LedApplication.sizeIndex = position;
                break;
            case R.id.delayTimeSp:
                LedApplication.delayIndex = position;
                break;
            case R.id.colorSp:
                LedApplication.colorIndex = position;
                break;
        }
        switch (adapterView.getId()) {
            case R.id.specialSp:
            case R.id.fontSp:
            case R.id.sizeSp:
            case R.id.colorSp:
                sendRefreshBroadcast();
                break;
        }
    }

    /**
     * Only logs; the previous LedApplication values stay as they are.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Logger.log(tag, "onNothingSelected......");
    }

    /**
     * Because loadEditState runs here instead of in onCreate, returning to this screen reloads the
     * form from the stored program or the defaults.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadEditState();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            // The trimmed text is stored on every change, and saveProgram reads it from here. A
            // null sequence is ignored and sends no refresh.
            LedApplication.programContent = s.toString().trim();
            sendRefreshBroadcast();
        }
    }

    /**
     * Performs the load chosen by pendingAction: 20 builds the border program and image adapters,
     * and 21 loads the fonts. pendingAction is static, so its value is shared by every instance of
     * this activity.
     */
    @Override
    public void run() {
        super.run();
        switch (pendingAction) {
            // load border programs and images
            case 20:
                loadProgramList();
                loadImageList();
                break;
            // load fonts
            case 21:
                loadFonts();
                break;
        }
        // Resetting to -1 means a later run() without a new action does nothing.
        pendingAction = noValue;
    }
}
