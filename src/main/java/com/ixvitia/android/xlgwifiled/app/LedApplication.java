/*
 * Keeps the state the screens share in static fields: the connection settings, what the controller
 * reported, the font lists, the toolbox lock flags, and the editor and transfer flags. onCreate
 * records the running instance for getInstance and registers the crash handler. getInstance
 * returns null until the application has been created. Every static field starts at its Java
 * default except paramPasswordRequired, which starts true.
 */
package com.ixvitia.android.xlgwifiled.app;

import android.app.Application;
import android.graphics.Bitmap;

import com.ixvitia.android.xlgwifiled.text.CrashHandler;

import java.util.ArrayList;

/**
 * The application. Its static fields hold the connection, the controller's answers and the
 * editor's state that the screens share.
 */
public class LedApplication extends Application {
	private static LedApplication instance;

	// connection: the controller's address, port and panel id
	public static String ipAddress;
	public static int port;
	public static int deviceId;

	// the controller: version reply, panel-info block and what is read from it
	public static String versionName;
	public static String currentPanel;
	public static int extraInfo;
	public static boolean seriesA, seriesB, seriesC, seriesD;
	public static byte[] panelData;
	/**
	 * These stay 0 until the panel-info block has been read, so code that sizes pictures from them
	 * must run after that read.
	 */
	public static int screenWidth, screenHeight, colorType;

	// fonts found in the fonts folder
	public static ArrayList<String> fontNames, extraFontNames;

	// the toolbox: screen parameters ask for the password once a run; lock flags grey out tiles
	public static boolean paramPasswordRequired = true;
	public static boolean paramSettingLocked, wifiSettingBlocked, wifiSettingDisabled, wifiSettingLocked;

	// the program editor and sending
	public static String fontName; // display name of the font chosen in the editor
	public static ArrayList<Bitmap> borderGraphics; // program-border graphics, loaded by ImageUtils
	public static boolean alignMode, ambilightMode; // window data through the video cache file
	public static boolean fullColorMode, extendedFrameMode; // frame flags of LedBitmapEncoder
	public static int displayMode;
	public static boolean sending, receiving; // a FileSender transfer or panel read is running

	// the card types of a computer's file (ForwardComputerDataActivity): their files hold at least
	// 512 KB after the 512-byte header, and control byte 8 is 2 (type A) or 3 (type B)
	public static boolean typeA, typeB;

	/**
	 * Returns the instance recorded in onCreate, so calls made before the system creates the
	 * application get null.
	 */
	public static LedApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The system calls onCreate once per process, so the crash handler is registered once.
		CrashHandler.getInstance().register();
	}
}
