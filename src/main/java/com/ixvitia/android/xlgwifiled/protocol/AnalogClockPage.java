/*
 * Builds an analog clock page's bytes from the clock settings held in Packet, with no text or
 * bitmaps, since the controller draws the clock itself.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.content.Context;

/**
 * An analog clock page, drawn by the controller. Its data, after the header and the reserved
 * bytes: the clock type, the colour and the size of the hour, minute and second hands, the six
 * dot settings (size, colour, style of the hour and of the minute dots), then 8 RGB colours (24
 * bytes, zero unless set).
 */
public class AnalogClockPage extends ConfigPacket {

	/** text is not used: the controller draws the clock. */
	public AnalogClockPage(Context context, CharSequence text) {
	}

	@Override
	public byte[] getData() {
		byte[] dots = new byte[6];
		// Only the first six dot settings are copied, each cut to its low byte. With no dot styles
		// set, all six stay zero; a set array must hold at least six entries.
		for (int i = 0; dotStyles != null && i < dots.length; i++) {
			dots[i] = (byte) dotStyles[i];
		}
		// A null hand colour or hand size array is written by clockData as 3 zero bytes.
		return clockData(new byte[]{(byte) clockType}, handColors, handSizes, dots);
	}
}
