/*
 * Thin wrappers over android.util.Log that send verbose, debug, info and error messages to Log.v,
 * Log.d, Log.i and Log.e under the given tag.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import android.util.Log;

/**
 * Writes to the Android log under the caller's tag.
 */
public class Logger {
	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
