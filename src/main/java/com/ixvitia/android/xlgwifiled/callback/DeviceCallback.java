package com.ixvitia.android.xlgwifiled.callback;

import com.ixvitia.android.xlgwifiled.bean.LighterCfgBean;

/**
 * Receives device results as a result code or a LighterCfgBean entry.
 */
public interface DeviceCallback {
	public void notifyResult(int result);

	public void notifyItem(LighterCfgBean lighterCfgBean);
}
