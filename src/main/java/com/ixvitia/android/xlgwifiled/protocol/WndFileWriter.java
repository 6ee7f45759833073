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

/**
 * Builds the window-file header block in buffer and appends every packet's data to the video cache
 * file, recording where each window's data starts.
 */
public class WndFileWriter {

	/**
	 * One 20-byte window record: offset 0-3, left 4-5, top 6-7, width 8-9, height 10-11, border
	 * colour 12-15, type 16, move mode 17, speed 18. Byte 19 is never written and stays 0.
	 */
	private static class WndEntry {
		private byte[] data = new byte[20];

		byte[] getBytes() {
			return data;
		}

		void setBorderMoveMode(byte bml) {
			data[17] = bml;
		}

		/**
		 * Geometry setters keep only the low 16 bits of the value.
		 */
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

		void setBorderType(byte v) {
			data[16] = v;
		}

		public void setWndOffset(int wndOffset) {
			System.arraycopy(ByteUtils.intToBytes(wndOffset), 0, data, 0, 4);
		}

		void setBorderMoveSpeed(byte bms) {
			data[18] = bms;
		}
	}

	/**
	 * Header area is 216 bytes; the 2560 bytes after it hold up to 128 window records of 20 bytes.
	 * Record 3, for example, starts at 216 + 3 * 20 = 276.
	 */
	private byte[] buffer = new byte[216 + 32 * 80];
	private byte[] extraData;
	private int totalSize;
	private int maxSize;

	/**
	 * offset is added to every window offset, so offsets count from where the appended data will
	 * sit. If an IOException occurs it is only printed: totalSize stays 0 and later offsets stay
	 * 0.
	 */
	public WndFileWriter(ArrayList<ForwardingPacket> pkgList,
			DisplayConfig config, int offset) {
		applyHeader(config);
		applyDisplay(config);
		int count = pkgList.size();
		int wndCount = config.windowList.size();
		int[] sizes = new int[wndCount];
		int[] wndOffset = new int[wndCount];
		int where = 0;
		int len = offset;

		try {
			File file = new File(ProgramBuilder.videoCachePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Opened in append mode, so data already in the cache file is kept ahead of these
			// packets.
			FileOutputStream fos = new FileOutputStream(file, true);
			for (int n = 0; n < count; ++n) {
				ForwardingPacket pe = pkgList.get(n);
				byte[] data = pe.getData();
				fos.write(data);
				fos.flush();
				where += pe.getDataLength();
				// sizes[0] counts finished windows. The current window's slot is rewritten with
				// the same start on every packet until a packet whose first byte is 0 closes that
				// window. Example: offset 100 and lengths 30, 20 (first byte 0), 40 give window 0
				// the value 100 and window 1 the value 150.
				wndOffset[sizes[0]] = len;
				int size = pe.getFrameSize();
				if (size > maxSize) {
					maxSize = size;
				}
				if (data[0] == 0) {
					len = where + offset;
					++sizes[0];
				}

			}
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
			if (wnd.frameEnable == 1) {
				int bc = wnd.borderColor;
				// Number of colour indexes a random border may use: 7 for colorType 3, 3 for
				// colorType 2, otherwise 1.
				int cc = LedApplication.colorType == 3 ? 7
						: LedApplication.colorType == 2 ? 3 : 1;
				if (bc == 0) {
					// A border colour of 0 means pick one at random from 1 to cc.
					bc = new Random().nextInt(cc) + 1;
				}
				int rgb = ColorUtil.resolveColor(bc, true);
				byte r = (byte) Color.red(rgb);
				byte g = (byte) Color.green(rgb);
				byte b = (byte) Color.blue(rgb);
				byte a = 1;

				entries[i].setBorderColor(new byte[] { r, g, b, a });
				entries[i].setBorderType((byte) wnd.borderType);
				entries[i].setBorderMoveMode((byte) wnd.borderMoveMode);
				entries[i].setBorderMoveSpeed((byte) wnd.borderMoveSpeed);
				// The border takes one pixel on every side. Left 0 and width 64 become left 1 and
				// width 62.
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
	 * Writes each value as a 16-bit short, two bytes apart, starting at index.
	 */
	private void writeShorts(int[] values, int index) {
		int length = values.length;

		for (int i = 0; i < length; ++i) {
			System.arraycopy(ByteUtils.shortToBytes((short) values[i]), 0,
					buffer, index + i * 2, 2);
		}
	}

	private void applyHeader(DisplayConfig displayContent) {
		setEffect(displayContent.playMode);
		writeVersion(displayContent.playTime);
		// 最高位为1时写入默认值
		if ((displayContent.startDate & 0x80000000) == 0) {
			writeStartTime(displayContent.startDate);
			writeEndTime(displayContent.endDate);
		} else {
			writeStartTime(0);
			writeEndTime(-1);
		}
		if ((displayContent.startTime & 0x80000000) == 0) {
			writePauseTime(displayContent.startTime);
			writeDuration(displayContent.endTime);
		} else {
			writePauseTime(0);
			writeDuration(-1);
		}

		if ((displayContent.weekMask & 0x80) == 0) {
			setDirection(displayContent.weekMask);
		} else {
			setDirection(0xFF);
		}
	}

	public void setDirection(int direction) {
		buffer[3] = (byte) direction;
	}

	public void setEffect(int effect) {
		buffer[2] = (byte) effect;
	}

	public void writeDuration(int duration) {
		System.arraycopy(ByteUtils.intToBytes(duration), 0, buffer, 16, 4);
	}

	private void writeEndTime(int endTime) {
		System.arraycopy(ByteUtils.intToBytes(endTime), 0, buffer, 8, 4);
	}

	public byte[] getExtraData() {
		return extraData;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void writePauseTime(int pauseTime) {
		System.arraycopy(ByteUtils.intToBytes(pauseTime), 0, buffer, 12, 4);
	}

	public void setLoop(int loop) {
		buffer[20] = (byte) loop;
	}

	public void writeTimeout(int timeoutTime) {
		System.arraycopy(ByteUtils.intToBytes(timeoutTime), 0, buffer, 28, 4);
	}

	private void writeOffsets(int[] values) {
		writeShorts(values, 24);
	}

	private void writeWndEntries(WndEntry[] entires) {
		int len = entires.length;
		for (int i = 0; i < len; ++i) {
			byte[] data = entires[i].getBytes();
			System.arraycopy(data, 0, buffer, 216 + i * data.length,
					data.length);
		}
	}

	/**
	 * Fills bytes 20-215 only when the program border is on. extraData is never left null.
	 */
	private void applyDisplay(DisplayConfig content) {
		if (content.programBorderCheck == 1) {
			int loop = content.programBorderMoveMode;
			int align = content.programBorderMoveStep;

			int font = ColorPalette.moveSpeeds[content.programBorderMoveSpeed];
			int bitmapMode = ColorPalette.borderWidths[content.programBorderGraphic];

			setLoop(loop);
			setAlignment(align);
			setFont(font);

			ImageUtils.loadAllImages();
			// In full-colour mode byte 24 holds the colour mode, the font size is fixed at 16 and
			// the image travels as BGRA bytes in extraData. Otherwise bitmapMode goes into the
			// font-size byte and six word groups are written from byte 24 onward.
			if (LedApplication.fullColorMode) {
				setFontSize(16);
				setColorMode(bitmapMode);
				extraData = LedBitmapEncoder.toBgraBytes(LedApplication.borderGraphics
						.get(content.programBorderGraphic));
			} else {
				extraData = new byte[0];
				setFontSize(bitmapMode);
				int[][] arrays = LedBitmapEncoder.toBitmapWords(
						LedApplication.borderGraphics.get(content.programBorderGraphic), bitmapMode, false);
				writeOffsets(arrays[0]);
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

	/**
	 * The word groups are 32 bytes (16 shorts) apart: B at 56, C at 88, D at 120, E at 152, F at
	 * 184. A full group F ends at 216, where the window records begin.
	 */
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

	private void writeVersion(int version) {
		System.arraycopy(ByteUtils.shortToBytes((short) version), 0, buffer, 0,
				2);
	}

	private void writeStartTime(int startTime) {
		System.arraycopy(ByteUtils.intToBytes(startTime), 0, buffer, 4, 4);
	}

	public void setColorMode(int mode) {
		buffer[24] = (byte) mode;
	}

	public void setAlignment(int align) {
		buffer[22] = (byte) align;
	}

	private void setFont(int font) {
		buffer[21] = (byte) font;
	}

	public void setFontSize(int size) {
		buffer[23] = (byte) size;
	}

}
