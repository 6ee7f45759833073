/*
 * Callback with one method per reply shape: reply bytes, an int, byte or int arrays, or
 * DisplayParams.
 */
package com.ixvitia.android.xlgwifiled.callback;

import com.ixvitia.android.xlgwifiled.bean.DisplayParams;

public interface ParamCallback {
	public void notifyReply(byte[] bytes);

	public void notifyValue(int value);

	public void notifyBytes(byte[] values);

	public void notifyArray(int[] values);

	public void notifyParams(DisplayParams params);
}
