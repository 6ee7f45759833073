/*
 * Lets the user edit one text program for an LED screen, preview it, keep its settings in a single
 * database row and send it to the panel. loadSettings fills the shared DisplayConfig and
 * WndInfoBean from that row, or inserts defaults, and bindViews and restoreSelections copy them
 * into the widgets. Spinner, text and dialog listeners then write user changes back into those
 * same two objects. Each change that affects the text starts a PreviewRenderTask, which draws the
 * window into a bitmap off the main thread. Pressing send saves the row and calls readPanelInfo. A
 * 113 code in notifyError then lays out the windows in buildAndSendLayout, sends them and opens a
 * progress dialog that notifyStart and notifyStop drive.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.adapter.ResourceAdapter;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bean.DisplayConfig;
import com.ixvitia.android.xlgwifiled.bean.WndInfoBean;
import com.ixvitia.android.xlgwifiled.bitmap.BitmapDrawer;
import com.ixvitia.android.xlgwifiled.bitmap.LedBitmapEncoder;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.callback.StatusCallback;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;
import com.ixvitia.android.xlgwifiled.db.ProgramDatabase;
import com.ixvitia.android.xlgwifiled.program.ProgramBuilder;
import com.ixvitia.android.xlgwifiled.text.FontLoader;
import com.ixvitia.android.xlgwifiled.text.ImageUtils;
import com.ixvitia.android.xlgwifiled.protocol2.FileSender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This is the single editor screen. It is the click, spinner-selection and send-status listener
 * for its own widgets, so most behaviour goes through the switch statements in onClick,
 * onItemSelected, notifyStop and notifyError.
 */
public class AddProgramActivity extends BaseActivity
		implements OnItemSelectedListener, StatusCallback {

	private Spinner specialSp;
	private Spinner fontSp;
	private Spinner speedSp;
	private Spinner sizeSp;
	private Spinner delayTimeSp;
	private Spinner colorSp;
	private EditText editContent;
	private Button play;
	private Button time;
	private Button border;
	private Button align;
	private Button send;
	private Button back;
	private LedPreview previewView;
	/**
	 * Created in onCreate with this activity. It reads panel info, sends the built program list
	 * and, from the progress dialog, receives the cancel request.
	 */
	private FileSender programSender;
	/**
	 * Non-null only between showSendDialog and closeSendDialog; notifyStart writes progress into
	 * it.
	 */
	private StyledProgressDialog sendProgressDialog;
	private ProgramDatabase database;
	/**
	 * Created once and reused for every settings panel; openSettingDialog swaps its content view
	 * each time.
	 */
	private SettingDialog settingDialog;
	/**
	 * The text window being edited. Spinner, text and align listeners write into it and the
	 * preview task renders it. buildAndSendLayout rewrites its position and size before each send.
	 */
	private WndInfoBean wndInfo;
	/**
	 * Holds program-level settings (play mode and time, date range, inner border) plus the window
	 * list that buildAndSendLayout rebuilds on every send.
	 */
	private DisplayConfig programInfo;

	/**
	 * timeLayout
	 */
	private int timeType;
	/**
	 * These six fields are reassigned from the current dialog layout each time the time panel
	 * opens, and the shared check listener enables or disables them.
	 */
	private Spinner dateSetCheckSpinner;
	private Spinner dateSetColorSpinner;
	private Spinner weekSetCheckSpinner;
	private Spinner weekSetColorSpinner;
	private Spinner timeSetCheckSpinner;
	private Spinner timeSetColorSpinner;
	private String[] weekdayNamesCn = new String[] { "星期日", "星期一", "星期二",
			"星期三", "星期四", "星期五", "星期六" };
	/**
	 * Each English entry is padded with spaces to nine characters.
	 */
	private String[] weekdayNamesEn = new String[] { " Sunday  ", " Monday  ",
			" Tuesday ", "Wednesday", "Thursday ", " Friday  ", "Saturday " };
	private String[] weekdayAbbrs = new String[] { "Sun", "Mon", "Tue", "Wed",
			"Thu", "Fri", "Sat" };
	/**
	 * weekSetValue chooses the row and Calendar.DAY_OF_WEEK minus one chooses the column, so
	 * Sunday (1) maps to column 0.
	 */
	private String[][] weekdayTable = new String[][] { weekdayNamesCn,
			weekdayNamesEn, weekdayAbbrs };

	/**
	 * Holds 0 when the multi-line radio button was chosen and 1 for the other button; it selects
	 * the layout branch in buildAndSendLayout.
	 */
	private int lineGroupMode;
	/**
	 * The clock settings below mirror database columns. The ...Value fields are spinner positions,
	 * the ...CheckValue fields are 1 for shown and 0 for hidden, and the ...Color fields are
	 * colour spinner positions.
	 */
	private int fontSizeValue = 2;
	private int dateSetCheckValue = 1;
	private int dateSetValue = 4;
	private int dateSetColor;
	private int weekSetCheckValue = 0;
	private int weekSetValue;
	private int weekSetColor;
	private int timeSetCheckValue = 1;
	private int timeSetValue;
	private int timeSetColor;

	/**
	 * boderLayout
	 */
	private int borderExternalCheck;
	/**
	 * These fields hold the external border of the text window. They are copied into wndInfo when
	 * settings are loaded and when the border panel is confirmed with its box ticked.
	 */
	private int borderType;
	private int borderColor;
	private int borderMoveMode = 2;
	private int borderMoveSpeed = 3;
	/**
	 * Images offered by the external border type spinner; borderType is a position in this array.
	 */
	private static final int[] pictureResIds = { R.drawable.pic0, R.drawable.pic1,
			R.drawable.pic2, R.drawable.pic3, R.drawable.pic4, R.drawable.pic5,
			R.drawable.pic6, R.drawable.pic7, R.drawable.pic8, R.drawable.pic9,
			R.drawable.pic10, R.drawable.pic11, R.drawable.pic12,
			R.drawable.pic13 };

	// 关闭对话框
	private void closeSendDialog() {
		Logger.debug("AddProgramActivity", "closeLpdDialog");
		if (sendProgressDialog != null) {
			if (sendProgressDialog.isShowing()) {
				sendProgressDialog.dismiss();
			}
		}
		// Dropping the reference marks that no send dialog is active; showSendDialog creates a
		// fresh one for the next send.
		sendProgressDialog = null;
	}

	// 格式化时间
	private ArrayList<String> formatDateStrings(Date date) {
		// Formats the given date once per pattern in R.array.date_format_array, so list position i
		// matches pattern i. buildAndSendLayout relies on this when it indexes the same array with
		// dateSetValue.
		ArrayList<String> dateStringList = new ArrayList<String>();
		String[] dateFormatArray = getResources().getStringArray(
				R.array.date_format_array);
		for (String dateFormat : dateFormatArray) {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,
					Locale.getDefault());
			dateStringList.add(sdf.format(date));
		}
		return dateStringList;
	}

	/**
	 * Fills a colour spinner from the string array that matches LedApplication.colorType: 2 and 3
	 * pick their own arrays, and any other value uses the single-colour array. With containRandom
	 * the random entry comes first, so every colour index in that spinner is shifted by one
	 * compared with spinners built without it.
	 */
	private void fillColorSpinner(Spinner spinner, boolean containRandom) {
		List<String> colorList = new ArrayList<String>();
		if (containRandom) {
			colorList.add(getString(R.string.random));
		}
		switch (LedApplication.colorType) {
		case 2:
			colorList.addAll(Arrays.asList(getResources().getStringArray(
					R.array.color_double_color_array)));
			break;
		case 3:
			colorList.addAll(Arrays.asList(getResources().getStringArray(
					R.array.color_full_color_array)));
			break;
		default:
			colorList.addAll(Arrays.asList(getResources().getStringArray(
					R.array.color_single_color_array)));
			break;
		}
		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, colorList);
		colorAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(colorAdapter);
	}

	/**
	 * Loads the given layout into the shared dialog and runs the matching setup method. Setup must
	 * follow setContentView because it looks up its views in the freshly loaded layout. An unknown
	 * layout id is shown with no listeners attached.
	 */
	private void openSettingDialog(int resId) {
		Logger.debug("AddProgramActivity", "openSettingDialog");
		if (settingDialog == null) {
			settingDialog = new SettingDialog(this, R.style.setting_dialog);
		}
		settingDialog.setContentView(resId);// 加载布局设置
		settingDialog.setCancelable(true);
		settingDialog.setCanceledOnTouchOutside(false);
		switch (resId) {
		case R.layout.play_layout:
			setupPlayDialog();
			break;
		case R.layout.time_layout:
			setupTimeDialog();
			break;
		case R.layout.border_layout:
			setupBorderDialog();
			break;
		case R.layout.align_layout:
			setupAlignDialog();
			break;
		default:
			break;
		}
		// show is skipped when the reused dialog is already on screen.
		if (!settingDialog.isShowing()) {
			settingDialog.show();
		}
	}

	// 初始化
	private void loadSettings() {
		// A zero size falls back to 128 by 32, so the text window and preview never get zero
		// dimensions.
		if (LedApplication.screenHeight == 0) {
			LedApplication.screenHeight = 32;
		}
		if (LedApplication.screenWidth == 0) {
			LedApplication.screenWidth = 128;
		}
		// These are first-run defaults; the saved row read below overwrites them when it exists.
		programInfo = new DisplayConfig();
		programInfo.programBorderCheck = 0;
		programInfo.programBorderMoveMode = 1;
		programInfo.programBorderMoveStep = 1;
		programInfo.programBorderMoveSpeed = 1;
		Calendar calendar = Calendar.getInstance();
		// Dividing milliseconds by 1000, 24, 60 and 60 gives whole days since the epoch, and the
		// code then subtracts one. For example, 1,000,000,000,000 ms gives 11574 days, stored as
		// 11573.
		int today = (int) (calendar.getTimeInMillis() / 1000 / 24 / 60 / 60) - 1;// 下发当天时间
		calendar.add(Calendar.YEAR, 1);
		int afterOneYear = (int) (calendar.getTimeInMillis() / 1000 / 24 / 60 / 60) - 1;
		// The start date and start time set bit 31 on top of their values, while the end values do
		// not. 1 << 31 is the int sign bit, so both start fields are negative ints.
		programInfo.startDate = 1 << 31 | today;
		programInfo.endDate = afterOneYear;
		// Times are seconds of the day: 8 * 60 * 60 is 28800 and 18 * 60 * 60 is 64800.
		programInfo.startTime = 1 << 31 | (8 * 60 * 60);
		programInfo.endTime = 18 * 60 * 60;
		programInfo.weekMask = 0x000000ff;
		programInfo.playMode = 0;// 播放模式
		programInfo.playTime = 60;// 播放时间
		programInfo.windowList = new ArrayList<WndInfoBean>();
		// The text window starts at the top-left corner and covers the whole screen until
		// buildAndSendLayout resizes it.
		wndInfo = new WndInfoBean();
		wndInfo.pageType = 1;
		wndInfo.left = 0;
		wndInfo.top = 0;
		wndInfo.width = LedApplication.screenWidth;
		wndInfo.height = LedApplication.screenHeight;
		wndInfo.action = 3;// 特技
		wndInfo.font = 3;// 字体
		wndInfo.speed = 1;// 速度
		wndInfo.size = 8;// 尺寸
		wndInfo.textVertical = 1;
		wndInfo.color = 0;// 颜色
		wndInfo.content = getResources().getString(R.string.welcome);
		database = new ProgramDatabase(this);
		// The row is found by the isPicture value 100, the same value buildContentValues writes,
		// and only the first match is read.
		Cursor cursor = database.query("select * from program where isPicture=?",
				new String[] { String.valueOf(100) });// 返回结果集
		if (cursor.moveToFirst()) {
			wndInfo.content = cursor.getString(cursor
					.getColumnIndexOrThrow("content"));
			wndInfo.action = cursor.getInt(cursor
					.getColumnIndexOrThrow("special"));
			wndInfo.font = cursor.getInt(cursor
					.getColumnIndexOrThrow("font"));
			wndInfo.speed = cursor.getInt(cursor
					.getColumnIndexOrThrow("speed"));
			wndInfo.size = cursor.getInt(cursor
					.getColumnIndexOrThrow("size"));
			wndInfo.delayTime = cursor.getInt(cursor
					.getColumnIndexOrThrow("delayTime"));
			wndInfo.color = cursor.getInt(cursor
					.getColumnIndexOrThrow("color"));

			programInfo.playMode = cursor.getInt(cursor
					.getColumnIndexOrThrow("playMode"));
			programInfo.playTime = cursor.getInt(cursor
					.getColumnIndexOrThrow("playTime"));

			timeType = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("timeTypeValue"));
			lineGroupMode = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("muliOrSingleLineGroupValue"));
			fontSizeValue = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("fontSizeValue"));

			dateSetCheckValue = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("dateSetCheckValue"));
			dateSetValue = cursor.getInt(cursor
					.getColumnIndexOrThrow("dateSet"));
			dateSetColor = cursor.getInt(cursor
					.getColumnIndexOrThrow("dateSetColor"));
			weekSetCheckValue = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("weekSetCheckValue"));
			weekSetValue = cursor.getInt(cursor
					.getColumnIndexOrThrow("weekSet"));
			weekSetColor = cursor.getInt(cursor
					.getColumnIndexOrThrow("weekSetColor"));
			timeSetCheckValue = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("timeSetCheckValue"));
			timeSetValue = cursor.getInt(cursor
					.getColumnIndexOrThrow("timeSet"));
			timeSetColor = cursor.getInt(cursor
					.getColumnIndexOrThrow("timeSetColor"));

			programInfo.programBorderCheck = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("programBorderCheckValue"));
			programInfo.programBorderGraphic = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("programBorderGraphic"));
			programInfo.programBorderMoveMode = cursor.getInt(cursor
					.getColumnIndexOrThrow("programBorderMoveMode"));
			programInfo.programBorderMoveSpeed = cursor.getInt(cursor
					.getColumnIndexOrThrow("programBorderMoveSpeed"));
			programInfo.programBorderMoveStep = cursor.getInt(cursor
					.getColumnIndexOrThrow("programBorderMoveStep"));
			borderExternalCheck = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("borderExternalCheckValue"));
			// The external border values are kept both in fields, for the dialog and the database,
			// and in wndInfo, for sending, so each value is copied to both places.
			wndInfo.frameEnable = borderExternalCheck;
			borderType = cursor.getInt(cursor
					.getColumnIndexOrThrow("borderType"));
			wndInfo.borderType = borderType;
			borderColor = cursor.getInt(cursor
					.getColumnIndexOrThrow("borderColor"));
			wndInfo.borderColor = borderColor;
			borderMoveMode = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("borderExternalMoveMode"));
			wndInfo.borderMoveMode = borderMoveMode;
			borderMoveSpeed = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("borderExternalMoveSpeed"));
			wndInfo.borderMoveSpeed = borderMoveSpeed;

			wndInfo.textAttr = cursor.getInt(cursor
					.getColumnIndexOrThrow("textAttr"));
			wndInfo.textHorizon = cursor.getInt(cursor
					.getColumnIndexOrThrow("textHorizon"));
			wndInfo.textVertical = cursor.getInt(cursor
					.getColumnIndexOrThrow("textVertical"));
			wndInfo.fontRotate = cursor.getInt(cursor
					.getColumnIndexOrThrow("fontRotate"));
		} else {
			// When no saved row exists, the defaults are inserted so that the later update calls
			// in onClick and onDestroy have a row to change.
			long rowId = database.insert(buildContentValues());
			Logger.debug("AddProgramActivity", "insert=" + rowId);
		}
		cursor.close();
	}

	/**
	 * Column names must match the ones read in loadSettings. The isPicture tag marks the single
	 * settings row.
	 */
	private ContentValues buildContentValues() {
		// Collects wndInfo, programInfo and the clock and border fields into one row. The same
		// values serve the first insert in loadSettings and the updates on send and in onDestroy.
		ContentValues values = new ContentValues();
		values.put("content", wndInfo.content);
		values.put("special", wndInfo.action);
		values.put("font", wndInfo.font);
		values.put("speed", wndInfo.speed);
		values.put("size", wndInfo.size);
		values.put("delayTime", wndInfo.delayTime);
		values.put("color", wndInfo.color);
		values.put("playMode", programInfo.playMode);
		values.put("playTime", programInfo.playTime);

		values.put("timeTypeValue", timeType);
		values.put("muliOrSingleLineGroupValue",
				lineGroupMode);
		values.put("fontSizeValue", fontSizeValue);

		values.put("dateSetCheckValue", dateSetCheckValue);
		values.put("dateSet", dateSetValue);
		values.put("dateSetColor", dateSetColor);
		values.put("weekSetCheckValue", weekSetCheckValue);
		values.put("weekSet", weekSetValue);
		values.put("weekSetColor", weekSetColor);
		values.put("timeSetCheckValue", timeSetCheckValue);
		values.put("timeSet", timeSetValue);
		values.put("timeSetColor", timeSetColor);

		values.put("programBorderCheckValue",
				programInfo.programBorderCheck);
		values.put("programBorderGraphic", programInfo.programBorderGraphic);
		values.put("programBorderMoveMode", programInfo.programBorderMoveMode);
		values.put("programBorderMoveSpeed", programInfo.programBorderMoveSpeed);
		values.put("programBorderMoveStep", programInfo.programBorderMoveStep);
		values.put("borderExternalCheckValue",
				borderExternalCheck);
		values.put("borderType", borderType);
		values.put("borderColor", borderColor);
		values.put("borderExternalMoveMode", borderMoveMode);
		values.put("borderExternalMoveSpeed",
				borderMoveSpeed);

		values.put("textAttr", wndInfo.textAttr);
		values.put("textHorizon", wndInfo.textHorizon);
		values.put("textVertical", wndInfo.textVertical);
		values.put("fontRotate", wndInfo.fontRotate);

		// Stored as the text "100" to match the string argument used in the query in loadSettings.
		values.put("isPicture", String.valueOf(100));
		return values;
	}

	// 绑定控件
	private void bindViews() {
		specialSp = (Spinner) findViewById(R.id.specialSp);
		fontSp = (Spinner) findViewById(R.id.fontSp);
		speedSp = (Spinner) findViewById(R.id.speedSp);
		sizeSp = (Spinner) findViewById(R.id.sizeSp);
		delayTimeSp = (Spinner) findViewById(R.id.delayTimeSp);
		colorSp = (Spinner) findViewById(R.id.colorSp);
		// The colour and font spinners get their adapters here, before restoreSelections reads
		// getCount on them to clamp saved indexes.
		fillColorSpinner(colorSp, false);
		fillFontSpinner();
		editContent = (EditText) findViewById(R.id.editContent);
		// Turning off horizontal scrolling lets long text wrap inside the edit box.
		editContent.setHorizontallyScrolling(false);
		play = (Button) findViewById(R.id.play);
		time = (Button) findViewById(R.id.time);
		border = (Button) findViewById(R.id.border);
		align = (Button) findViewById(R.id.align);
		send = (Button) findViewById(R.id.send);
		back = (Button) findViewById(R.id.back);
		previewView = (LedPreview) findViewById(R.id.ledPreview);
	}

	/**
	 * Copies the loaded wndInfo into the main widgets. Any exception is printed and the remaining
	 * selections are skipped, which leaves those widgets at their defaults.
	 */
	private void restoreSelections() {
		try {
			specialSp.setSelection(wndInfo.action);
			// A saved font index beyond the current font list falls back to 3, and a colour index
			// beyond the list falls back to 0. The colour list length depends on
			// LedApplication.colorType, so it can shrink between runs.
			if (wndInfo.font > (fontSp.getCount() - 1)) {
				wndInfo.font = 3;
			}
			fontSp.setSelection(wndInfo.font);
			speedSp.setSelection(wndInfo.speed);
			delayTimeSp.setSelection(wndInfo.delayTime);
			if (wndInfo.color > (colorSp.getCount() - 1)) {
				wndInfo.color = 0;
			}
			colorSp.setSelection(wndInfo.color);
			sizeSp.setSelection(wndInfo.size);
			// The text is set before bindListeners adds the TextWatcher, so restoring it does not
			// start a preview render. The cursor is then moved to the end of the text.
			editContent.setText(wndInfo.content);
			editContent.setSelection(wndInfo.content.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 绑定控件的事件监听器
	private void bindListeners() {
		// All six spinners share onItemSelected and all six buttons share onClick, and both
		// dispatch on the view id.
		specialSp.setOnItemSelectedListener(this);
		fontSp.setOnItemSelectedListener(this);
		speedSp.setOnItemSelectedListener(this);
		sizeSp.setOnItemSelectedListener(this);
		delayTimeSp.setOnItemSelectedListener(this);
		colorSp.setOnItemSelectedListener(this);
		play.setOnClickListener(this);
		time.setOnClickListener(this);
		border.setOnClickListener(this);
		align.setOnClickListener(this);
		send.setOnClickListener(this);
		back.setOnClickListener(this);
		editContent.addTextChangedListener(createTextWatcher());
	}

	/**
	 * Font names are loaded from FontLoader once and cached in LedApplication.fontNames. Later
	 * calls reuse that cache and only rebuild the adapter from the display form of those names.
	 */
	private void fillFontSpinner() {
		if (LedApplication.fontNames == null) {
			LedApplication.fontNames = FontLoader.getInstance()
					.getFontNames(true);
		}
		ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, FontLoader.getInstance()
						.toDisplayNames(LedApplication.fontNames));// 适配器
		fontAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);// 设置下拉列表风格
		fontSp.setAdapter(fontAdapter);
	}

	// 对输入框的监听事件
	private TextWatcher createTextWatcher() {
		// Only afterTextChanged acts. It stores the full text in wndInfo and starts a new preview
		// task, one task per edit.
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Logger.debug("AddProgramActivity", "afterTextChanged -->s=" + s);
				wndInfo.content = s.toString();
				new PreviewRenderTask(previewView).execute(wndInfo);
			}
		};
	}

	/**
	 * Shows the play mode and play time from programInfo and writes them back only on confirm;
	 * cancel leaves both unchanged. The radio button is chosen by child position, so playMode 0, 1
	 * and 2 must match the order of the children in playModeGroup.
	 */
	private void setupPlayDialog() {
		final RadioGroup playModeGroup = (RadioGroup) settingDialog
				.findViewById(R.id.playModeGroup);
		final EditText playTimeInput = (EditText) settingDialog
				.findViewById(R.id.playTimeInput);
		playTimeInput.setText(String.valueOf(programInfo.playTime));
		playTimeInput.setSelection(String.valueOf(programInfo.playTime).length());
		playTimeInput.clearFocus();
		playTimeInput.setEnabled(true);
		playModeGroup.getChildAt(programInfo.playMode).requestFocus();
		((RadioButton) playModeGroup.getChildAt(programInfo.playMode))
				.setChecked(true);
		Button playConfirm = (Button) settingDialog
				.findViewById(R.id.playConfirm);
		Button playCancel = (Button) settingDialog
				.findViewById(R.id.playCancel);
		playConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checked id not listed here leaves playMode as it was.
				switch (playModeGroup.getCheckedRadioButtonId()) {
				case R.id.playDefault:
					programInfo.playMode = 0;
					break;
				case R.id.playTimer:
					programInfo.playMode = 1;
					break;
				case R.id.playOnDemand:
					programInfo.playMode = 2;
					break;
				default:
					break;
				}
				try {
					programInfo.playTime = Integer.parseInt(playTimeInput.getText().toString()
							.trim());
				} catch (NumberFormatException e) {
					// 空的或无效的输入按最小值处理
					programInfo.playTime = 5;
				}
				// Any value below 5 is raised to 5: input "3" or "0" gives 5, and "120" stays 120.
				if (programInfo.playTime < 5) {
					programInfo.playTime = 5;
				}
				settingDialog.cancel();
			}
		});
		playCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingDialog.cancel();
			}
		});
	}

	/**
	 * Prepares the clock panel from the saved fields. Every clock setting except timeType is
	 * written back only when confirm is pressed with type 1 or 2, the two types that show
	 * time_set_layout.
	 */
	private void setupTimeDialog() {
		final Spinner typeSpinner = (Spinner) settingDialog
				.findViewById(R.id.timeTypeSpinner);
		typeSpinner.setSelection(timeType);
		final View timeSetLayout = settingDialog
				.findViewById(R.id.time_set_layout);
		final RadioGroup lineGroup = (RadioGroup) settingDialog
				.findViewById(R.id.muliOrSingpleLineGroup);
		((RadioButton) lineGroup.getChildAt(lineGroupMode)).setChecked(true);
		final Spinner fontSizeSpinner = (Spinner) settingDialog
				.findViewById(R.id.fontSizeSpinner);
		fontSizeSpinner.setSelection(fontSizeValue);
		final CheckBox dateCheckBox = (CheckBox) settingDialog
				.findViewById(R.id.dateSetCheck);
		final CheckBox weekCheckBox = (CheckBox) settingDialog
				.findViewById(R.id.weekSetCheck);
		final CheckBox timeCheckBox = (CheckBox) settingDialog
				.findViewById(R.id.timeSetCheck);
		dateCheckBox.setChecked(dateSetCheckValue == 1);
		weekCheckBox.setChecked(weekSetCheckValue == 1);
		timeCheckBox.setChecked(timeSetCheckValue == 1);
		dateSetCheckSpinner = (Spinner) settingDialog
				.findViewById(R.id.dateSetCheckSpinner);
		dateSetColorSpinner = (Spinner) settingDialog
				.findViewById(R.id.dateSetColorSpinner);
		weekSetCheckSpinner = (Spinner) settingDialog
				.findViewById(R.id.weekSetCheckSpinner);
		weekSetColorSpinner = (Spinner) settingDialog
				.findViewById(R.id.weekSetColorSpinner);
		timeSetCheckSpinner = (Spinner) settingDialog
				.findViewById(R.id.timeSetCheckSpinner);
		timeSetColorSpinner = (Spinner) settingDialog
				.findViewById(R.id.timeSetColorSpinner);

		Button timeSetConfirm = (Button) settingDialog
				.findViewById(R.id.timeSetConfirm);
		Button timeSetCancel = (Button) settingDialog
				.findViewById(R.id.timeSetCancel);

		// The date format spinner shows today's date in every format, so its positions line up
		// with R.array.date_format_array.
		ArrayList<String> dateStringList = formatDateStrings(new Date());
		ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dateStringList);
		dateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		dateSetCheckSpinner.setAdapter(dateAdapter);

		fillColorSpinner(dateSetColorSpinner, false);
		fillColorSpinner(weekSetColorSpinner, false);
		fillColorSpinner(timeSetColorSpinner, false);

		// A saved colour position beyond the current list, whose length depends on
		// LedApplication.colorType, falls back to the first colour.
		if (dateSetColor > (dateSetColorSpinner.getCount() - 1)) {
			dateSetColor = 0;
		}
		if (weekSetColor > (weekSetColorSpinner.getCount() - 1)) {
			weekSetColor = 0;
		}
		if (timeSetColor > (timeSetColorSpinner.getCount() - 1)) {
			timeSetColor = 0;
		}

		dateSetCheckSpinner.setSelection(dateSetValue);
		dateSetColorSpinner.setSelection(dateSetColor);
		weekSetCheckSpinner.setSelection(weekSetValue);
		weekSetColorSpinner.setSelection(weekSetColor);
		timeSetCheckSpinner.setSelection(timeSetValue);
		timeSetColorSpinner.setSelection(timeSetColor);

		// The spinners of an unchecked item start disabled, and the shared check listener attached
		// below keeps them in step afterwards.
		if (!dateCheckBox.isChecked()) {
			dateSetCheckSpinner.setEnabled(false);
			dateSetColorSpinner.setEnabled(false);
		}
		if (!weekCheckBox.isChecked()) {
			weekSetCheckSpinner.setEnabled(false);
			weekSetColorSpinner.setEnabled(false);
		}
		if (!timeCheckBox.isChecked()) {
			timeSetCheckSpinner.setEnabled(false);
			timeSetColorSpinner.setEnabled(false);
		}

		// Only types 1 and 2 show the date, week and time options. Types 0, 3 and 4 hide them with
		// INVISIBLE, which keeps their space in the layout.
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					timeSetLayout.setVisibility(View.INVISIBLE);
					break;
				case 1:
					timeSetLayout.setVisibility(View.VISIBLE);
					break;
				case 2:
					timeSetLayout.setVisibility(View.VISIBLE);
					break;
				case 3:
					timeSetLayout.setVisibility(View.INVISIBLE);
					break;
				case 4:
					timeSetLayout.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		OnCheckedChangeListener onCheckedChangeListener = createCheckListener();
		dateCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		weekCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
		timeCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

		timeSetConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// timeType is saved for every type, but the other clock fields change only for
				// types 1 and 2. For example, confirming type 3 keeps the previous date, week and
				// time settings.
				timeType = typeSpinner.getSelectedItemPosition();
				if (timeType == 1 || timeType == 2) {
					// The multi-line radio button gives 0, and any other checked button gives 1.
					lineGroupMode = (lineGroup.getCheckedRadioButtonId() == R.id.muliLineRadioBtn) ? 0
							: 1;
					fontSizeValue = fontSizeSpinner.getSelectedItemPosition();
					dateSetCheckValue = dateCheckBox.isChecked() ? 1 : 0;
					weekSetCheckValue = weekCheckBox.isChecked() ? 1 : 0;
					timeSetCheckValue = timeCheckBox.isChecked() ? 1 : 0;
					dateSetValue = dateSetCheckSpinner
							.getSelectedItemPosition();
					dateSetColor = dateSetColorSpinner
							.getSelectedItemPosition();
					weekSetValue = weekSetCheckSpinner
							.getSelectedItemPosition();
					weekSetColor = weekSetColorSpinner
							.getSelectedItemPosition();
					timeSetValue = timeSetCheckSpinner
							.getSelectedItemPosition();
					timeSetColor = timeSetColorSpinner
							.getSelectedItemPosition();
				}
				settingDialog.cancel();
			}
		});

		timeSetCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingDialog.cancel();
			}
		});
	}

	/**
	 * Shows two border groups: the inner program border stored in programInfo, and the external
	 * window border stored in this activity's fields and in wndInfo. Each checkbox enables or
	 * disables its own four spinners, both when the panel opens and whenever the box is toggled.
	 * Values are written back only on confirm, and only for a group whose checkbox is ticked.
	 */
	@SuppressWarnings("deprecation")
	private void setupBorderDialog() {
		CheckBox programBorderCheck = (CheckBox) settingDialog
				.findViewById(R.id.programBorderCheck);
		Spinner programBorderGraphicSpinner = (Spinner) settingDialog
				.findViewById(R.id.programBorderGraphicSpinner);
		Spinner programBorderMoveModeSpinner = (Spinner) settingDialog
				.findViewById(R.id.programBorderMoveModeSpinner);
		Spinner programBorderSpeedSpinner = (Spinner) settingDialog
				.findViewById(R.id.programBorderMoveSpeedSpinner);
		Spinner programBorderStepSpinner = (Spinner) settingDialog
				.findViewById(R.id.programBorderMoveStepSpinner);
		// This local CheckBox has the same name as the int field, so the code below reaches the
		// field through AddProgramActivity.this.
		CheckBox borderExternalCheck = (CheckBox) settingDialog
				.findViewById(R.id.borderExternalCheck);
		Spinner borderTypeSpinner = (Spinner) settingDialog
				.findViewById(R.id.borderTypeSpinner);
		Spinner borderColorSpinner = (Spinner) settingDialog
				.findViewById(R.id.borderColorSpinner);
		Spinner borderExternalMoveModeSpinner = (Spinner) settingDialog
				.findViewById(R.id.borderExternalMoveModeSpinner);
		Spinner borderExternalMoveSpeedSpinner = (Spinner) settingDialog
				.findViewById(R.id.borderExternalMoveSpeedSpinner);
		Button borderSetConfirm = (Button) settingDialog
				.findViewById(R.id.borderSetConfirm);
		Button borderSetCancel = (Button) settingDialog
				.findViewById(R.id.borderSetCancel);

		// 加载数据
		programBorderCheck.setChecked(programInfo.programBorderCheck == 1);
		borderExternalCheck.setChecked(this.borderExternalCheck == 1);
		if (programBorderCheck.isChecked()) {
			programBorderGraphicSpinner.setEnabled(true);
			programBorderMoveModeSpinner.setEnabled(true);
			programBorderSpeedSpinner.setEnabled(true);
			programBorderStepSpinner.setEnabled(true);
		} else {
			programBorderGraphicSpinner.setEnabled(false);
			programBorderMoveModeSpinner.setEnabled(false);
			programBorderSpeedSpinner.setEnabled(false);
			programBorderStepSpinner.setEnabled(false);
		}
		programBorderCheck
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							programBorderGraphicSpinner.setEnabled(true);
							programBorderMoveModeSpinner.setEnabled(true);
							programBorderSpeedSpinner.setEnabled(true);
							programBorderStepSpinner.setEnabled(true);
						} else {
							programBorderGraphicSpinner.setEnabled(false);
							programBorderMoveModeSpinner.setEnabled(false);
							programBorderSpeedSpinner.setEnabled(false);
							programBorderStepSpinner.setEnabled(false);
						}
					}
				});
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
		borderExternalCheck
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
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
					}
				});

		ImageUtils.loadAllImages();
		programBorderGraphicSpinner.setAdapter(new ResourceAdapter(this,
				LedApplication.borderGraphics));
		// Only the border colour spinner is built with the random entry first, so borderColor 0 is
		// the random item here.
		fillColorSpinner(borderColorSpinner, true);
		borderTypeSpinner.setAdapter(new ResourceAdapter(this, pictureResIds));

		// 设置spinner的默认选项
		programBorderGraphicSpinner.setSelection(programInfo.programBorderGraphic);
		programBorderMoveModeSpinner.setSelection(programInfo.programBorderMoveMode);
		programBorderSpeedSpinner.setSelection(programInfo.programBorderMoveSpeed);
		// The move step is kept 1-based while the spinner is 0-based: step 1 shows position 0, and
		// confirm adds one back.
		programBorderStepSpinner.setSelection(programInfo.programBorderMoveStep - 1);
		borderTypeSpinner.setSelection(borderType);
		// Uses the same clamp as the clock colours, counted with the random entry included.
		if (borderColor > (borderColorSpinner.getCount() - 1)) {
			borderColor = 0;
		}
		borderColorSpinner.setSelection(borderColor);
		borderExternalMoveModeSpinner.setSelection(borderMoveMode);
		borderExternalMoveSpeedSpinner.setSelection(borderMoveSpeed);
		borderSetConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { // 确定监听事件
				// 播放内边框
				programInfo.programBorderCheck = programBorderCheck.isChecked() ? 1 : 0;
				// Unticking keeps the previous graphic, mode, speed and step, so ticking the box
				// again later restores them.
				if (programInfo.programBorderCheck == 1) {
					programInfo.programBorderGraphic = programBorderGraphicSpinner
							.getSelectedItemPosition();
					programInfo.programBorderMoveMode = programBorderMoveModeSpinner
							.getSelectedItemPosition();
					programInfo.programBorderMoveSpeed = programBorderSpeedSpinner
							.getSelectedItemPosition();
					programInfo.programBorderMoveStep = programBorderStepSpinner
							.getSelectedItemPosition() + 1;
				}
				// 播放外边框
				AddProgramActivity.this.borderExternalCheck = borderExternalCheck
						.isChecked() ? 1 : 0;
				// frameEnable follows the checkbox even when it is unticked, while the other
				// border values are copied only when it is ticked.
				wndInfo.frameEnable = AddProgramActivity.this.borderExternalCheck;
				if (AddProgramActivity.this.borderExternalCheck == 1) {
					wndInfo.borderType = borderType = borderTypeSpinner
							.getSelectedItemPosition();
					wndInfo.borderColor = borderColor = borderColorSpinner
							.getSelectedItemPosition();
					wndInfo.borderMoveMode = borderMoveMode = borderExternalMoveModeSpinner
							.getSelectedItemPosition();
					wndInfo.borderMoveSpeed = borderMoveSpeed = borderExternalMoveSpeedSpinner
							.getSelectedItemPosition();
				}
				settingDialog.cancel();
			}
		});
		borderSetCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingDialog.cancel();
			}
		});
	}

	/**
	 * Checks the radio child at the position stored in textAttr, textHorizon and textVertical, so
	 * each value must stay within the number of children in its group. Confirm maps the checked
	 * ids back to 0-based values, stores fontRotate as 1 or 0 and rerenders the preview before
	 * closing.
	 */
	private void setupAlignDialog() {
		final RadioGroup fontAttrGroup = (RadioGroup) settingDialog
				.findViewById(R.id.fontAtrrGroup);
		final RadioGroup horizonGroup = (RadioGroup) settingDialog
				.findViewById(R.id.horizonAlignGroup);
		final RadioGroup verticalGroup = (RadioGroup) settingDialog
				.findViewById(R.id.verticalAlignGroup);
		((RadioButton) fontAttrGroup.getChildAt(wndInfo.textAttr))
				.setChecked(true);
		((RadioButton) horizonGroup.getChildAt(wndInfo.textHorizon))
				.setChecked(true);
		((RadioButton) verticalGroup.getChildAt(wndInfo.textVertical))
				.setChecked(true);
		final CheckBox fontRotate = (CheckBox) settingDialog
				.findViewById(R.id.fontRotate);
		fontRotate.setChecked(wndInfo.fontRotate == 1);
		Button alignConfirm = (Button) settingDialog
				.findViewById(R.id.alignConfirm);
		Button alignCancel = (Button) settingDialog
				.findViewById(R.id.alignCancel);

		alignConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checked id outside these cases leaves the earlier value in place.
				switch (fontAttrGroup.getCheckedRadioButtonId()) {
				case R.id.alignFontNormal:
					wndInfo.textAttr = 0;
					break;
				case R.id.alignFontBold:
					wndInfo.textAttr = 1;
					break;
				case R.id.alignFontItalic:
					wndInfo.textAttr = 2;
					break;
				case R.id.alignFontUnderline:
					wndInfo.textAttr = 3;
					break;
				default:
					break;
				}
				switch (horizonGroup.getCheckedRadioButtonId()) {
				case R.id.horizonAlignLeft:
					wndInfo.textHorizon = 0;
					break;
				case R.id.horizonAlignMiddle:
					wndInfo.textHorizon = 1;
					break;
				case R.id.horizonAlignRight:
					wndInfo.textHorizon = 2;
					break;
				default:
					break;
				}
				switch (verticalGroup.getCheckedRadioButtonId()) {
				case R.id.verticalAlignUp:
					wndInfo.textVertical = 0;
					break;
				case R.id.verticalAlignMiddle:
					wndInfo.textVertical = 1;
					break;
				case R.id.verticalAlignBottom:
					wndInfo.textVertical = 2;
					break;
				default:
					break;
				}
				wndInfo.fontRotate = fontRotate.isChecked() ? 1 : 0;
				new PreviewRenderTask(previewView).execute(wndInfo);
				settingDialog.cancel();
			}
		});
		alignCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingDialog.cancel();
			}
		});
	}

	/**
	 * One listener serves the date, week and time checkboxes, dispatching on the checkbox id to
	 * enable or disable that item's format and colour spinners. It reads the spinner fields set by
	 * setupTimeDialog and is attached only after they are assigned.
	 */
	private OnCheckedChangeListener createCheckListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.dateSetCheck:
					if (isChecked) {
						dateSetCheckSpinner.setEnabled(true);
						dateSetColorSpinner.setEnabled(true);
					} else {
						dateSetCheckSpinner.setEnabled(false);
						dateSetColorSpinner.setEnabled(false);
					}
					break;
				case R.id.weekSetCheck:
					if (isChecked) {
						weekSetCheckSpinner.setEnabled(true);
						weekSetColorSpinner.setEnabled(true);
					} else {
						weekSetCheckSpinner.setEnabled(false);
						weekSetColorSpinner.setEnabled(false);
					}
					break;
				case R.id.timeSetCheck:
					if (isChecked) {
						timeSetCheckSpinner.setEnabled(true);
						timeSetColorSpinner.setEnabled(true);
					} else {
						timeSetCheckSpinner.setEnabled(false);
						timeSetColorSpinner.setEnabled(false);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	// 加载布局及数据，并发送数据
	@SuppressWarnings("deprecation")
	private void buildAndSendLayout() {
		// Turns the current settings into screen windows and sends one program. timeType 0 gives
		// only a text window. Types 1 and 2 add a date, week and time clock window on the left or
		// right of the text. Higher types add a square clock window, placed on the right for 4.
		// Every window is inset by the inner border width on each side.
		ArrayList<DisplayConfig> programList = new ArrayList<>();
		int borderWidth = 0;
		// The inner border takes borderWidth pixels from every edge. With a width of 2 on a 128 by
		// 32 screen, a full-size window becomes 124 by 28 at (2, 2).
		if (programInfo.programBorderCheck == 1) {
			borderWidth = ColorPalette.borderWidths[programInfo.programBorderGraphic];
		}
		// programInfo persists across sends, so the list is cleared first; without this, each send
		// would append its windows to those of earlier sends.
		programInfo.windowList.clear();
		// 仅文本窗口
		if (timeType == 0) {
			wndInfo.top = borderWidth;
			wndInfo.left = borderWidth;
			wndInfo.width = LedApplication.screenWidth - borderWidth * 2;
			wndInfo.height = LedApplication.screenHeight - borderWidth * 2;
			programInfo.windowList.add(wndInfo);
		} else if (timeType <= 2) { // 日期，星期
			int dateTextWidth = 0;
			int weekTextWidth = 0;
			int timeTextWidth = 0;
			int dateTop = 0;
			int weekTop = 0;
			int timeTop = 0;
			int dateLeft = 0;
			int weekLeft = 0;
			int timeLeft = 0;

			int dateWeekItemSpacing = 6;
			int weekTimeItemSpacing = 0;
			// Widths are measured on strings built from the current date, weekday and time in the
			// chosen formats.
			String dateString = new SimpleDateFormat(
					getResources().getStringArray(R.array.date_format_array)[dateSetValue],
					Locale.getDefault()).format(new Date());
			String weekString = weekdayTable[weekSetValue][Calendar
					.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
			String timeString = formatTimeText(timeSetValue);
			int sizeSpacing = ColorPalette.sizeSpacing[fontSizeValue];
			int allspaceing = 0;
			// singleSpaceing, taken from ColorPalette.sizeSpacing for the chosen font size, is the
			// vertical step between lines in the multi-line layout.
			int singleSpaceing = sizeSpacing;
			if (dateSetCheckValue == 1) {
				allspaceing += singleSpaceing;
				dateTextWidth = LedBitmapEncoder.measureTextWidth(
						dateString, fontSizeValue);
			} else {
				// Without the date, the gap after the date is dropped from the single-line width;
				// the gap after the week is added only when the week is shown.
				dateWeekItemSpacing = 0;
			}
			if (weekSetCheckValue == 1) {
				allspaceing += singleSpaceing;
				weekTextWidth = LedBitmapEncoder.measureTextWidth(
						weekString, fontSizeValue);
				weekTimeItemSpacing = 6;
			}
			if (timeSetCheckValue == 1) {
				allspaceing += singleSpaceing;
				timeTextWidth = LedBitmapEncoder.measureTextWidth(
						timeString, fontSizeValue);
			}
			// In the multi-line layout the clock window is as wide as its widest line, and each
			// line is centred by its own left offset.
			if (lineGroupMode == 0) {
				int totalWidth = 0;
				if (dateTextWidth > weekTextWidth) {
					if (dateTextWidth > timeTextWidth) {
						totalWidth = dateTextWidth;
					} else {
						totalWidth = timeTextWidth;
					}
				} else {
					if (weekTextWidth > timeTextWidth) {
						totalWidth = weekTextWidth;
					} else {
						totalWidth = timeTextWidth;
					}
				}
				// An external border adds 2 to the width, and the result is then clamped to the
				// space inside the inner border.
				if (borderExternalCheck == 1) {
					totalWidth += 2;
				}
				if (totalWidth >= (LedApplication.screenWidth - borderWidth * 2)) {
					totalWidth = LedApplication.screenWidth - borderWidth * 2;
				}
				if (dateTextWidth != 0) {
					if (dateTextWidth < totalWidth) {
						// Example: totalWidth 60 and a 50-pixel date give 60 / 2 - 50 / 2 = 5. An
						// item as wide as the window keeps left 0.
						dateLeft = totalWidth / 2 - dateTextWidth / 2;
					}
				}
				if (weekTextWidth != 0) {
					if (weekTextWidth < totalWidth) {
						weekLeft = totalWidth / 2 - weekTextWidth / 2;
					}
					if (dateTextWidth != 0) {
						// Lines stack one spacing apart and skip hidden items. With date and week
						// both hidden the time line sits at top 0, with one of them shown at one
						// spacing, and with both shown at two.
						weekTop = singleSpaceing;
					}
				}
				if (timeTextWidth != 0) {
					if (timeTextWidth < totalWidth) {
						timeLeft = totalWidth / 2 - timeTextWidth / 2;
					}
					if (dateTextWidth != 0) {
						if (weekTextWidth != 0) {
							timeTop = singleSpaceing * 2;
						} else {
							timeTop = singleSpaceing;
						}
					} else {
						if (weekTextWidth != 0) {
							timeTop = singleSpaceing;
						}
					}
				}
				Logger.debug("AddProgramActivity", "time width=" + totalWidth);
				// The clock window starts at the top-left corner inside the inner border and fills
				// the full inner height. It carries the clock fields and the external border
				// settings as they are now.
				WndInfoBean clockWndInfo = new WndInfoBean(100,
						borderWidth, borderWidth, totalWidth,
						LedApplication.screenHeight - borderWidth * 2,
						borderExternalCheck, borderType, borderColor,
						borderMoveMode, borderMoveSpeed, 1, 11, lineGroupMode,
						fontSizeValue, dateSetCheckValue, dateSetValue,
						dateSetColor, weekSetCheckValue, weekSetValue,
						weekSetColor, timeSetCheckValue, timeSetValue,
						timeSetColor);
				clockWndInfo.dateX = dateLeft;
				clockWndInfo.dateY = 0;
				clockWndInfo.weekX = weekLeft;
				clockWndInfo.weekY = weekTop;
				clockWndInfo.timeX = timeLeft;
				clockWndInfo.timeY = timeTop;
				programInfo.windowList.add(clockWndInfo);
				// The text window is added only when space remains. Example with a 128-pixel
				// screen, no inner border and totalWidth 60: type 1 places the text at left 60
				// with width 68, while type 2 moves the clock to left 68 and puts the text at left
				// 0 with width 68. If the clock takes the whole width, only the clock window is
				// sent.
				if (LedApplication.screenWidth
						- borderWidth * 2 - totalWidth > 0) {

					if (timeType == 2) {// 时间窗口在右边
						wndInfo.left = borderWidth;
						clockWndInfo.left = LedApplication.screenWidth - totalWidth
								- borderWidth;
					} else {
						wndInfo.left = borderWidth + totalWidth;
					}
					wndInfo.top = borderWidth;
					wndInfo.width = LedApplication.screenWidth - borderWidth * 2
							- totalWidth;
					wndInfo.height = LedApplication.screenHeight - borderWidth * 2;

					programInfo.windowList.add(wndInfo);
				}
			}
			// 单行播放
			else {
				// In the single-line layout the items sit side by side. Example with date 40, week
				// 30 and time 35, all shown: the width is 35 + 40 + 6 + 30 + 6 = 117, the week
				// starts at 46 and the time at 82, and every item keeps top 0.
				int totalWidth = timeTextWidth + dateTextWidth
						+ dateWeekItemSpacing + weekTextWidth
						+ weekTimeItemSpacing;
				if (borderExternalCheck == 1) {
					totalWidth += 2;
				}
				if (totalWidth >= (LedApplication.screenWidth - borderWidth * 2)) {
					totalWidth = LedApplication.screenWidth - borderWidth * 2;
				}
				dateLeft = 0;
				weekLeft = dateLeft + dateTextWidth + dateWeekItemSpacing;
				timeLeft = weekLeft + weekTextWidth + weekTimeItemSpacing;
				Logger.debug("AddProgramActivity", "time width=" + totalWidth);
				WndInfoBean clockWndInfo = new WndInfoBean(100,
						borderWidth, borderWidth, totalWidth,
						LedApplication.screenHeight - borderWidth * 2,
						borderExternalCheck, borderType, borderColor,
						borderMoveMode, borderMoveSpeed, 1, 11, lineGroupMode,
						fontSizeValue, dateSetCheckValue, dateSetValue,
						dateSetColor, weekSetCheckValue, weekSetValue,
						weekSetColor, timeSetCheckValue, timeSetValue,
						timeSetColor);
				clockWndInfo.dateX = dateLeft;
				clockWndInfo.dateY = dateTop;
				clockWndInfo.weekX = weekLeft;
				clockWndInfo.weekY = weekTop;
				clockWndInfo.timeX = timeLeft;
				clockWndInfo.timeY = timeTop;
				programInfo.windowList.add(clockWndInfo);
				// Places the text window the same way as in the multi-line branch.
				if (LedApplication.screenWidth
						- borderWidth * 2 - totalWidth > 0) {
					if (timeType == 2) {// 时间窗口在右边
						wndInfo.left = borderWidth;
						clockWndInfo.left = LedApplication.screenWidth - totalWidth
								- borderWidth;
					} else {
						wndInfo.left = borderWidth + totalWidth;
					}
					wndInfo.top = borderWidth;
					wndInfo.width = LedApplication.screenWidth - borderWidth * 2
							- totalWidth;
					wndInfo.height = LedApplication.screenHeight - borderWidth * 2;

					programInfo.windowList.add(wndInfo);
				}
			}
		}
		// 正方形窗口，边长取屏幕较短的一边
		else if (LedApplication.screenWidth >= LedApplication.screenHeight) {
			// On a screen at least as wide as it is high, the clock is a square with the inner
			// height as its side. Example: 128 by 32 with no inner border gives a 32 by 32 clock,
			// and the text window gets the other 96 columns, at left 32, or at left 0 when type 4
			// puts the clock on the right.
			int squareSize = LedApplication.screenHeight - borderWidth * 2;
			WndInfoBean clockWndInfo = new WndInfoBean(100,
					borderWidth, borderWidth, squareSize, squareSize,
					borderExternalCheck, borderType, borderColor,
					borderMoveMode, borderMoveSpeed, 1, 10, 2, 0, 0, 0, 0, 0,
					2, 0, 1, 0, 1, 0);
			if (timeType == 4) {// 正方形窗口在右边
				clockWndInfo.left = LedApplication.screenWidth - squareSize
						- borderWidth;
			}
			programInfo.windowList.add(clockWndInfo);
			// A screen exactly as wide as it is high has no room left, so only the clock window is
			// sent.
			if (LedApplication.screenWidth - LedApplication.screenHeight != 0) {
				if (timeType == 4) {
					wndInfo.left = borderWidth;
				} else {
					wndInfo.left = borderWidth + squareSize;
				}
				wndInfo.top = borderWidth;
				wndInfo.width = LedApplication.screenWidth - borderWidth * 2
						- squareSize;
				wndInfo.height = LedApplication.screenHeight - borderWidth * 2;
				programInfo.windowList.add(wndInfo);
			}
		} else {
			// On a screen taller than it is wide, the square uses the inner width and no text
			// window is added.
			int squareSize = LedApplication.screenWidth - borderWidth * 2;
			WndInfoBean clockWndInfo = new WndInfoBean(100,
					borderWidth, borderWidth, squareSize, squareSize,
					borderExternalCheck, borderType, borderColor,
					borderMoveMode, borderMoveSpeed, 1, 10, 2, 0, 0, 0, 0, 0,
					2, 0, 1, 0, 1, 0);
			programInfo.windowList.add(clockWndInfo);
		}
		programList.add(programInfo);
		programSender.sendPrograms(programList);
	}

	/**
	 * Opens a new progress dialog running from 0 to 100. Cancelling it sets the sender's cancel
	 * flag, and the dialog itself stays closed.
	 */
	private void showSendDialog() {
		sendProgressDialog = new StyledProgressDialog(this);
		sendProgressDialog
				.setMessage(getString(R.string.send_prog_please_wait));
		sendProgressDialog.setMax(100);
		sendProgressDialog.setProgress(0);
		sendProgressDialog.setCancelable(true);
		sendProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				programSender.setCanceled(true); // cancel sending
			}
		});
		sendProgressDialog.show();
	}

	/**
	 * Moves the send dialog's progress bar to the given value and relies on showSendDialog having
	 * run first.
	 */
	@Override
	public void notifyStart(int progress) {
		sendProgressDialog.setProgress(progress);
	}

	/**
	 * Ends a send: closes the progress dialog, re-enables the send button and shows the message
	 * for the result code, while unknown codes show nothing. Afterwards the file at
	 * ProgramBuilder.videoCachePath is removed when align or ambilight mode is on.
	 */
	@Override
	public void notifyStop(int result) {
		closeSendDialog();
		send.setEnabled(true);
		switch (result) {
		case 111:
			showDialog(R.string.commicate_exception, 0, false,
					null);
			break;
		case 112:
			showDialog(R.string.commicate_timeout, 0, false, null);
			break;
		case 113:
			showDialog(R.string.send_prog_success, 0, true, null);
			break;
		case 114:
			showDialog(R.string.send_prog_failed, 0, false, null);
			break;
		case 116:
			showDialog(R.string.data_error, 0, true, null);
			break;
		default:
			break;
		}
		if (LedApplication.alignMode || LedApplication.ambilightMode) {
			File file = new File(ProgramBuilder.videoCachePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Handles the reply to the panel-info request started by the send button. Code 113 continues
	 * the send by building and sending the layout, then opening the progress dialog. Codes 111,
	 * 112 and 114 re-enable the send button and show a message, and any other code leaves the
	 * button disabled.
	 */
	@Override
	public void notifyError(int errorCode) {
		Logger.debug("AddProgramActivity", "onReadPanelInfoResult");
		switch (errorCode) {
		case 111:
			send.setEnabled(true);
			showDialog(R.string.commicate_exception, 0, false,
					null);
			break;
		case 112:
			send.setEnabled(true);
			showDialog(R.string.commicate_timeout, 0, false, null);
			break;
		case 113:
			buildAndSendLayout();
			showSendDialog();
			break;
		case 114:
			send.setEnabled(true);
			showDialog(R.string.acqure_panelinfo_failed_please_try_again, 0,
					false, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Formats the current time with the pattern at index in R.array.time_format_array, then
	 * overrides some indexes. Indexes 4 and 5 become only the Chinese or English morning/afternoon
	 * marker, 6 prefixes the Chinese marker, and 9 appends today's Chinese weekday name. Hours 12
	 * to 23 count as afternoon, so 12:30 gives PM for index 5.
	 */
	protected String formatTimeText(int index) {
		String[] timeFormatArray = getResources().getStringArray(
				R.array.time_format_array);
		String timeText = new SimpleDateFormat(timeFormatArray[index],
				Locale.getDefault()).format(new Date());
		Calendar calendar = Calendar.getInstance();
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		boolean afternoon = currentHour >= 12;
		switch (index) {
		case 4:
			if (afternoon) {
				timeText = "下午";
			} else {
				timeText = "上午";
			}
			break;
		case 5:
			if (afternoon) {
				timeText = "PM";
			} else {
				timeText = "AM";
			}
			break;
		case 6:
			if (afternoon) {
				timeText = "下午" + timeText;
			} else {
				timeText = "上午" + timeText;
			}
			break;
		case 9:
			timeText = timeText
					+ weekdayNamesCn[calendar.get(Calendar.DAY_OF_WEEK) - 1];
			break;
		default:
			break;
		}
		return timeText;
	}

	/**
	 * Each settings button opens its own panel, and back finishes the activity.
	 */
	@Override
	public void onClick(View v) {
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
		case R.id.send:
			// The button is re-enabled by notifyStop, or by notifyError on codes 111, 112 and 114.
			// The settings row is saved right after the panel-info request is made.
			send.setEnabled(false);
			programSender.readPanelInfo();
			int result = database.update(buildContentValues());
			Logger.debug("AddProgramActivity", "update=" + result);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The order matters. The font asset typeface and the sender are set up first, and loadSettings
	 * must fill wndInfo before bindViews and restoreSelections read it. Listeners are attached
	 * last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontLoader.getInstance().setChineseTypeface(
				Typeface.createFromAsset(getAssets(), "font/x.TTF"));
		setContentView(R.layout.activity_add_program);
		programSender = new FileSender(this);
		loadSettings();
		bindViews();
		restoreSelections();
		bindListeners();
	}

	/**
	 * Saves the current settings into the row created or found by loadSettings, then closes the
	 * database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		int result = database.update(buildContentValues());
		Logger.debug("AddProgramActivity", "update=" + result);
		database.close();
	}

	/**
	 * Stores the new position in wndInfo and redraws the preview. The speed and delay spinners
	 * return early, so changing them does not redraw.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.specialSp:// 特技
			wndInfo.action = specialSp.getSelectedItemPosition();
			// Effects 2, 3, 5, 7 and 9 disable the delay spinner and force it to 0. Any other
			// effect enables it and raises a 0 delay to 1, so choosing effect 4 after effect 3
			// changes the delay from 0 to 1.
			if (position == 2 || position == 3 || position == 5
					|| position == 7 || position == 9) {
				delayTimeSp.setEnabled(false);
				if (delayTimeSp.getSelectedItemPosition() != 0) {
					delayTimeSp.setSelection(0);
				}
			} else {
				delayTimeSp.setEnabled(true);
				if (delayTimeSp.getSelectedItemPosition() == 0) {
					delayTimeSp.setSelection(1);
				}
			}
			break;
		case R.id.fontSp:// 字体
			wndInfo.font = fontSp.getSelectedItemPosition();
			// The font's display name also goes to the global LedApplication.fontName, and fonts
			// at positions 0 to 2 disable the size spinner.
			LedApplication.fontName = (String) fontSp.getSelectedItem();
			if (position <= 2) {
				sizeSp.setEnabled(false);
			} else {
				sizeSp.setEnabled(true);
			}
			break;
		case R.id.speedSp:
			wndInfo.speed = speedSp.getSelectedItemPosition();
			return;
		case R.id.sizeSp:// 尺寸
			wndInfo.size = sizeSp.getSelectedItemPosition();
			break;
		case R.id.delayTimeSp:
			wndInfo.delayTime = delayTimeSp.getSelectedItemPosition();
			return;
		case R.id.colorSp:
			wndInfo.color = colorSp.getSelectedItemPosition();
			break;
		default:
			break;
		}
		new PreviewRenderTask(previewView).execute(wndInfo);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Renders a window into a bitmap on a background thread and hands it to the preview view on
	 * the main thread. It is a static class that keeps only the view, and it receives the
	 * activity's own wndInfo object.
	 */
	static class PreviewRenderTask extends AsyncTask<WndInfoBean, Integer, Bitmap> {

		LedPreview previewView;

		PreviewRenderTask(LedPreview previewView) {
			this.previewView = previewView;
		}

		/**
		 * Only text pages (pageType 1) are drawn; any other page returns null, which is then
		 * passed to setBitmap.
		 */
		protected Bitmap renderBitmap(WndInfoBean... infos) {
			WndInfoBean wndInfo = infos[0];
			Bitmap bmp = null;
			if (wndInfo.pageType == 1) {
				Editable content = Editable.Factory.getInstance().newEditable(
						wndInfo.content);
				// The chosen colour is applied as one span over the whole text. wndInfo.color
				// indexes ColorPalette.colors directly.
				ForegroundColorSpan span = new ForegroundColorSpan(
						ColorPalette.colors[wndInfo.color]);
				content.setSpan(span, 0, content.length(),
						Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				// The styled text is stored back on the shared wndInfo as cs, from the background
				// thread.
				wndInfo.cs = content;
				// The bitmap is 1.5 times the screen size, rounded to the nearest pixel: 128 by 32
				// gives 192 by 48.
				int width = (int) (LedApplication.screenWidth * 1.5f + 0.5f);
				int height = (int) (LedApplication.screenHeight * 1.5f + 0.5f);
				// Draws on a black background, using the effect, font, size, delay, colour,
				// alignment and rotation stored in wndInfo.
				bmp = BitmapDrawer.createStyledTextBitmap(wndInfo.cs, width,
						height, wndInfo.action, wndInfo.font, Color.BLACK,
						wndInfo.size, wndInfo.delayTime, wndInfo.color,
						wndInfo.textAttr, wndInfo.textHorizon,
						wndInfo.textVertical, wndInfo.fontRotate);
			}
			return bmp;
		}

		protected void showBitmap(Bitmap bitmap) {
			previewView.setBitmap(bitmap);
		}

		@Override
		protected Bitmap doInBackground(WndInfoBean... params) {
			return renderBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}
	}
}
