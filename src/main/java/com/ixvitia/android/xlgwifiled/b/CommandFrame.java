/*
 * Builds request frames for the controller and extracts the data from reply frames, leaving the
 * byte layout to Packet. An object keeps the fields given at construction, and each to… or
 * …Command method frames them with a different request code, so one object can produce several
 * requests. The two-argument constructor leaves kind and property at 0 and data null, which gives
 * an empty payload.
 */
package com.ixvitia.android.xlgwifiled.b;

import com.ixvitia.android.xlgwifiled.program.Packet;

/**
 * One request to the controller, framed as program.Packet lays frames out: the request code in
 * the protocol byte, the data kind (0 the binary panel block, other values the XML or JSON forms
 * of series B and C) in the page type byte, and the panel id in the file id slot, which the
 * controller echoes in its reply. Replies come unmasked, with the result code in byte 3. A reply
 * frame's first byte, the low byte of its length, is never '#', which would make network.LedSocket
 * take it for a text reply: the controller adds a space to data that would give such a length.
 */
public class CommandFrame {
	public static final byte VERSION = 0x01;
	public static final byte READ = 0x02;
	public static final byte WRITE = 0x03;
	public static final byte TIME = 0x04;
	public static final byte JSON_READ = 0x05;
	public static final byte CLEAR_SCREEN = 0x06;
	public static final byte WIFI_SET = 0x07;
	public static final byte WIFI_QUERY = 0x08;

	private byte ctp;
	private byte kind;
	private byte property;
	private int deviceId;
	private byte[] data;

	public CommandFrame() {
	}

	public CommandFrame(byte ctp, int deviceId) {
		this(ctp, (byte) 0, (byte) 0, deviceId, null);
	}

	public CommandFrame(byte ctp, byte kind, byte property, int deviceId, byte[] data) {
		this.ctp = ctp;
		this.kind = kind;
		this.property = property;
		this.deviceId = deviceId;
		this.data = data;
	}

	private byte[] build(byte request) {
		// Null data is framed as an empty payload of length 0 rather than being passed as a null
		// length.
		int length = data == null ? 0 : data.length;
		// A new Packet is built on each call, so repeated calls return separate arrays.
		return new Packet(ctp, request, kind, property, deviceId, data, length).getFrame();
	}

	public byte[] toVersionRequest() {
		return build(VERSION);
	}

	public byte[] toReadRequest() {
		return build(READ);
	}

	public byte[] toJsonReadRequest() {
		return build(JSON_READ);
	}

	public byte[] toDataBytes() {
		return build(WRITE);
	}

	public byte[] toTimeBytes() {
		return build(TIME);
	}

	public byte[] clearScreenCommand() {
		return build(CLEAR_SCREEN);
	}

	public byte[] setWifiCommand() {
		return build(WIFI_SET);
	}

	public byte[] queryWifiCommand() {
		return build(WIFI_QUERY);
	}

	/**
	 * The data of a reply frame: what lies between its 8-byte header and 4-byte trailer.
	 */
	public byte[] extractPayload(byte[] reply) {
		// The whole array length is passed as the frame length, so reply should hold a single
		// frame with nothing after it.
		return new Packet(reply, reply.length).getPayload();
	}
}
