/*
 * Builds a fixed-size configuration packet whose header holds the values given to the setters. The
 * constructor sizes header and data from the inherited headerSize and dataSize. Each setter that
 * writes the header first records the value through the superclass and then fills a fixed slot:
 * offset in bytes 0–3, left in 4–5, year through repeat one byte each in 6–13, and the header word
 * in 14–15.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.graphics.Bitmap;

import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;

import java.util.ArrayList;

public class ConfigPacket extends Packet {

	public ConfigPacket() {
		super();
		this.header = new byte[headerSize];
		this.data = new byte[dataSize];
	}

	@Override
	public void setOffset(int offset) {
		super.setOffset(offset);
		// Copies exactly four bytes, so arraycopy throws if intToBytes returns a shorter array.
		System.arraycopy(ByteUtils.intToBytes(offset), 0, this.header, 0, 4);
	}

	@Override
	public byte[] getBytes() {
		// Returns whatever getData returns; the header filled by the setters is not joined to it
		// here.
		return getData();
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public void setLeft(int left) {
		super.setLeft(left);
		System.arraycopy(ByteUtils.shortToBytes((short) left), 0, this.header,
				4, 2);
	}

	@Override
	public ArrayList<Bitmap> getBitmaps() {
		return null;
	}

	@Override
	public void setYear(int year) {
		super.setYear(year);
		// The byte cast keeps only the low eight bits, so a year of 2024 (0x7E8) is stored as
		// 0xE8.
		header[6] = (byte) (year);
	}

	@Override
	public int getFrameSize() {
		return 0;
	}

	@Override
	public void setMonth(int month) {
		super.setMonth(month);
		header[7] = (byte) (month);
	}

	@Override
	public void setDay(int day) {
		super.setDay(day);
		header[8] = (byte) (day);
	}

	@Override
	public void setColor(int colorIndex) {
		super.setColor(colorIndex);
		// Stores the palette's code for the index, not the index itself; an index outside
		// colorCodes throws ArrayIndexOutOfBoundsException.
		header[9] = (byte) ColorPalette.colorCodes[colorIndex];
	}

	@Override
	public void setMinute(int minute) {
		super.setMinute(minute);
		header[10] = (byte) (minute);
	}

	@Override
	public void setMin(int min) {
		super.setMin(min);
		header[11] = (byte) (min);
	}

	@Override
	public void setMode(int mode) {
		super.setMode(mode);
		header[12] = (byte) (mode);
	}

	@Override
	public void setRepeat(int repeat) {
		super.setRepeat(repeat);
		header[13] = (byte) (repeat);
	}

	@Override
	public void setSpeed(int speed) {
		// Speed, size and the colour setters below only update the superclass and write nothing
		// into this header.
		super.setSpeed(speed);
	}

	@Override
	public void setSize(int size) {
		super.setSize(size);
	}

	@Override
	protected void setHeaderWord(int value) {
		// The short cast keeps the low 16 bits of value for header bytes 14–15.
		System.arraycopy(ByteUtils.shortToBytes((short) value), 0, this.header,
				14, 2);
	}

	@Override
	public void setRed(int r) {
		super.setRed(r);
	}

	@Override
	public void setGreen(int g) {
		super.setGreen(g);
	}

	@Override
	public void setBlue(int b) {
		super.setBlue(b);
	}

	@Override
	public void setBgRed(int bg_r) {
		super.setBgRed(bg_r);
	}

	@Override
	public void setBgGreen(int bg_g) {
		super.setBgGreen(bg_g);
	}

	@Override
	public void setBgBlue(int bg_b) {
		super.setBgBlue(bg_b);
	}
}
