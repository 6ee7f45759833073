/*
 * Callback for results delivered as a numeric code, raw bytes, or a FileInfo.
 */
package com.ixvitia.android.xlgwifiled.callback;

import com.ixvitia.android.xlgwifiled.bean.FileInfo;

public interface DataCallback {
	public void notifyCode(int code);

	public void notifyData(byte[] data);

	public void notifyFile(FileInfo fileInfo);
}
