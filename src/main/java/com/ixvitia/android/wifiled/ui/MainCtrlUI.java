package com.ixvitia.android.wifiled.ui;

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

import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.network.NetworkSearcher;
import com.ixvitia.android.wifiled.protocol.Packet;
import com.ixvitia.android.wifiled.protocol.parser.CardInfoParser;
import com.ixvitia.android.wifiled.control.ActionDispatcher;
import com.ixvitia.android.wifiled.service.XLGLedCommService;
import com.ixvitia.android.wifiled.util.ByteUtils;
import com.ixvitia.android.wifiled.util.CommandSender;
import com.ixvitia.android.wifiled.util.HttpUtil;
import com.ixvitia.android.wifiled.util.Logger;
import com.ixvitia.android.xlgwifiled.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Main screen. It loads the saved connection settings, starts the comm service and checks for the
 * control card. run() then carries out the step chosen by pendingAction.
 */
public class MainCtrlUI extends BaseActivity
{
	private final String tag = "MainCtrlUI";
	private RelativeLayout mainLayout;
	/*
	 * 中间几个面板
	 */
	/**检测灯卡面板*/
	LinearLayout checkPanel;//中间检测灯卡提示区域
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
	private NetworkSearcher searcher;
	private Handler handler;
	/*
	 * 进度对话框
	 */
	LoadingDialog progressDialog;
	/*
	 * usingSavedIp表示正在使用保存的控制卡ip地址检测
	 */
	boolean loaded;
	boolean usingSavedIp;
	
	//返回的待处理数据
	byte[] pendingData;
	/**
	 * Request codes passed to CommandSender.sendCommand together with handler. cardNameMsg is the
	 * what of the message run() posts.
	 */
	private final int cmdVersion = 0;
	private final int cmdTime = 1;
	private final int cmdStatus = 4;
	private final int cardNameMsg = 5;
	
	/**
	 * Static, so it is shared by every instance. Codes for run(): 10 version request, 11 parse
	 * card info, 12 config request, 13 store config, 14 clock sync. run() resets it to -1 after
	 * each call.
	 */
	static int pendingAction=-1;
	/**
	 * The three stages add up to 100, the dialog's max. The broadcast path starts at 70, and 70 +
	 * 30 also reaches 100.
	 */
	public final int savedIpProgress = 40;
	public final int cardCheckProgress = 30;
	public final int cardNameProgress = 30;
	private final int centerGravity = 17;//Gravity.CENTER
	//未找到控制卡对话框
	private AlertDialog notFoundDialog;
	//手动连接对话框
	private PasswordDialog manualDialog;
	
	private final int maxNameLength = 124;
	/**
	 * 启动通信服务并检测控制卡
	 */
	private void connectToCard(String ip, int port, int progress)
	{
		CommandSender.startCommService(this, XLGLedCommService.class, ip, port);
		dismissNotFoundDialog();
		dismissAlertDialog();
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
		progressDialog.setProgress(progress);// 检测进度
		 // CheckCardTask runs on handler 300 ms later.
		 handler.postDelayed(new CheckCardTask(this), 300); 
	}

	/**
	 * Side effect: this overwrites the global LedApplication.cardWidth and cardHeight.
	 */
	private String parseCardInfo(byte[] cardInfoData)
	{
		Packet packet = new Packet();
		byte[] decodeData = packet.decode(cardInfoData);	
		CardInfoParser cardInfoParser = new CardInfoParser(decodeData);
		
		LedApplication.cardWidth = cardInfoParser.getWidth();
		LedApplication.cardHeight = cardInfoParser.getHeight();
		
		return cardInfoParser.getName();
	}
	
	/**
	 * PicSelActivity reads these decoded bytes and uses them only when there are exactly 112.
	 */
	private void saveCardConfig(byte[] cardConfigData)
	{
		Packet packet = new Packet();
		LedApplication.cardConfig = packet.decode(cardConfigData);
	}
	
	private void ensureServiceRunning()
	{
		if (!CommandSender.isInitialized(this))
		{
			CommandSender.initialize(this);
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
		GradientDrawable mainLayoutBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFFFFFFFF,0XFFCCCCCC});
		mainLayout.setBackgroundDrawable(mainLayoutBg);
		
		checkPanel.setOnClickListener(this);
		programEditPanel.setOnClickListener(this);
		calibratePanel.setOnClickListener(this);
		toolboxPanel.setOnClickListener(this);
		bigLogo.setOnClickListener(this);
		createNotFoundDialog();
	}
	@SuppressLint("HandlerLeak")
	private void createHandler()
	{
		handler = new CardMessageHandler(this);
	}
	
	/**
	 * savedConfig holds ip, port and panel id at indices 0, 1 and 2. A null or empty entry falls
	 * back to the default. A non-numeric port or panel id throws NumberFormatException from
	 * parseInt.
	 */
	private void loadSettings()
	{
		String[] savedConfig = CommandSender.loadConnectionConfig(this);
		if(savedConfig[0] != null && savedConfig[0].length() > 0)
		{
			LedApplication.ledIp = savedConfig[0];
		}
		else
		{
			LedApplication.ledIp = "192.168.1.252";
		}
		if(savedConfig[1] != null && savedConfig[1].length() > 0)
		{
			LedApplication.ledPort = Integer.parseInt(savedConfig[1]);
		}
		else
		{
			LedApplication.ledPort = 5959;
		}
		if(savedConfig[2] != null && savedConfig[2].length() > 0)
		{
			LedApplication.panelId = Integer.parseInt(savedConfig[2]);
		}
		else
		{
			LedApplication.panelId = 1;
		}
		
		Logger.log(tag, "led ip="+LedApplication.ledIp);
		Logger.log(tag, "led port="+LedApplication.ledPort);
		Logger.log(tag, "led panelid="+LedApplication.panelId);

	}
	private void initSearcher()
	{
		searcher = new NetworkSearcher(this);
		//未运行时启动
		if (!searcher.isRunning())
		{
			searcher.start();
		}
		connectToSavedCard();	
	}
	private void connectToSavedCard()
	{
		// With no network the panels are re-enabled here, because onClick disabled them before
		// calling.
		if (!HttpUtil.isNetworkAvailable(this))
		{
			checkPanel.setEnabled(true);
			calibratePanel.setEnabled(true);
			showAlertDialog(R.string.wifi_not_connect, 0, false, null);
		}
		else
		{
			// A fresh progress dialog is built on every call.
			createProgressDialog();
			if (searcher == null)
			{
				searcher = new NetworkSearcher(this);
			}
			if (LedApplication.ledIp != null)
			{
				usingSavedIp = true;
				connectToCard(LedApplication.ledIp, LedApplication.ledPort, savedIpProgress);// 取保存的ip地址
			}
			else
			{
				connectToCard("255.255.255.255", LedApplication.ledPort, 70);// 取广播地址
			}
		}
	}
	//同步时钟
	private void syncClock()
	{
		byte[] clockBytes = new byte[8];
		Calendar gmtClock = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		TimeZone timeZone = TimeZone.getDefault();
		int gmtHour = gmtClock.get(Calendar.HOUR_OF_DAY);
		Calendar localClock = Calendar.getInstance(timeZone);
		//跨日时把小时差限定在时区范围内
		int hourOffset = localClock.get(Calendar.HOUR_OF_DAY)-gmtHour;
		if (hourOffset > 14)
		{
			hourOffset -= 24;
		}
		else if (hourOffset < -12)
		{
			hourOffset += 24;
		}
		//此timeInSeconds字段为加上时区差后的秒数
		long timeInSeconds = (localClock.getTimeInMillis()/1000+hourOffset*3600);
		int timeInSecondsInt = (int)(timeInSeconds);
		byte[] timeInSecondsBytes = ByteUtils.intToBytes(timeInSecondsInt);
		// The 4 time bytes fill the start of the 8-byte payload; the rest stays zero.
		System.arraycopy(timeInSecondsBytes, 0, clockBytes, 0, 4);
		Packet packet = new Packet((byte) 0, (byte) 0, (byte) 0, LedApplication.panelId, clockBytes);
		CommandSender.sendCommand(cmdTime, handler, packet.buildTimeRequest());
	}
	/**
	 * 检测控制卡请求
	 * 异步
	 */
	final void checkVersion()
	{
		Packet packet;
		byte[] outData;
		Logger.log(tag, "check_version..........");
		packet = new Packet((byte) 0, LedApplication.panelId);
		outData = packet.buildVersionRequest();
		CommandSender.sendCommand(cmdVersion, handler, outData);
	}
	private void requestCardInfo()
	{
		Packet packet;
		byte[] outData;
		packet = new Packet((byte) 0, LedApplication.panelId);
		outData = packet.buildConfigRequest();
		CommandSender.sendCommand(cmdStatus, handler, outData);
	}
	/**
	 * Built once in initViews and reused. show and dismiss do nothing once destroyNotFoundDialog
	 * has nulled it.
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
		// Back closes the dialog, but a touch outside it does not.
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
	 * A new dialog on every call, pre-filled with the current settings. Example: a 1080x1920
	 * screen gives 864x960.
	 */
	final void showManualConnectDialog()
	{
		manualDialog = new PasswordDialog(this, R.style.setting_dialog);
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
		
		ipEdit.setText(LedApplication.ledIp);
		portEdit.setText(String.valueOf(LedApplication.ledPort));
		panelIdEdit.setText(String.valueOf(LedApplication.panelId));
		
		Button confirm = (Button)manualDialog.findViewById(R.id.manualConnectConfirm);
		Button cancle=(Button)manualDialog.findViewById(R.id.manualConnectCancel);
		confirm.setOnClickListener(new ManualConfirmListener(this, ipEdit, portEdit, panelIdEdit));
		cancle.setOnClickListener(new ManualCancelListener(this));
		manualDialog.show();

	}
	final void dismissManualConnectDialog()
	{
		if(manualDialog != null && manualDialog.isShowing())
		{
			manualDialog.dismiss();
		}
		// Nulled so the next show builds a new dialog.
		manualDialog = null;
	}
	private void createProgressDialog()
	{
		progressDialog = new LoadingDialog(this);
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
	private void exitApp()
	{
		if(CommandSender.isServiceRunning(this, "com.ixvitia.android.wifiled.service.LedCommService"))
		{
			CommandSender.stopService(this, XLGLedCommService.class);
		}
		android.os.Process.killProcess(android.os.Process.myPid());  
		ActivityManager am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);  
		am.restartPackage(getPackageName());  
		System.exit(0);
	}
	/**
	 * An unknown code leaves the locale as it is, but the configuration is still reapplied and the
	 * activity restarted.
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
		onCreate(null);
		
	}
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.checkPanel:
				// Both panels stay disabled until the check path enables them again.
				checkPanel.setEnabled(false);//检测期间禁止重复点击
				calibratePanel.setEnabled(false);
				connectToSavedCard();
				break;
			case R.id.bigLogo:
				connectToSavedCard();
				break;
			case R.id.programEdit:
				CommandSender.openActivity(this, ProgramEditActivity.class);
				break;
			case R.id.calibrateTime:
				Log.d("", "xiaoshi1");
				calibratePanel.setEnabled(false);
				checkPanel.setEnabled(false);
				boolean hasMovement = checkNetwork();
				if(!hasMovement)
				{
					calibratePanel.setEnabled(true);//无法校时时恢复
					checkPanel.setEnabled(true);
					break;
				}
				// 14 selects syncClock in run().
				pendingAction = 14;
				ActionDispatcher.getInstance().dispatch(this);
				break;
			case R.id.toolbox:
				CommandSender.openActivity(this, ToolboxActivity.class);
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
		// Order matters. initViews must come before initSearcher, because connectToSavedCard
		// touches checkPanel. createHandler must also come first, because connectToCard posts to
		// handler.
		ensureServiceRunning();
		initViews();
		createHandler();
		loadSettings();
		initSearcher();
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
		// Dialogs, dispatcher and sender are released together with the activity.
		super.onDestroy();
		destroyNotFoundDialog();
		destroyProgressDialog();
		ActionDispatcher.getInstance().release();
		CommandSender.release(this);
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
	 * run() always clears pendingAction afterwards, even for unknown codes or when pendingData is
	 * null. A code is therefore acted on at most once.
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
				// pendingData is nulled once it is parsed, so the same reply is never parsed
				// twice.
				if(pendingData != null)
				{
					String cardName = parseCardInfo(pendingData);
					pendingData = null;
					Message msg = new Message();
					msg.what = cardNameMsg;
					Bundle data = new Bundle();
					// The card name goes to handler under the key "cardName", with what =
					// cardNameMsg.
					data.putString("cardName", cardName);
					msg.setData(data);
					handler.sendMessage(msg);
					Logger.log(tag, "cardName="+cardName);
				}
				break;
			case 12:
				requestCardInfo();
				break;
			case 13:
				if(pendingData != null)
				{
					saveCardConfig(pendingData);
					pendingData = null;
				}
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
