package com.ixvitia.android.xlgwifiled.callback;

/**
 * Receives a transfer's progress (notifyStart) and result codes (notifyStop, notifyError).
 */
public interface StatusCallback {
	public void notifyStart(int progress);

	public void notifyStop(int status);

	public void notifyError(int error);
}
