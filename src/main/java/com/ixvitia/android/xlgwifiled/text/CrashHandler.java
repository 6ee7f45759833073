package com.ixvitia.android.xlgwifiled.text;

import com.ixvitia.android.xlgwifiled.bitmap.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private final String TAG = "CrashHandler";
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private CrashHandler(){
		
	}
	/**
	 * Created on first call. register() makes it the default handler for every thread that has
	 * none of its own, in front of the one it replaces.
	 */
	public static CrashHandler getInstance(){
		if(instance == null)
			instance = new CrashHandler();
		return instance;
	}
	public void register(){
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// exceptions on the main thread (id 1) go to the handler that was there before
		if(thread.getId() != 1){
			Logger.error(TAG, "*********exception occur**********");
			Logger.error(TAG, "thread id = " + thread.getId());
			thread.interrupt();
			Logger.error(TAG, "thread exception msg="+ex.getMessage());
		} else if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	
	
	
}
