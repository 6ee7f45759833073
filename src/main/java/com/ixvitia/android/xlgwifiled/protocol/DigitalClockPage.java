/*
 * Builds a date, week and time page's bytes from the clock settings held in Packet; the controller
 * renders the clock.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.content.Context;

/**
 * A date, week and time page, drawn by the controller. Its data, after the header and the
 * reserved bytes: the clock flags, the clock type, then the style byte (colour code << 4 | style),
 * the x position and the line of date, week and time, then 8 RGB colours (24 bytes, zero unless
 * set).
 */
public class DigitalClockPage extends ConfigPacket {

	/** text is not used: the controller draws the clock. */
	public DigitalClockPage(Context context, CharSequence text) {
	}

	@Override
	public byte[] getData() {
		// Both clock ints are cut to their low byte. Any of the three arrays left null becomes 3
		// zero bytes in clockData.
		return clockData(new byte[]{(byte) clockFlags, (byte) clockType}, clockStyles, xPositions,
				linePositions);
	}
}
