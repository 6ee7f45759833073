/*
 * Wraps another Packet and hands each overridden call straight to it, so setting fields on this
 * object or reading its bytes, pages, bitmaps or data acts on the wrapped packet. A caller can
 * therefore pass this object wherever a Packet is expected while the wrapped instance holds the
 * real header and data. Packet's no-argument constructor still runs for the wrapper itself, so any
 * Packet method not overridden here works on the wrapper's own inherited fields rather than on the
 * wrapped packet's.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ForwardingPacket extends Packet {
	/**
	 * The only target of delegation; it is never replaced after construction.
	 */
	private Packet packet;

	/**
	 * The argument is stored without a null check, so a null packet makes the first delegated call
	 * throw NullPointerException.
	 */
	public ForwardingPacket(Packet packet) {
		this.packet = packet;
	}

	@Override
	public void setAlign(int value) {
		this.packet.setAlign(value);
	}

	@Override
	public void setOffset(int value) {
		this.packet.setOffset(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.packet.setEnabled(enabled);
	}

	@Override
	public void setContent(byte[] bytes) {
		// Byte arrays are passed on as the same references; what the wrapped packet does with them
		// decides whether later changes by the caller show through.
		this.packet.setContent(bytes);
	}

	@Override
	public void setColors(int[] values) {
		this.packet.setColors(values);
	}

	@Override
	public byte[] getBytes() {
		// The result comes entirely from the wrapped packet, so for a ConfigPacket it is that
		// packet's getData array.
		return this.packet.getBytes();
	}

	@Override
	public int getPageCount() {
		return this.packet.getPageCount();
	}

	@Override
	public void setLeft(int value) {
		this.packet.setLeft(value);
	}

	@Override
	public void setTextBytes(byte[] bytes) {
		this.packet.setTextBytes(bytes);
	}

	@Override
	public ArrayList<Bitmap> getBitmaps() {
		return this.packet.getBitmaps();
	}

	@Override
	public void setYear(int value) {
		this.packet.setYear(value);
	}

	@Override
	public void setFontBytes(byte[] bytes) {
		this.packet.setFontBytes(bytes);
	}

	@Override
	public int getFrameSize() {
		return this.packet.getFrameSize();
	}

	@Override
	public void setMonth(int value) {
		this.packet.setMonth(value);
	}

	@Override
	public void setImageBytes(byte[] bytes) {
		this.packet.setImageBytes(bytes);
	}

	@Override
	public void setDay(int value) {
		this.packet.setDay(value);
	}

	@Override
	public void setExtraBytes(byte[] bytes) {
		this.packet.setExtraBytes(bytes);
	}

	@Override
	public void setColor(int value) {
		this.packet.setColor(value);
	}

	@Override
	public void setTailBytes(byte[] bytes) {
		this.packet.setTailBytes(bytes);
	}

	@Override
	public void setMinute(int value) {
		this.packet.setMinute(value);
	}

	@Override
	public void setMin(int value) {
		this.packet.setMin(value);
	}

	@Override
	public void setMode(int value) {
		this.packet.setMode(value);
	}

	@Override
	public void setRepeat(int value) {
		this.packet.setRepeat(value);
	}

	@Override
	public void setSpeed(int value) {
		this.packet.setSpeed(value);
	}

	@Override
	public void setSize(int value) {
		this.packet.setSize(value);
	}

	@Override
	public void setWidth(int value) {
		this.packet.setWidth(value);
	}

	@Override
	public void setHeight(int value) {
		this.packet.setHeight(value);
	}

	@Override
	protected void setHeaderWord(int value) {
		// The wrapped packet's protected method can be called here because both classes sit in the
		// same package.
		this.packet.setHeaderWord(value);
	}

	@Override
	public void setRed(int value) {
		this.packet.setRed(value);
	}

	@Override
	public void setGreen(int value) {
		this.packet.setGreen(value);
	}

	@Override
	public void setBlue(int value) {
		this.packet.setBlue(value);
	}

	@Override
	public void setBgRed(int value) {
		this.packet.setBgRed(value);
	}

	@Override
	public void setBgGreen(int value) {
		this.packet.setBgGreen(value);
	}

	@Override
	public void setBgBlue(int value) {
		this.packet.setBgBlue(value);
	}

	@Override
	public void setStayTime(int value) {
		this.packet.setStayTime(value);
	}

	@Override
	public void setLineSpace(int value) {
		this.packet.setLineSpace(value);
	}

	@Override
	public void setCharSpace(int value) {
		this.packet.setCharSpace(value);
	}

	@Override
	public void setFontStyle(int value) {
		this.packet.setFontStyle(value);
	}

	@Override
	public void setBorder(int value) {
		this.packet.setBorder(value);
	}

	@Override
	public void setTop(int value) {
		this.packet.setTop(value);
	}

	@Override
	public void setClear(int value) {
		this.packet.setClear(value);
	}

	@Override
	public void setPageType(int value) {
		this.packet.setPageType(value);
	}

	@Override
	public void setStep(int value) {
		this.packet.setStep(value);
	}

	@Override
	public void setFont(int value) {
		this.packet.setFont(value);
	}

	@Override
	public void setVerticalAlign(int value) {
		this.packet.setVerticalAlign(value);
	}

	@Override
	public void setFontRotate(int value) {
		this.packet.setFontRotate(value);
	}

	@Override
	public void setDateStyle(int value) {
		this.packet.setDateStyle(value);
	}

	@Override
	public void setWeekStyle(int value) {
		this.packet.setWeekStyle(value);
	}

	@Override
	public void setTimeStyle(int value) {
		this.packet.setTimeStyle(value);
	}

	@Override
	public void setClockFlags(int value) {
		this.packet.setClockFlags(value);
	}

	@Override
	public void setClockType(int value) {
		this.packet.setClockType(value);
	}

	@Override
	public void setClockStyles(byte[] bytes) {
		this.packet.setClockStyles(bytes);
	}

	@Override
	public void setXPositions(byte[] bytes) {
		this.packet.setXPositions(bytes);
	}

	@Override
	public void setLinePositions(byte[] bytes) {
		this.packet.setLinePositions(bytes);
	}

	@Override
	public void setRgbColors(byte[] bytes) {
		this.packet.setRgbColors(bytes);
	}

	@Override
	public void setHandColors(byte[] bytes) {
		this.packet.setHandColors(bytes);
	}

	@Override
	public void setHandSizes(byte[] bytes) {
		this.packet.setHandSizes(bytes);
	}

	@Override
	public void setDotStyles(int[] values) {
		this.packet.setDotStyles(values);
	}

	@Override
	public byte[] getData() {
		// Data and its length are both read from the wrapped packet, so they describe the same
		// buffer and not the wrapper's inherited one.
		return this.packet.getData();
	}

	@Override
	public int getDataLength() {
		return this.packet.getDataLength();
	}
}
