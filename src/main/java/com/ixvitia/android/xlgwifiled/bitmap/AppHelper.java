/*
 * Static helpers called with an Android context. They map device error bytes to localized
 * messages, launch activities and services, install a downloaded APK, and keep small settings in
 * SharedPreferences. Connection settings written by saveConnectionInfo are read back by
 * getSavedConnectionInfo from the same file and keys. The font flag set by markFontsCopied is read
 * by isFontsCopied. The only field is the fixed error code table.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.service.XLGLedInitService;
import com.ixvitia.android.xlgwifiled.service.XLGLedUpdateService;

import java.io.File;
import java.util.List;

public class AppHelper {
	
	/**
	 * A code's index in this table selects the message at the same index in
	 * R.array.error_code_message, so both must keep the same order and length.
	 */
	private static final int[] errorCodes = new int[] {
		0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0c,
		0x0f,0x10,0x11};
	
	/**
	 * Finds the code by linear search and returns its message with the please-try-again text
	 * appended, or null for any code not in the table. The byte is sign-extended, so only 0x00 to
	 * 0x7F can match; e.g. 0x0c sits at index 10 and picks the eleventh message.
	 */
	public static String getErrorMessage(Context context, byte errCode) {
		int position = -1;
		for (int i=0,length=errorCodes.length; i<length; i++) {
			if (errorCodes[i] == errCode) {
				position = i;
				break;
			}
		}
		if (position == -1) {
			return null;
		} else {
			return context.getResources().getStringArray(R.array.error_code_message)[position]
					+context.getResources().getString(R.string.please_try_again);
		}
	}
	
	/**
	 * Unlike the two methods below, this sets no NEW_TASK flag, so the context should be an
	 * Activity.
	 */
	public static void startActivityOfClass(Context context, Class<?> cla) {
		Intent intent = new Intent();
		intent.setClass(context, cla);
		context.startActivity(intent);
	}
	
	public static void startActivityWithParam(Context context, Class<?> cla,
			String param) {
		Intent intent = new Intent();
		intent.setClass(context, cla);
		intent.putExtra("param", param);
		// NEW_TASK lets a non-Activity context, such as a service, start the activity; CLEAR_TOP
		// closes activities above an existing instance of the target.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		context.startActivity(intent);
	}
	
	public static void startActivityByAction(Context context, String action) {
		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		context.startActivity(intent);
	}
	
	public static void saveConnectionInfo(Context context, String ipAddr,
			String ipPort, String panelId) {
		SharedPreferences pref = context.getSharedPreferences("ip_saved_files",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("ipAddrPref", ipAddr);
		editor.putString("ipPortPref", ipPort);
		editor.putString("panelId", panelId);
		editor.commit();
	}
	
	/**
	 * Reads indexes 3 and 4, so the array needs at least five bytes or this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean isNoAddress(byte[] address) {
		return (address[3] == 0) && (address[4] == 0);
	}
	
	/**
	 * Returns address, port and panel id at indexes 0 to 2, each null if never saved, and the
	 * float under "scale" as text at index 3, which is "1.5" when unset; nothing in this class
	 * writes "scale".
	 */
	public static String[] getSavedConnectionInfo(Context context) {
		String[] info = new String[4];
		SharedPreferences pref = context.getSharedPreferences(
				"ip_saved_files", Context.MODE_PRIVATE);
		
		info[0] = pref.getString("ipAddrPref", null);
		info[1] = pref.getString("ipPortPref", null);
		info[2] = pref.getString("panelId", null);
		info[3] = pref.getFloat("scale", 1.5f) + "";
		return info;
	}
	
	public static void startInitService(Context context) {
		Intent intent = new Intent(context, XLGLedInitService.class);
		intent.setAction("com.ixvitia.android.xlgwifiledpro.service.initIntentService");
		context.startService(intent);
	}
	
	public static void stopServiceOfClass(Context context, Class<?> cla) {
		Intent intent = new Intent();
		intent.setClass(context, cla);
		context.stopService(intent);
	}
	
	/**
	 * Scans up to 32767 running services and matches the fully qualified class name, so callers
	 * must pass Class.getName().
	 */
	public static boolean isServiceRunning(Context context, String serviceClassName) {
		boolean isRunning = false;
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList =
				mActivityManager.getRunningServices(32767);
		
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (serviceClassName.equals(info.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	
	public static void startUpdateServiceIfNeeded(Context context) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			boolean isServiceRunning = AppHelper.isServiceRunning(context,
					XLGLedUpdateService.class.getName());
			if (!isServiceRunning) {
				Intent intent = new Intent(context, XLGLedUpdateService.class);
				intent.setAction("com.ixvitia.android.xlgwifiledpro.service.updateFromWeb");
				context.startService(intent);
			}
		}
	}
	
	public static void installApk(Context context, String filename) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setAction(Intent.ACTION_VIEW);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// This authority must match a provider declared in the manifest, and the file must lie
			// under a path it exposes, or getUriForFile throws IllegalArgumentException.
			Uri contenturi = FileProvider.getUriForFile(context, "com.ixvitia.android.xlgwifiled.provider", new File(filename));
			intent.setDataAndType(contenturi, "application/vnd.android.package-archive");
		}else {
			intent.setDataAndType(Uri.fromFile(new File(filename)),"application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}
	
	/**
	 * Returns false until markFontsCopied has stored true under the same file and key.
	 */
	public static boolean isFontsCopied(Context context) {
		SharedPreferences sp = context.getSharedPreferences("init_fonts", Context.MODE_PRIVATE);
		return sp.getBoolean("isCopyed", false);
	}
	
	public static void markFontsCopied(Context context) {
		SharedPreferences sp = context.getSharedPreferences("init_fonts", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isCopyed", true);
		editor.commit();
	}

}
