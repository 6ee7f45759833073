/*
 * Builds one program's 444-byte header and its page bytes from the editor's DisplayConfig and the
 * already encoded window packets. The constructor does all the work in order: play settings, the
 * program border tables, two passes over the packets that give each one its chained offset and
 * then collect its bytes, and finally the window entries and border words. buildPacket then joins
 * header and pages, which Program lays out one program after another. ImageUtils and
 * LedApplication.borderGraphics supply the border graphic.
 */
package com.ixvitia.android.xlgwifiled.program.page;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bean.DisplayConfig;
import com.ixvitia.android.xlgwifiled.bean.WndInfoBean;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.LedBitmapEncoder;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;
import com.ixvitia.android.xlgwifiled.protocol.ForwardingPacket;
import com.ixvitia.android.xlgwifiled.text.ImageUtils;

import java.util.ArrayList;

/**
 * 组装节目头部与页面数据
 */
public class PageGroup {

    /**
     * The setters write into this array in place, and buildPacket reads it when called, so setter
     * calls made after the constructor change what is sent.
     */
    private byte[] header; // 头部
    /**
     * The bytes of every packet, in list order; they start right after the header in buildPacket's
     * output.
     */
    private byte[] pageData; // 需要发送的数据
    /**
     * The largest frame size reported by any packet, or 0 when there are no packets.
     */
    private int maxFrameSize;
    /**
     * Sized once, to the header plus the page data, and filled by buildPacket.
     */
    private byte[] output;

    /**
     * The header is a fixed 444 bytes: settings at 0-19, border settings at 20-23, six 32-byte tables
     * at 24-215, 12-byte window entries at 216-407 and extra data at 408-443. startOffset is the
     * position recorded for the first window.
     */
    public PageGroup(ArrayList<ForwardingPacket> packets, DisplayConfig config, int startOffset) {
        header = new byte[444];

        // 播放方式、播放时长、起止日期、起止时间、星期
        applyGlobalSettings(config);
        // 节目边框
        applyFrameLayout(config);

        // windowCount counts packets and entryCount counts windows; several packets can belong to
        // one window.
        int windowCount = packets.size();
        int entryCount = config.windowList.size();
        int[] offset = new int[entryCount];

        // 组合图片数据
        int index = 0;
        int windowStart = startOffset; // 起始偏移
        // len sums the bytes of all packets so far, and the offsets are startOffset plus this sum.
        int len = 0;
        // A packet whose first byte is nonzero gets the position just past its own bytes. A packet
        // starting with 0 closes the current window, and the next window starts after it. For
        // example, with startOffset=100 and lengths 10 (nonzero), 20 (zero) and 30 (zero), packet 0 gets
        // 110, window 0 starts at 100 and window 1 at 130. Every packet must return at least one
        // byte. A packet that follows the entryCount-th zero-led packet throws
        // ArrayIndexOutOfBoundsException. Windows that receive no packets keep offset 0.
        for (int i = 0; i < windowCount; i++) {
            byte[] tmp = packets.get(i).getBytes();
            len += tmp.length;
            // Every packet of a window writes the same start here, so the last write for a window
            // keeps its first packet's position.
            offset[index] = windowStart;
            if (tmp[0] == 0) {
                windowStart = startOffset + len;
                index++;
            } else {
                packets.get(i).setOffset(startOffset + len);
            }

            // The frame size is tracked for every packet, whatever its first byte.
            int size = packets.get(i).getFrameSize();
            if (maxFrameSize < size) {
                maxFrameSize = size; // 记录下最大的帧大小
            }
        }

        // 拼接数据
        pageData = new byte[len];
        int pos = 0; // 位置移动
        // pageData was sized from the first pass, so each getBytes must return the same length
        // again. Copying only after every setOffset lets packets include their chained offsets.
        for (int i = 0; i < windowCount; i++) {
            byte[] tmp = packets.get(i).getBytes();
            System.arraycopy(tmp, 0, pageData, pos, tmp.length);
            pos += tmp.length;
        }

        // 头部信息转换为字节信息
        WindowEntry[] winInfo = new WindowEntry[entryCount]; // 窗口信息
        // Holds two fixed words at 0-3, then one 2-byte border word per window at 4 + i*2. 36
        // bytes fit 16 windows, and a 17th framed window throws here. Unframed windows keep border
        // word 0.
        byte[] data = new byte[36];
        int wndType = 0x5a01;
        // The two fixed words are written at bytes 0-3 of this block whatever the windows hold,
        // ahead of the per-window words.
        System.arraycopy(ByteUtils.shortToBytes((short) wndType), 0, data, 0, 2);
        wndType = 0x0001;
        System.arraycopy(ByteUtils.shortToBytes((short) wndType), 0, data, 2, 2);
        for (int i = 0; i < entryCount; i++) {
            // Entry i takes offset[i], so windowList must be in the same order as the windows the
            // packets were grouped into.
            WndInfoBean bean = config.windowList.get(i);
            WindowEntry entry = new WindowEntry();
            winInfo[i] = entry;
            // 程序文件偏移
            entry.setOffset(offset[i]);
            entry.setLeft(bean.left);
            entry.setTop(bean.top);
            entry.setWidth(bean.width);
            entry.setHeight(bean.height);
            // 边框信息
            if (bean.frameEnable == 1) {

                // A border color is used only when its top byte is 0. Any other value becomes 0;
                // for example, 0xFF00FF00 becomes 0.
                int alpha = (bean.borderColor >> 24) & 0xFF;
                int borderColor = alpha == 0 ? bean.borderColor : 0x00000000;
                // The border word combines the border type code, move mode, speed and colour
                // through LedBitmapEncoder.
                int border = LedBitmapEncoder.buildControlWord(
                        ColorPalette.borderTypes[bean.borderType], bean.borderMoveMode,
                        bean.borderMoveSpeed, borderColor);
                // Only the first two bytes produced by intToBytes are kept.
                System.arraycopy(ByteUtils.intToBytes(border), 0, data,
                        4 + i * 2, 2);
            }
        }

        // 写入窗体信息进去
        writeWindowEntries(winInfo);
        // 写入边框控制字
        setExtraData(data);

        // 分配空间存储
        output = new byte[len + 444];
    }

    /**
     * 保存全局设置
     */
    private void applyGlobalSettings(DisplayConfig config) {
        // Play mode goes to byte 2 and play time to bytes 0-1.
        setPlayMode(config.playMode);
        setPlayTime(config.playTime);
        // A start date with the sign bit set selects 0 and -1 instead of the configured range, and
        // a start time does the same for itself and the end time. A week mask with bit 7 set, such
        // as 0xff, becomes 255.
        if ((config.startDate & 0x80000000) == 0) {
            // Example: a start date of 19000 days keeps the configured range, while a start date
            // of 0x80000000 writes 0 and -1 whatever end date is set.
            setStartDate(config.startDate);
            setEndDate(config.endDate);
        } else {
            setStartDate(0);
            setEndDate(-1);
        }
        if ((config.startTime & 0x80000000) == 0) {
            setStartTime(config.startTime);
            setEndTime(config.endTime);
        } else {
            setStartTime(0);
            setEndTime(-1);
        }
        if ((config.weekMask & 0x80) == 0) {
            setWeekMask(config.weekMask);
        } else {
            setWeekMask(255);
        }
    }

    /**
     * 节目边框：移动方式、速度、步长、宽度及边框图形
     */
    private void applyFrameLayout(DisplayConfig config) {
        // When the program border is off, bytes 20-215 stay 0. The graphic must be a valid index
        // into borderWidths and borderGraphics, and toBitmapWords must return at least six rows.
        if (config.programBorderCheck == 1) {
            // 边框移动方式
            int moveMode = config.programBorderMoveMode;
            // 边框移动步长
            int moveStep = config.programBorderMoveStep;
            // 边框移动速度
            int moveSpeed = ColorPalette.moveSpeeds[config.programBorderMoveSpeed];
            // 边框宽度
            int borderWidth = ColorPalette.borderWidths[config.programBorderGraphic];

            // Bytes 20-23 take mode, speed, step and width; the speed written is the palette code,
            // not the spinner position.
            setBorderMoveMode(moveMode);
            setBorderMoveStep(moveStep);
            setBorderMoveSpeed(moveSpeed);
            setBorderWidth(borderWidth);

            // Called on every build before borderGraphics is read, so the list holds the graphics
            // when it is indexed.
            ImageUtils.loadAllImages();
            // The first six arrays returned fill the six tables at 24, 56, 88, 120, 152 and 184.
            int[][] bitmapData = LedBitmapEncoder.toBitmapWords(
                    LedApplication.borderGraphics.get(config.programBorderGraphic), borderWidth, false);
            setFirstTable(bitmapData[0]);
            setSecondTable(bitmapData[1]);
            setThirdTable(bitmapData[2]);
            setFourthTable(bitmapData[3]);
            setFifthTable(bitmapData[4]);
            setSixthTable(bitmapData[5]);
        }
    }

    // 每个值以2字节写入头部指定偏移处
    private void writeShortTable(int[] values, int offset) {
        // Writes 2 bytes per value, and the table slots are 32 bytes apart, so a table of more
        // than 16 values runs into the next slot.
        int len = values.length;
        for (int i = 0; i < len; i++) {
            // Each value is cut to 16 bits. For example, values {1, 2} at offset 24 fill bytes
            // 24-27.
            System.arraycopy(ByteUtils.shortToBytes((short) values[i]), 0, header, offset + (i * 2), 2);
        }
    }

    /**
     * 播放方式，第2字节
     */
    public void setPlayMode(int mode) {
        // Single-byte fields keep only the low byte, so a mode of 256 is written as 0.
        header[2] = (byte) mode;
    }

    /**
     * 星期，第3字节
     */
    public void setWeekMask(int mask) {
        // The 255 that applyGlobalSettings passes for "any" sets every bit of this byte.
        header[3] = (byte) mask;
    }

    /**
     * 开始日期，4-8字节
     */
    public void setStartDate(int date) {
        // Dates and times take four bytes each, in ByteUtils.intToBytes byte order; the -1 of the
        // "any" case fills all four.
        System.arraycopy(ByteUtils.intToBytes(date), 0, header, 4, 4);
    }

    /**
     * 结束日期，8-12字节
     */
    public void setEndDate(int date) {
        System.arraycopy(ByteUtils.intToBytes(date), 0, header, 8, 4);
    }

    /**
     * 开始时间，12-16字节
     */
    public void setStartTime(int time) {
        System.arraycopy(ByteUtils.intToBytes(time), 0, header, 12, 4);
    }

    /**
     * 结束时间，16-20字节
     */
    public void setEndTime(int time) {
        System.arraycopy(ByteUtils.intToBytes(time), 0, header, 16, 4);
    }

    /**
     * 边框移动方式，第20字节
     */
    public void setBorderMoveMode(int mode) {
        header[20] = (byte) mode;
    }

    /**
     * 边框移动速度，第21字节
     */
    public void setBorderMoveSpeed(int speed) {

        header[21] = (byte) speed;
    }

    /**
     * 边框移动步长，第22字节
     */
    public void setBorderMoveStep(int step) {
        header[22] = (byte) step;
    }

    /**
     * 边框宽度，第23字节
     */
    public void setBorderWidth(int width) {
        // Widths in borderWidths run from 1 to 16, so they fit this byte.
        header[23] = (byte) width;
    }

    /**
     * 从偏移24开始写入
     */
    public void setFirstTable(int[] values) {
        // The six tables sit 32 bytes apart at 24, 56, 88, 120, 152 and 184, the last ending at
        // 215 just before the window entries.
        writeShortTable(values, 24);
    }

    /**
     * 从偏移56开始写入
     */
    public void setSecondTable(int[] values) {
        writeShortTable(values, 56);
    }

    /**
     * 从偏移88开始写入
     */
    public void setThirdTable(int[] values) {
        writeShortTable(values, 88);
    }

    /**
     * 从偏移120开始写入
     */
    public void setFourthTable(int[] values) {
        writeShortTable(values, 120);
    }

    /**
     * 从偏移152开始写入
     */
    public void setFifthTable(int[] values) {
        writeShortTable(values, 152);
    }

    /**
     * 从偏移184开始写入
     */
    public void setSixthTable(int[] values) {
        writeShortTable(values, 184);
    }

    /**
     * 窗口数据，从偏移216开始依次写入
     */
    public void writeWindowEntries(WindowEntry[] wi) {
        // Entries are packed 12 bytes apart, and 16 fit before the extra data at 408. setExtraData
        // runs afterwards and overwrites anything past that point.
        int len = wi.length;
        for (int i = 0; i < len; i++) {
            byte[] t = wi[i].getData();
            // Entry i starts at 216 + 12*i: entry 0 at 216 and entry 15 at 396, ending at 407.
            System.arraycopy(t, 0, header, 216 + (t.length * i), t.length);
        }
    }

    /**
     * 从偏移408开始写入
     */
    public void setExtraData(byte[] extra) {
        // The 36-byte border block fills 408-443, exactly to the end of the header; a longer array
        // throws.
        System.arraycopy(extra, 0, header, 408, extra.length);
    }

    /**
     * 12 字节/窗口
     *
     */
    public static class WindowEntry { // 窗口
        /**
         * Layout: offset at 0-3, left 4-5, top 6-7, width 8-9, height 10-11.
         */
        private byte[] win;

        public WindowEntry() {
            win = new byte[12];
        }

        /**
         * 程序偏移 4
         */
        public void setOffset(int val) {
            System.arraycopy(ByteUtils.intToBytes(val), 0, win, 0, 4);
        }

        public byte[] getData() {
            return win;
        }

        /**
         * 窗口坐标 8
         */
        public void setLeft(int val) {
            // Coordinates and sizes keep only 16 bits each.
            System.arraycopy(ByteUtils.shortToBytes((short) val), 0, win, 4, 2);
        }

        public void setTop(int val) {
            System.arraycopy(ByteUtils.shortToBytes((short) val), 0, win, 6, 2);
        }

        public void setWidth(int val) {
            System.arraycopy(ByteUtils.shortToBytes((short) val), 0, win, 8, 2);
        }

        public void setHeight(int val) {
            System.arraycopy(ByteUtils.shortToBytes((short) val), 0, win, 10, 2);
        }
    }

    /**
     * Every call copies into the same output array, so callers share one buffer that each call
     * rewrites.
     */
    public byte[] buildPacket() {
        // header is 444 bytes and output was sized len + 444, so the two copies fill output
        // exactly.
        System.arraycopy(header, 0, output, 0, header.length);
        System.arraycopy(pageData, 0, output, header.length, pageData.length);
        return output;
    }

    public byte[] getPageData() {
        // Logs the page length at debug level on every call.
        Logger.debug("tag", "pages=" + pageData.length);
        return pageData;
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    public void setPlayTime(int seconds) {
        // Bytes 0-1 keep only the low 16 bits: 70000 seconds is written as 70000 - 65536 = 4464.
        System.arraycopy(ByteUtils.shortToBytes((short) seconds), 0, header, 0, 2);
    }
}
