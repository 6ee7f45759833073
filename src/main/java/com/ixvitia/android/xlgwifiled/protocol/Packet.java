/*
 * Holds every setting a display page can carry as plain fields, filled through setters and read by
 * subclasses when they build their bytes. getData is the single place a page's bytes come from:
 * getBytes and getDataLength both call it, so overriding getData in a subclass changes all three.
 * clockData is a shared builder that the clock pages call with their own parts. The
 * ProgramBuilder-named setters forward to the base setters, so each pair writes one field and
 * whichever is called last wins. Every field is zero, false or null until set.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * One page of a program window: a 16-byte header (ConfigPacket lays it out), dataSize reserved
 * bytes and the page's data. The setters record the page settings; the ones program.ProgramBuilder
 * calls by other names land on the same values: the display flags in the offset slot (bit 0: more
 * pages of the window follow), the delay in the header word, the effect as the mode, the text
 * colour, size, style and alignment, the frame as the enabled flag. The speed goes into the info
 * word before each frame of the data.
 */
public class Packet {
	/**
	 * clockData copies exactly headerSize bytes from header, so header must hold at least 16 bytes
	 * before a clock page is built.
	 */
	protected final int headerSize = 16, dataSize = 16;
	protected byte[] header, data;

	protected int offset, left, top, screenWidth, screenHeight;
	protected int playType, speed, stayTime, repeat, clear, pageType, step;
	protected int textColor, fontType, fontSizeIndex, fontStyle;
	protected int horizontalAlign, verticalAlign, orientation;
	protected boolean hasBorder;
	protected int frameCount, tailWidth;
	protected int year, month, day, minute, min;
	protected int red, green, blue, bgRed, bgGreen, bgBlue, lineSpace, charSpace, border;
	protected byte[] content, textBytes, fontBytes, imageBytes, extraBytes, tailBytes;
	protected int[] colors;
	// clock pages
	protected int dateStyle, weekStyle, timeStyle, clockFlags, clockType;
	/**
	 * Each array is written whole by clockData, so its length decides how many bytes it takes in
	 * the page.
	 */
	protected byte[] clockStyles, xPositions, linePositions, rgbColors, handColors, handSizes;
	protected int[] dotStyles;

	/** The whole page: header, reserved bytes and data. */
	public byte[] getData() {
		// The base page returns the header array itself, not a copy, and null until a subclass
		// assigns it.
		return header;
	}

	/**
	 * A clock page: header, reserved bytes, the given parts (a missing one as 3 zero bytes) and
	 * the 24 bytes of RGB colours.
	 */
	protected byte[] clockData(byte[]... parts) {
		// The stream grows as needed. Example: with 3-byte hand arrays or nulls, the analog page
		// is 16 + 16 + 1 + 3 + 3 + 6 + 24 = 69 bytes, and the digital page with null arrays is 16
		// + 16 + 2 + 3 + 3 + 3 + 24 = 67.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header, 0, headerSize);
		out.write(new byte[dataSize], 0, dataSize);
		for (byte[] part : parts) {
			// A null part takes 3 zero bytes, whatever length a set part would have had.
			byte[] bytes = part != null ? part : new byte[3];
			out.write(bytes, 0, bytes.length);
		}
		// A set rgbColors of a length other than 24 changes the page size by the difference.
		byte[] rgb = rgbColors != null ? rgbColors : new byte[24];
		out.write(rgb, 0, rgb.length);
		return out.toByteArray();
	}

	public int getDataLength() {
		// Goes through getData, so for clock pages the whole byte form is rebuilt on each call.
		return getData().length;
	}

	public byte[] getBytes() {
		return getData();
	}

	public ArrayList<Bitmap> getBitmaps() {
		return null;
	}

	public ArrayList<Bitmap> buildPages() {
		// Null in the base class; ImagePage overrides buildPages itself and returns its bitmaps.
		return getBitmaps();
	}

	public int getPageCount() {
		// Zero until setFrameCount is called.
		return frameCount;
	}

	public int getFrameSize() {
		return 0;
	}

	public int getFirstLength() {
		return 0;
	}

	protected void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	protected void setTailWidth(int tailWidth) {
		this.tailWidth = tailWidth;
	}

	/**
	 * Empty here, so setDelay stores nothing unless a subclass overrides this method.
	 */
	protected void setHeaderWord(int value) {
	}

	// the names program.ProgramBuilder calls
	public void setDisplayFlags(int flags) {
		// The flags share the offset field with setOffset.
		setOffset(flags);
	}

	public void setDelay(int delay) {
		setHeaderWord(delay);
	}

	public void setAction(int action) {
		setMode(action);
	}

	public void setRepeatCount(int count) {
		setRepeat(count);
	}

	public void setFontColor(int color) {
		setColor(color);
	}

	public void setFontSize(int size) {
		setSize(size);
	}

	public void setTextAttr(int attr) {
		setFontStyle(attr);
	}

	public void setHorizontalAlign(int align) {
		setAlign(align);
	}

	/**
	 * The frame flag is kept in hasBorder, the same field setEnabled writes.
	 */
	public void setFrameEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	public void setOffset(int value) { offset = value; }
	public void setLeft(int value) { left = value; }
	public void setTop(int value) { top = value; }
	public void setWidth(int value) { screenWidth = value; }
	public void setHeight(int value) { screenHeight = value; }
	public void setMode(int value) { playType = value; }
	public void setSpeed(int value) { speed = value; }
	public void setStayTime(int value) { stayTime = value; }
	public void setRepeat(int value) { repeat = value; }
	public void setClear(int value) { clear = value; }
	public void setPageType(int value) { pageType = value; }
	public void setStep(int value) { step = value; }
	public void setColor(int value) { textColor = value; }
	public void setFont(int value) { fontType = value; }
	public void setSize(int value) { fontSizeIndex = value; }
	public void setFontStyle(int value) { fontStyle = value; }
	public void setAlign(int value) { horizontalAlign = value; }
	public void setVerticalAlign(int value) { verticalAlign = value; }
	public void setFontRotate(int value) { orientation = value; }
	public void setEnabled(boolean value) { hasBorder = value; }
	public void setYear(int value) { year = value; }
	public void setMonth(int value) { month = value; }
	public void setDay(int value) { day = value; }
	public void setMinute(int value) { minute = value; }
	public void setMin(int value) { min = value; }
	public void setRed(int value) { red = value; }
	public void setGreen(int value) { green = value; }
	public void setBlue(int value) { blue = value; }
	public void setBgRed(int value) { bgRed = value; }
	public void setBgGreen(int value) { bgGreen = value; }
	public void setBgBlue(int value) { bgBlue = value; }
	public void setLineSpace(int value) { lineSpace = value; }
	public void setCharSpace(int value) { charSpace = value; }
	public void setBorder(int value) { border = value; }
	public void setContent(byte[] value) { content = value; }
	public void setTextBytes(byte[] value) { textBytes = value; }
	public void setFontBytes(byte[] value) { fontBytes = value; }
	public void setImageBytes(byte[] value) { imageBytes = value; }
	public void setExtraBytes(byte[] value) { extraBytes = value; }
	public void setTailBytes(byte[] value) { tailBytes = value; }
	public void setColors(int[] value) { colors = value; }
	public void setDateStyle(int value) { dateStyle = value; }
	public void setWeekStyle(int value) { weekStyle = value; }
	public void setTimeStyle(int value) { timeStyle = value; }
	public void setClockFlags(int value) { clockFlags = value; }
	public void setClockType(int value) { clockType = value; }
	public void setClockStyles(byte[] value) { clockStyles = value; }
	public void setXPositions(byte[] value) { xPositions = value; }
	public void setLinePositions(byte[] value) { linePositions = value; }
	public void setRgbColors(byte[] value) { rgbColors = value; }
	public void setHandColors(byte[] value) { handColors = value; }
	public void setHandSizes(byte[] value) { handSizes = value; }
	public void setDotStyles(int[] value) { dotStyles = value; }
}
