package com.ixvitia.android.xlgwifiled.bean;

import java.util.ArrayList;

/**
 * One program: its play settings, its program border and its windows. The builders lay the
 * values into the program header (program.page.PageGroup) in this order: play time, play mode,
 * week mask, start and end date, start and end time of day, then the border. A date or time
 * with the top bit set, and a week mask with bit 7 set, mean "any".
 */
public class DisplayConfig {
	public int playTime; // seconds, at least 5
	public int playMode; // 0 default, 1 timer, 2 on demand
	public int weekMask;
	public int startDate, endDate; // days since 1970
	public int startTime, endTime; // seconds of the day

	public int programBorderCheck;
	public int programBorderGraphic; // index into LedApplication.borderGraphics
	public int programBorderMoveMode;
	public int programBorderMoveSpeed;
	public int programBorderMoveStep;

	public ArrayList<WndInfoBean> windowList;
}
