/*
 * Main screen of the LED controller, which finds the control card over Wi-Fi and leads to program
 * editing, clock sync and the toolbox. onCreate starts the communication service, builds the views
 * and handler and loads the saved ip, port and device id into LedApplication statics. It then
 * turns Wi-Fi on and calls connectToSavedCard, which shows a progress dialog and posts a
 * CheckCardTask to the handler. MainPresenter is built around the same handler, and background
 * requests run through run() on an executor. run() picks its work from the static pendingAction
 * code, which must be set before this activity is submitted. A not-found dialog offers Wi-Fi
 * settings or a manual connection dialog, and the manual dialog edits the same LedApplication
 * fields.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.network.WifiHelper;
import com.ixvitia.android.xlgwifiled.protocol2.MainPresenter;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;
import com.ixvitia.android.xlgwifiled.service.XLGLedCommService;
import com.ixvitia.android.xlgwifiled.bitmap.AppHelper;
import com.ixvitia.android.xlgwifiled.bitmap.NetworkUtils;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.util.Locale;

public class MainCtrlUI extends BaseActivity
{
	private final String tag = "MainCtrlUI";
	private RelativeLayout mainLayout;
	/*
	 * 中间几个面板
	 */
	/**检测灯卡面板*/
	LinearLayout checkPanel;//中间检测灯卡提示区域
	/**
	 * checkPanel and calibratePanel are disabled together while a check or clock sync runs; in
	 * this class they are re-enabled only when there is no network or checkConnection fails.
	 */
	private LinearLayout programEditPanel;//中间节目编辑请点此处区域
	LinearLayout calibratePanel;//中间校准灯卡时间提示区域
	private LinearLayout toolboxPanel;//中间工具箱提示区域
	/*
	 * 大的logo
	 */
	private ImageView bigLogo;
	/*
	 * 状态栏
	 */
	TextView statusBar;
	/*
	 * 语言选择
	 */
	private Spinner languageSpinner;
	private WifiHelper wifiHelper;
	private Handler handler;
	private MainPresenter presenter;
	/*
	 * 进度对话框
	 */
	StyledProgressDialog progressDialog;
	/*
	 * usingSavedIp表示正在使用保存的控制卡ip地址检测
	 */
	boolean loaded;
	/**
	 * Set to true only in connectToSavedCard before connecting to the stored address; nothing in
	 * this class sets it back to false.
	 */
	boolean usingSavedIp;
	
	/**
	 * The what of the message run() posts to handler with the card's name.
	 */
	final int cardNameMsg = 5;
	
	/**
	 * Static, so it is shared by every instance. Codes for run(): 10 version request, 11 post
	 * the card's name, 12 config request, 14 clock sync. run() resets it to -1 after each call.
	 */
	static int pendingAction=-1;
	/**
	 * The three progress steps add up to 100, the maximum set in createProgressDialog; the
	 * broadcast path passes 70 instead of savedIpProgress.
	 */
	public final int savedIpProgress = 40;
	public final int cardCheckProgress = 30;
	public final int cardNameProgress = 30;
	private final int centerGravity = Gravity.CENTER;
	//未找到控制卡对话框
	private AlertDialog notFoundDialog;
	//手动连接对话框
	private SettingDialog manualDialog;
	
	private final int maxNameLength = 124;
	/**
	 * 启动通信服务并检测控制卡
	 */
	private void connectToCard(String ip, int port, int progress)
	{
		LedApplication.ipAddress = ip;
		LedApplication.port = port;
		startService(new Intent(this, XLGLedCommService.class));
		dismissNotFoundDialog();
		dismissDialog();
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
		progressDialog.setProgress(progress);// 检测进度
		 handler.postDelayed(new CheckCardTask(this), 300); 
	}

	/**
	 * Starts the communication service only if it is not already running.
	 */
	private void ensureServiceRunning()
	{
		if (!AppHelper.isServiceRunning(this, XLGLedCommService.class.getName()))
		{
			startService(new Intent(this, XLGLedCommService.class));
		}
	}
	private void initViews()
	{
		mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
		checkPanel = (LinearLayout) findViewById(R.id.checkPanel);
		programEditPanel = (LinearLayout) findViewById(R.id.programEdit);
		calibratePanel = (LinearLayout) findViewById(R.id.calibrateTime);
		toolboxPanel = (LinearLayout) findViewById(R.id.toolbox);
		bigLogo = (ImageView) findViewById(R.id.bigLogo);
		statusBar = (TextView) findViewById(R.id.statusbar);
		
		languageSpinner = (Spinner) findViewById(R.id.change);
		languageSpinner.setSelection(0, true);
		languageSpinner.setOnItemSelectedListener(new LanguageSelectListener(this));
		
		//渐变背景
		GradientDrawable mainLayoutBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.WHITE,Color.LTGRAY});
		mainLayout.setBackgroundDrawable(mainLayoutBg);
		
		checkPanel.setOnClickListener(this);
		programEditPanel.setOnClickListener(this);
		calibratePanel.setOnClickListener(this);
		toolboxPanel.setOnClickListener(this);
		bigLogo.setOnClickListener(this);
		createNotFoundDialog();
	}
	/**
	 * One CardMessageHandler serves both as this activity's handler and as the presenter's
	 * callback target, so the card check, the card-name message and presenter work all use the
	 * same handler.
	 */
	@SuppressLint("HandlerLeak")
	private void createHandler()
	{
		CardMessageHandler cardHandler = new CardMessageHandler(this);
		handler = cardHandler;
		presenter = new MainPresenter(cardHandler);
	}
	
	private void loadSettings()
	{
		String[] savedConfig = AppHelper.getSavedConnectionInfo(this);
		if(savedConfig[0] != null && savedConfig[0].length() > 0)
		{
			LedApplication.ipAddress = savedConfig[0];
		}
		else
		{
			LedApplication.ipAddress = "192.168.1.252";
		}
		if(savedConfig[1] != null && savedConfig[1].length() > 0)
		{
			LedApplication.port = Integer.parseInt(savedConfig[1]);
		}
		else
		{
			LedApplication.port = 5959;
		}
		if(savedConfig[2] != null && savedConfig[2].length() > 0)
		{
			LedApplication.deviceId = Integer.parseInt(savedConfig[2]);
		}
		else
		{
			LedApplication.deviceId = 1;
		}
		
		Logger.log(tag, "led ip="+LedApplication.ipAddress);
		Logger.log(tag, "led port="+LedApplication.port);
		Logger.log(tag, "led panelid="+LedApplication.deviceId);

	}
	private void initWifi()
	{
		wifiHelper = new WifiHelper(this);
		//未运行时启动
		if (!wifiHelper.isWifiEnabled())
		{
			wifiHelper.enableWifi();
		}
		connectToSavedCard();	
	}
	private void connectToSavedCard()
	{
		// Without a network no progress dialog is created; the panels disabled by onClick are
		// re-enabled and a message is shown instead.
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			checkPanel.setEnabled(true);
			calibratePanel.setEnabled(true);
			showDialog(R.string.wifi_not_connect, 0, false, null);
		}
		else
		{
			// A new progress dialog is created on every attempt and replaces the previous
			// reference.
			createProgressDialog();
			if (wifiHelper == null)
			{
				wifiHelper = new WifiHelper(this);
			}
			// loadSettings always leaves a non-null address, so the onCreate path takes this
			// branch.
			if (LedApplication.ipAddress != null)
			{
				usingSavedIp = true;
				connectToCard(LedApplication.ipAddress, LedApplication.port, savedIpProgress);// 取保存的ip地址
			}
			else
			{
				// Broadcast address, used with a 70% progress step.
				connectToCard("255.255.255.255", LedApplication.port, 70);// 取广播地址
			}
		}
	}
	//同步时钟
	private void syncClock()
	{
		presenter.syncTime();
	}
	/**
	 * 检测控制卡请求
	 * 异步
	 */
	final void checkVersion()
	{
		Logger.log(tag, "check_version..........");
		presenter.checkVersion();
	}
	private void requestCardInfo()
	{
		presenter.fetchPanelConfig();
	}
	/**
	 * Built once in initViews and reused: the negative button only closes it, the neutral button
	 * goes to Wi-Fi settings and the positive button opens manual connection.
	 */
	private void createNotFoundDialog()
	{
		TextView information = new TextView(this);
		information.setTextSize(18);
		information.setText(R.string.not_found_any_ctrl_card);
		information.setTextColor(Color.RED);
		information.setGravity(centerGravity);	
		notFoundDialog = new AlertDialog.Builder(this).setView(information).setNegativeButton(R.string.finish, null).setNeutralButton(R.string.set_wifi, new SetWifiListener(this)).setPositiveButton(R.string.manual_connect, new ManualConnectListener(this)).create();
		notFoundDialog.setCancelable(true);
		notFoundDialog.setCanceledOnTouchOutside(false);
	}
	final void showNotFoundDialog()
	{
		if(notFoundDialog != null && !notFoundDialog.isShowing())
		{
			notFoundDialog.show();
		}
	}
	final void dismissNotFoundDialog()
	{
		if(notFoundDialog != null && notFoundDialog.isShowing())
		{
			notFoundDialog.dismiss();
		}
	}
	/**
	 * Unlike dismissNotFoundDialog, this also drops the reference, so the dialog cannot be shown
	 * again afterwards.
	 */
	private void destroyNotFoundDialog()
	{
		if(notFoundDialog == null)
		{
			return;
		}
		if(notFoundDialog.isShowing())
		{
			notFoundDialog.dismiss();
		}
		notFoundDialog = null;
	}
	/**
	 * A new dialog is built on each call and sized to 80% of the screen width and half its height,
	 * e.g. 864x960 on a 1080x1920 screen. Its fields are prefilled from LedApplication, and the
	 * confirm listener receives all three inputs.
	 */
	final void showManualConnectDialog()
	{
		manualDialog = new SettingDialog(this, R.style.setting_dialog);
		manualDialog.setContentView(R.layout.manual_connection_dialog_layout);
		//设置宽为屏宽的80%,高为屏高的一半
		Window manualDialogWindow = manualDialog.getWindow();
		WindowManager.LayoutParams params = manualDialogWindow.getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        params.width = (int) (d.widthPixels*0.8);
        params.height = (int) (d.heightPixels*1.0/2.00);
        manualDialogWindow.setAttributes(params);
		manualDialog.setCancelable(true);
		manualDialog.setCanceledOnTouchOutside(false);
		EditText ipEdit = (EditText)manualDialog.findViewById(R.id.ipInput);
		EditText portEdit = (EditText)manualDialog.findViewById(R.id.ipportInput);
		EditText panelIdEdit = (EditText)manualDialog.findViewById(R.id.panelIdInput);
		
		ipEdit.setText(LedApplication.ipAddress);
		portEdit.setText(String.valueOf(LedApplication.port));
		panelIdEdit.setText(String.valueOf(LedApplication.deviceId));
		
		Button confirm = (Button)manualDialog.findViewById(R.id.manualConnectConfirm);
		Button cancel=(Button)manualDialog.findViewById(R.id.manualConnectCancel);
		confirm.setOnClickListener(new ManualConfirmListener(this, ipEdit, portEdit, panelIdEdit));
		cancel.setOnClickListener(new ManualCancelListener(this));
		manualDialog.show();

	}
	final void dismissManualConnectDialog()
	{
		if(manualDialog != null && manualDialog.isShowing())
		{
			manualDialog.dismiss();
		}
		manualDialog = null;
	}
	private void createProgressDialog()
	{
		progressDialog = new StyledProgressDialog(this);
		progressDialog.setMessage(getString(R.string.net_check_dialog_title));
		progressDialog.setMax(100);
	}
	final void dismissProgressDialog()
	{
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	private void destroyProgressDialog()
	{
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
	/**
	 * Stops the communication service if it is running, then ends the app process.
	 */
	private void exitApp()
	{
		if(AppHelper.isServiceRunning(this, XLGLedCommService.class.getName()))
		{
			AppHelper.stopServiceOfClass(this, XLGLedCommService.class);
		}
		android.os.Process.killProcess(android.os.Process.myPid());  
		ActivityManager am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);  
		am.restartPackage(getPackageName());  
		System.exit(0);
	}
	/**
	 * "en", "zh", "tw" and "tr" map to a locale. Any other code leaves the locale unchanged, yet
	 * the screen is still restarted, with a new instance started and this one finished so the
	 * layouts reload under the updated configuration.
	 */
	public void changeLanguage(String language)
	{
		Resources resource = getResources();
		DisplayMetrics dm = resource.getDisplayMetrics();
		Configuration config = resource.getConfiguration();
		if(language.equals("en"))
		{
			config.locale = Locale.ENGLISH;
		}
		else if(language.equals("zh"))
		{
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
		else if(language.equals("tw"))
		{
			config.locale = Locale.TAIWAN;
		}
		else if(language.equals("tr"))
		{
			config.locale = new Locale("tr");
		}
		

		resource.updateConfiguration(config, dm);
		startActivity(new Intent(this, MainCtrlUI.class));
		finish();
		
	}
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// Both panels are disabled before checking so that a second tap cannot start a
			// parallel check; tapping the logo retries without disabling them.
			case R.id.checkPanel:
				checkPanel.setEnabled(false);//检测期间禁止重复点击
				calibratePanel.setEnabled(false);
				connectToSavedCard();
				break;
			case R.id.bigLogo:
				connectToSavedCard();
				break;
			case R.id.programEdit:
				AppHelper.startActivityOfClass(this, AddProgramActivity.class);
				break;
			case R.id.calibrateTime:
				Log.d("", "xiaoshi1");
				calibratePanel.setEnabled(false);
				checkPanel.setEnabled(false);
				// If checkConnection fails, both panels are re-enabled and no clock sync is
				// queued.
				if(!checkConnection())
				{
					calibratePanel.setEnabled(true);//无法校时时恢复
					checkPanel.setEnabled(true);
					break;
				}
				// run() reads the static code when it executes on the executor, not when
				// submitted, then calls syncClock and resets it to -1.
				pendingAction = 14;
				ExecutorHelper.getInstance().submitTask(this);
				break;
			case R.id.toolbox:
				AppHelper.startActivityOfClass(this, ToolboxActivity.class);
				break;
			default:
				break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		// Order matters. initViews must come before initWifi, because connectToSavedCard
		// touches checkPanel. createHandler must also come first, because connectToCard posts to
		// handler.
		ensureServiceRunning();
		initViews();
		createHandler();
		loadSettings();
		initWifi();
		AppHelper.startUpdateServiceIfNeeded(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy()
	{
		// Dialogs are released together with the activity.
		super.onDestroy();
		destroyNotFoundDialog();
		destroyProgressDialog();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.exitApp:
				exitApp();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	/**
	 * run() always clears pendingAction afterwards, even for unknown codes. A code is therefore
	 * acted on at most once.
	 */
	@Override
	public void run()
	{
		super.run();
		switch(pendingAction) 
		{
			case 10:
				checkVersion();
				break;
			case 11:
				{
					String cardName = LedApplication.versionName;
					Message msg = new Message();
					msg.what = cardNameMsg;
					Bundle data = new Bundle();
					data.putString("cardName", cardName);
					msg.setData(data);
					handler.sendMessage(msg);
					Logger.log(tag, "cardName="+cardName);
				}
				break;
			case 12:
				requestCardInfo();
				break;
			case 14:
				syncClock();
				break;
			default:
				break;
		}
		pendingAction = -1;	
	}
}
