package com.ixvitia.android.xlgwifiled.callback;

import com.ixvitia.android.xlgwifiled.bean.LighterCfgBean;

/**
 * Receives device results as an index or a LighterCfgBean entry.
 */
public interface DeviceCallback {
	public void notifyIndex(int i);

	public void notifyItem(LighterCfgBean lighterCfgBean);
}
