/*
 * Builds a 216-byte program header plus a table of 20-byte window entries, and appends each
 * window's packet data to the video cache file. The constructor fills the schedule bytes, then the
 * program border bytes, then streams the packets to disk while noting where each window's data
 * starts. It packs one entry per window after the header last. Callers read the table with
 * getBuffer, the appended byte count with getTotalSize, the largest frame with getMaxSize and the
 * border image bytes with getExtraData.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import android.graphics.Color;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.program.ProgramBuilder;
import com.ixvitia.android.xlgwifiled.bean.DisplayConfig;
import com.ixvitia.android.xlgwifiled.bean.WndInfoBean;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.LedBitmapEncoder;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;
import com.ixvitia.android.xlgwifiled.text.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class WndFileWriter {

	/**
	 * One window record: bytes 0-3 data offset, 4-11 left, top, width and height as shorts, 12-15
	 * border colour, 16 border type, 17 move mode, 18 move speed; byte 19 is never written and
	 * stays 0.
	 */
	private static class WndEntry {
		private byte[] data = new byte[20];

		byte[] getBytes() {
			return data;
		}

		void setBorderMoveMode(byte mode) {
			data[17] = mode;
		}

		public void setHeight(int height) {
			System.arraycopy(ByteUtils.shortToBytes((short) height), 0, data,
					10, 2);
		}

		public void setTop(int top) {
			System.arraycopy(ByteUtils.shortToBytes((short) top), 0, data, 6, 2);
		}

		public void setLeft(int left) {
			System.arraycopy(ByteUtils.shortToBytes((short) left), 0, data, 4, 2);
		}

		public void setWidth(int width) {
			System.arraycopy(ByteUtils.shortToBytes((short) width), 0, data, 8,
					2);
		}

		void setBorderColor(byte[] bytes) {
			System.arraycopy(bytes, 0, data, 12, 4);
		}

		void setBorderType(byte type) {
			data[16] = type;
		}

		public void setWndOffset(int wndOffset) {
			System.arraycopy(ByteUtils.intToBytes(wndOffset), 0, data, 0, 4);
		}

		void setBorderMoveSpeed(byte speed) {
			data[18] = speed;
		}
	}

	/**
	 * 216 header bytes followed by room for 128 window entries, since 32 * 80 = 2560 = 128 * 20.
	 */
	private byte[] buffer = new byte[216 + 32 * 80];
	/**
	 * Border image bytes in full-colour mode, otherwise an empty array; applyDisplay sets it.
	 */
	private byte[] extraData;
	/**
	 * Sum of getDataLength over the appended packets, not counting offset.
	 */
	private int totalSize;
	/**
	 * Largest getFrameSize seen; stays 0 when there are no packets.
	 */
	private int maxSize;

	public WndFileWriter(ArrayList<ForwardingPacket> packets,
			DisplayConfig config, int offset) {
		// The header goes in first; its border groups end at byte 216, where the window entries
		// begin.
		applyHeader(config);
		applyDisplay(config);
		int count = packets.size();
		int wndCount = config.windowList.size();
		int[] sizes = new int[wndCount];
		int[] wndOffset = new int[wndCount];
		int where = 0;
		int wndStart = offset;

		try {
			File file = new File(ProgramBuilder.videoCachePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// The stream appends, so these packets land after whatever the cache file already
			// holds; offset is added to every recorded window start.
			FileOutputStream fos = new FileOutputStream(file, true);
			for (int n = 0; n < count; ++n) {
				ForwardingPacket packet = packets.get(n);
				byte[] data = packet.getData();
				fos.write(data);
				fos.flush();
				where += packet.getDataLength();
				// sizes[0] counts finished windows. Each packet records the current window's
				// start, and a packet whose first byte is 0 ends that window, so the next window
				// starts after it. With offset 100 and lengths 10, 20, 5 where only the second
				// begins with 0, window 0 starts at 100, then wndStart becomes 30 + 100 = 130 and
				// window 1 starts at 130.
				wndOffset[sizes[0]] = wndStart;
				int size = packet.getFrameSize();
				if (size > maxSize) {
					maxSize = size;
				}
				if (data[0] == 0) {
					wndStart = where + offset;
					++sizes[0];
				}

			}
			// Reached only when every write succeeded; after an IOException totalSize stays 0.
			totalSize = where;
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Logger.debug("TAG", "wndOffset=" + Arrays.toString(wndOffset));

		// 给每个窗口赋值（包括位置，边框，边框颜色及显示文件偏移位置）
		WndEntry[] entries = new WndEntry[wndCount];
		for (int i = 0; i < wndCount; ++i) {
			entries[i] = new WndEntry();
			entries[i].setWndOffset(wndOffset[i]);
			WndInfoBean wnd = config.windowList.get(i);
			// With any other value, bytes 12-18 stay 0 and the window keeps its full size.
			if (wnd.frameEnable == 1) {
				int borderColor = wnd.borderColor;
				// Number of colours to pick from: 7 for colorType 3, 3 for colorType 2 and 1
				// otherwise, so a random pick is always 1 in the last case.
				int colorCount = LedApplication.colorType == 3 ? 7
						: LedApplication.colorType == 2 ? 3 : 1;
				if (borderColor == 0) {
					// A border colour of 0 means pick one at random from 1 to colorCount.
					borderColor = new Random().nextInt(colorCount) + 1;
				}
				int rgb = ColorUtil.resolveColor(borderColor, true);
				byte r = (byte) Color.red(rgb);
				byte g = (byte) Color.green(rgb);
				byte b = (byte) Color.blue(rgb);
				// The fourth colour byte is fixed at 1 rather than taken from rgb.
				byte a = 1;

				entries[i].setBorderColor(new byte[] { r, g, b, a });
				entries[i].setBorderType((byte) wnd.borderType);
				entries[i].setBorderMoveMode((byte) wnd.borderMoveMode);
				entries[i].setBorderMoveSpeed((byte) wnd.borderMoveSpeed);
				// Insets by one on each side so content sits inside the border: 0,0,64,32 becomes
				// 1,1,62,30.
				entries[i].setLeft(wnd.left + 1);
				entries[i].setTop(wnd.top + 1);
				entries[i].setWidth(wnd.width - 2);
				entries[i].setHeight(wnd.height - 2);
			} else {
				entries[i].setLeft(wnd.left);
				entries[i].setTop(wnd.top);
				entries[i].setWidth(wnd.width);
				entries[i].setHeight(wnd.height);
			}
		}
		writeWndEntries(entries);

	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getTotalSize() {
		return totalSize;
	}

	/**
	 * Writes values.length shorts back to back from index, two bytes each; each value is cast to
	 * short first, so only its low 16 bits are kept.
	 */
	private void writeShorts(int[] values, int index) {
		int length = values.length;

		for (int i = 0; i < length; ++i) {
			System.arraycopy(ByteUtils.shortToBytes((short) values[i]), 0,
					buffer, index + i * 2, 2);
		}
	}

	private void applyHeader(DisplayConfig config) {
		setPlayMode(config.playMode);
		writePlayTime(config.playTime);
		// 最高位为1时写入默认值
		if ((config.startDate & 0x80000000) == 0) {
			writeStartDate(config.startDate);
			writeEndDate(config.endDate);
		} else {
			writeStartDate(0);
			writeEndDate(-1);
		}
		// Only bit 31 of startTime is tested; endTime is written as given when that bit is clear.
		if ((config.startTime & 0x80000000) == 0) {
			writeStartTime(config.startTime);
			writeEndTime(config.endTime);
		} else {
			writeStartTime(0);
			writeEndTime(-1);
		}

		// Bit 7 selects the all-days mask 0xFF; otherwise the low eight bits are stored.
		if ((config.weekMask & 0x80) == 0) {
			setWeekMask(config.weekMask);
		} else {
			setWeekMask(0xFF);
		}
	}

	public void setWeekMask(int mask) {
		buffer[3] = (byte) mask;
	}

	public void setPlayMode(int mode) {
		buffer[2] = (byte) mode;
	}

	public void writeEndTime(int endTime) {
		System.arraycopy(ByteUtils.intToBytes(endTime), 0, buffer, 16, 4);
	}

	private void writeEndDate(int endDate) {
		System.arraycopy(ByteUtils.intToBytes(endDate), 0, buffer, 8, 4);
	}

	public byte[] getExtraData() {
		return extraData;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void writeStartTime(int startTime) {
		System.arraycopy(ByteUtils.intToBytes(startTime), 0, buffer, 12, 4);
	}

	/**
	 * Header border bytes: 20 move mode, 21 move speed, 22 move step, 23 border width, 24 colour
	 * mode.
	 */
	public void setBorderMoveMode(int mode) {
		buffer[20] = (byte) mode;
	}

	/**
	 * Bytes 28-31 lie inside the range writeGroupA fills from 24, so whichever write runs later
	 * decides them.
	 */
	public void writeTimeout(int timeoutTime) {
		System.arraycopy(ByteUtils.intToBytes(timeoutTime), 0, buffer, 28, 4);
	}

	/**
	 * Groups A to F start 32 bytes apart, at 24, 56, 88, 120, 152 and 184, so each holds 16 shorts
	 * and F ends at 216.
	 */
	private void writeGroupA(int[] values) {
		writeShorts(values, 24);
	}

	private void writeWndEntries(WndEntry[] entries) {
		int len = entries.length;
		for (int i = 0; i < len; ++i) {
			byte[] data = entries[i].getBytes();
			// Entry i lands at 216 + 20 * i, so the third window (i = 2) starts at byte 256.
			System.arraycopy(data, 0, buffer, 216 + i * data.length,
					data.length);
		}
	}

	/**
	 * Fills bytes 20-215 only when the program border is on. extraData is never left null.
	 */
	private void applyDisplay(DisplayConfig config) {
		if (config.programBorderCheck == 1) {
			int moveMode = config.programBorderMoveMode;
			int moveStep = config.programBorderMoveStep;

			// Both config values are indexes into ColorPalette tables and must lie within those
			// arrays.
			int moveSpeed = ColorPalette.moveSpeeds[config.programBorderMoveSpeed];
			int borderWidth = ColorPalette.borderWidths[config.programBorderGraphic];

			setBorderMoveMode(moveMode);
			setBorderMoveStep(moveStep);
			setBorderMoveSpeed(moveSpeed);

			// Runs before borderGraphics is read below.
			ImageUtils.loadAllImages();
			// In full-colour mode the border-width byte is fixed at 16, byte 24 gets the border
			// width through setColorMode and the image travels as BGRA bytes in extraData.
			// Otherwise the border width goes into its byte and six word groups are written from
			// byte 24 onward.
			if (LedApplication.fullColorMode) {
				setBorderWidth(16);
				setColorMode(borderWidth);
				extraData = LedBitmapEncoder.toBgraBytes(LedApplication.borderGraphics
						.get(config.programBorderGraphic));
			} else {
				extraData = new byte[0];
				setBorderWidth(borderWidth);
				// Six arrays are indexed, so the result must hold at least six.
				int[][] arrays = LedBitmapEncoder.toBitmapWords(
						LedApplication.borderGraphics.get(config.programBorderGraphic), borderWidth, false);
				writeGroupA(arrays[0]);
				writeGroupB(arrays[1]);
				writeGroupC(arrays[2]);
				writeGroupD(arrays[3]);
				writeGroupE(arrays[4]);
				writeGroupF(arrays[5]);
			}
		} else {
			extraData = new byte[0];
		}
	}

	private void writeGroupB(int[] values) {
		writeShorts(values, 24 + 8 * 4);
	}

	private void writeGroupC(int[] values) {
		writeShorts(values, 24 + 8 * 8);
	}

	private void writeGroupD(int[] values) {
		writeShorts(values, 24 + 8 * 12);
	}

	private void writeGroupE(int[] values) {
		writeShorts(values, 24 + 8 * 16);
	}

	private void writeGroupF(int[] values) {
		writeShorts(values, 24 + 8 * 20);
	}

	private void writePlayTime(int playTime) {
		System.arraycopy(ByteUtils.shortToBytes((short) playTime), 0, buffer, 0,
				2);
	}

	private void writeStartDate(int startDate) {
		System.arraycopy(ByteUtils.intToBytes(startDate), 0, buffer, 4, 4);
	}

	public void setColorMode(int mode) {
		buffer[24] = (byte) mode;
	}

	public void setBorderMoveStep(int step) {
		buffer[22] = (byte) step;
	}

	private void setBorderMoveSpeed(int speed) {
		buffer[21] = (byte) speed;
	}

	public void setBorderWidth(int width) {
		buffer[23] = (byte) width;
	}

}
