/*
 * Packs PageGroups into one program file. The constructor lays out all the bytes at once, and the
 * getters return the control block, the joined page data and a new zero-filled tail.
 */
package com.ixvitia.android.xlgwifiled.program;

import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.program.page.PageGroup;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The program file, in three parts sent one after the other. The control part is a 0x80-byte
 * head holding the program count in bytes 0-1, then the file offset of each program (4 bytes
 * each). Then come the programs, each its 444-byte header and its pages (PageGroup) followed by
 * 444 reserved zero bytes; the reserve of the last program is the tail. These are the offsets
 * ProgramBuilder gives each program's windows.
 */
public class Program {
	private static final int RESERVED = 444;
	private final byte[] control;
	private final byte[] pages;

	public Program(List<PageGroup> groups) {
		int count = groups.size();
		control = new byte[0x80 + count * 4];
		System.arraycopy(ByteUtils.shortToBytes((short) count), 0, control, 0, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				// The reserve goes before every program but the first, so the last program's
				// reserve is left for getTailBytes.
				out.write(new byte[RESERVED], 0, RESERVED);
			}
			// Offsets count from the start of the file, control block included. Example with two
			// 600-byte groups: control is 0x88 = 136 bytes, so program 0 is at 136 and program 1
			// at 136 + 600 + 444 = 1180.
			System.arraycopy(ByteUtils.intToBytes(control.length + out.size()), 0, control, 0x80 + i * 4, 4);
			// group is copied at once, because buildPacket hands back the same buffer on every
			// call.
			byte[] group = groups.get(i).buildPacket();
			out.write(group, 0, group.length);
		}
		pages = out.toByteArray();
	}

	public byte[] getControlBytes() {
		return control;
	}

	public byte[] getPageBytes() {
		return pages;
	}

	public byte[] getTailBytes() {
		return new byte[RESERVED];
	}
}
