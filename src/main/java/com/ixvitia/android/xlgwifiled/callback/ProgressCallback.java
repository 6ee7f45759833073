package com.ixvitia.android.xlgwifiled.callback;

/**
 * Receives the result codes of the version check and of the time sync.
 */
public interface ProgressCallback {
	public void notifyVersionResult(int result);

	public void notifyTimeResult(int result);
}
