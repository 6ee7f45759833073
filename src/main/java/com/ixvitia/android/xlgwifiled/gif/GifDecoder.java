/*
 * Reads the whole stream into memory, then walks the GIF blocks in order: the logical screen, an
 * optional global colour table, then extensions and images until the trailer. Each image is
 * LZW-decoded and painted onto a full-screen ARGB canvas that keeps what earlier frames left. A
 * copy of the canvas is scaled to the requested size and stored as a frame linked to the one
 * before. run calls the listener once, on this thread. Frames should be read only after that call,
 * and release drops the stream and the raw bytes.
 */
package com.ixvitia.android.xlgwifiled.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF on its own thread into frames of the given size, each the whole picture as it
 * shows at that moment, and tells the listener when it is done.
 */
public class GifDecoder extends Thread {
	private InputStream in;
	private final DecodeListener listener;
	private final int width, height;
	private final ArrayList<GifFrame> frames = new ArrayList<>();
	private byte[] data;
	private int pos;

	public GifDecoder(InputStream in, DecodeListener listener, int width, int height) {
		this.in = in;
		this.listener = listener;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		try {
			decode();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the index is the number of frames decoded before the error, and those
			// frames stay readable.
			listener.onDecode(false, frames.size());
			return;
		}
		// A file with no image blocks reports failure even though parsing ended normally.
		listener.onDecode(!frames.isEmpty(), -1);
	}

	public int getFrameCount() {
		return frames.size();
	}

	public GifFrame getFrame(int index) {
		return frames.get(index);
	}

	public void release() {
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		in = null;
		data = null;
	}

	private int u8() {
		// Reading past the end of data throws ArrayIndexOutOfBoundsException, which run reports as
		// a failure.
		return data[pos++] & 0xff;
	}

	private int u16() {
		// Little-endian: the bytes 0x40 0x01 give 0x0140 = 320.
		return u8() | u8() << 8;
	}

	private int[] colorTable(int flags) {
		// The low three flag bits give the size: flags & 7 = 2 means 1 << 3 = 8 entries of three
		// bytes each, all made opaque.
		int[] table = new int[1 << ((flags & 7) + 1)];
		for (int i = 0; i < table.length; i++) {
			table[i] = 0xff000000 | u8() << 16 | u8() << 8 | u8();
		}
		return table;
	}

	/** The concatenated data sub-blocks at pos. */
	private byte[] subBlocks() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A size byte of 0 ends the run, and that terminating byte is consumed too.
		for (int size = u8(); size > 0; size = u8()) {
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	private void decode() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		data = bytes.toByteArray();
		// Only the "GIF" signature is checked; starting at 6 skips the version bytes 3-5.
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			throw new IOException("not a GIF");
		}
		pos = 6;
		int screenWidth = u16(), screenHeight = u16(), flags = u8();
		// Skips the background colour index and pixel aspect bytes, which are not used.
		pos += 2;
		int[] globalTable = (flags & 0x80) != 0 ? colorTable(flags) : null;
		// The canvas starts at 0, fully transparent, so the parts of the first frame that no image
		// covers are transparent.
		int[] screen = new int[screenWidth * screenHeight];
		int delay = 0, transparent = -1, disposal = 0;
		while (pos < data.length) {
			int block = u8();
			if (block == 0x3b) {
				break;
			} else if (block == 0x21) {
				int label = u8();
				byte[] ext = subBlocks();
				// A graphic control extension applies to the next image only; its values are reset
				// after that image.
				if (label == 0xf9 && ext.length >= 4) {
					disposal = (ext[0] >> 2) & 7;
					// The delay is stored in hundredths of a second, so 5 becomes 50 ms.
					delay = ((ext[1] & 0xff) | (ext[2] & 0xff) << 8) * 10;
					transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
				}
			} else if (block == 0x2c) {
				int left = u16(), top = u16(), w = u16(), h = u16(), imageFlags = u8();
				int[] table = (imageFlags & 0x80) != 0 ? colorTable(imageFlags) : globalTable;
				int minCodeSize = u8();
				// Exactly w*h indices are produced, and a short data stream leaves the rest at
				// index 0.
				byte[] pixels = lzw(subBlocks(), minCodeSize, w * h);
				// Saved before painting so that disposal 3 can restore the canvas as it was before
				// this image.
				int[] before = screen.clone();
				for (int i = 0; i < w * h; i++) {
					int row = i / w;
					// Interlaced images store their rows in four passes, and interlacedRow maps
					// each stored row back to its place.
					if ((imageFlags & 0x40) != 0) {
						row = interlacedRow(row, h);
					}
					int x = left + i % w, y = top + row, index = pixels[i] & 0xff;
					// A transparent index leaves the pixel below it, and pixels outside the screen
					// or beyond the colour table are dropped.
					if (index != transparent && x < screenWidth && y < screenHeight && index < table.length) {
						screen[y * screenWidth + x] = table[index];
					}
				}
				// createBitmap copies the canvas array, so later painting does not change stored
				// frames.
				Bitmap frame = Bitmap.createBitmap(screen, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
				GifFrame gifFrame = new GifFrame(Bitmap.createScaledBitmap(frame, width, height, true), delay);
				if (!frames.isEmpty()) {
					frames.get(frames.size() - 1).next = gifFrame;
				}
				frames.add(gifFrame);
				// Disposal 2 clears this image's area to transparent for the next frame, disposal
				// 3 brings back the saved canvas, and any other value keeps the picture.
				if (disposal == 2) {
					for (int y = top; y < top + h && y < screenHeight; y++) {
						for (int x = left; x < left + w && x < screenWidth; x++) {
							screen[y * screenWidth + x] = 0;
						}
					}
				} else if (disposal == 3) {
					screen = before;
				}
				delay = 0;
				transparent = -1;
				disposal = 0;
			} else {
				throw new IOException("bad block " + block);
			}
		}
	}

	/** The row of the picture that stored row n of an interlaced image stands for. */
	private static int interlacedRow(int n, int h) {
		// The passes start at rows 0, 4, 2 and 1, with steps of 8, 8, 4 and 2. With h = 10, the
		// passes hold rows 0 and 8, then 4, then 2 and 6, then 1, 3, 5, 7 and 9, so stored row 3
		// maps to row 2.
		int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
		for (int pass = 0; pass < 4; pass++) {
			int rows = (h - starts[pass] + steps[pass] - 1) / steps[pass];
			if (n < rows) {
				return starts[pass] + n * steps[pass];
			}
			n -= rows;
		}
		return n;
	}

	private static byte[] lzw(byte[] in, int minCodeSize, int count) {
		byte[] out = new byte[count];
		// Codes below clear are literal colour indices, clear resets the table and end stops
		// decoding. With minCodeSize 2, clear is 4, end is 5 and new codes start at 6.
		int clear = 1 << minCodeSize, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		// The stack holds a string in reverse order. 4097 slots fit the longest chain plus the
		// extra first byte added when a code is not yet in the table.
		byte[] stack = new byte[4097];
		int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
		int bits = 0, bitCount = 0, o = 0;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		for (int b = 0; b < in.length && o < count; ) {
			// Codes are packed least significant bit first, so each new byte is added above the
			// bits still pending.
			while (bitCount < codeSize && b < in.length) {
				bits |= (in[b++] & 0xff) << bitCount;
				bitCount += 8;
			}
			if (bitCount < codeSize) {
				break;
			}
			int code = bits & ((1 << codeSize) - 1);
			bits >>>= codeSize;
			bitCount -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code, and the first after a clear, is a literal with no prefix: it is
			// written out and becomes old without adding a table entry.
			if (old == -1) {
				out[o++] = suffix[code];
				old = first = code;
				continue;
			}
			int top = 0, c = code;
			// A code not yet in the table stands for the previous string plus that string's first
			// byte.
			if (code >= next) {
				stack[top++] = (byte) first;
				c = old;
			}
			while (c >= clear) {
				stack[top++] = suffix[c];
				c = prefix[c];
			}
			first = suffix[c] & 0xff;
			stack[top++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// The code width grows when next reaches the limit of the current width, up to 12
				// bits. At 4096 the table stops growing until a clear code arrives.
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			// Output stops at count, so any data after the last pixel is ignored.
			while (top > 0 && o < count) {
				out[o++] = stack[--top];
			}
			old = code;
		}
		return out;
	}
}
