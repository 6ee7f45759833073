package com.ixvitia.android.xlgwifiled.callback;

/**
 * Receives start, stop and error notices, each as an integer code.
 */
public interface StatusCallback {
	public void notifyStart(int status);

	public void notifyStop(int status);

	public void notifyError(int error);
}
