package com.ixvitia.android.xlgwifiled.callback;

/**
 * Receives progress as a total and a current count.
 */
public interface ProgressCallback {
	public void notifyTotal(int total);

	public void notifyProgress(int i);
}
