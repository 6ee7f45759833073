/*
 * Builds one framed packet: an 8-byte header (two length bytes, a marker, protocol id, page type,
 * property, two FileID bytes), the payload, and a 4-byte trailer holding a marker-derived byte, a
 * sequence byte and two checksum bytes. When the marker is random the finished frame is
 * XOR-scrambled in place; CTP 1 gives marker 0x80, which is left plain. getFrame returns the
 * stored array itself.
 */
package com.ixvitia.android.xlgwifiled.program;

import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.protocol2.FileSender;

/**
 * 通信数据包封装类
 */
public class Packet {

    /**
     * 包头长度
     */
    private final int headerSize = 8;
    /**
     * 包尾长度
     */
    private final int trailerSize = 4;
    private final int maxFrameSize = 128, maxDataSize = 128;
    /**
     * 数据长度(包含包头,包尾)
     */
    private int frameLength;
    private byte[] frame;

    /**
     * 构造函数：组装数据包
     *
     * @param CTP        数据包类型标记，为1时标记字节固定为0x80，否则为随机数
     * @param ProtocolId 不同协议
     * @param PageType   页类型
     * @param Property   包属性
     * @param FileID     数据标记
     * @param data       数据（如文件内容）
     * @param nDatalen   数据字节长度
     */
    public Packet(byte CTP, byte ProtocolId, byte PageType, byte Property, int FileID, byte[] data, int nDatalen) {
        buildFrame(CTP, ProtocolId, PageType, Property, FileID, data, nDatalen);
    }

    /**
     * 构造函数：组装数据包
     *
     * @param CTP        数据包类型标记，为1时标记字节固定为0x80，否则为随机数
     * @param ProtocolId 不同协议
     * @param PageType   页类型
     * @param FileID     数据标记
     */
    public Packet(byte CTP, byte ProtocolId, byte PageType, int FileID) {
        buildFrame(CTP, ProtocolId, PageType, (byte) 0, FileID, null, 0);
    }

    /**
     * 构造函数：组装发送数据
     *
     * @param src 源数据
     * @param len 数据长度
     */
    public Packet(byte[] src, int len) {
        // src is copied in full, so it must be no longer than len.
        frameLength = len;
        frame = new byte[frameLength];
        System.arraycopy(src, 0, frame, 0, src.length);
    }

    /**
     * 创建数据,创建组装后的数据
     */
    private void buildFrame(byte CTP, byte ProtocolId, byte PageType, byte Property, int FileID, byte[] data, int nDataLen) {
        frameLength = headerSize + nDataLen + trailerSize;
        frame = new byte[frameLength];
        byte marker;
        if (CTP == 1) {
            marker = (byte) 0x80;
        } else {
            // Math.random()*7 truncates to 0..6, so random markers range 0x08..0x0E, all below
            // 128, which turns on the scrambling below.
            marker = (byte) (0x08 + (int) (Math.random() * 7d));
        }
        System.arraycopy(ByteUtils.intToBytes(frameLength), 0, frame, 0, 2);
        frame[2] = marker;
        frame[3] = ProtocolId;
        frame[4] = PageType;
        frame[5] = Property;
        System.arraycopy(ByteUtils.intToBytes(FileID), 0, frame, 6, 2);
        if (data != null && nDataLen > 0) {
            System.arraycopy(data, 0, frame, 8, nDataLen);
        }
        frame[frame.length - 3] = (byte) FileSender.sequence;
        frame[frame.length - 4] = (byte) (marker - frame[frame.length - 3]);
        // The checksum is taken last because it covers every earlier byte, including the two
        // trailer bytes just set.
        System.arraycopy(checksum(frame, frame.length - 2), 0, frame, frame.length - 2, 2);

        // Scrambling follows the checksum, so the checksum is computed over plain bytes. With
        // marker 0x08, byte 0 is XORed with 5*8 = 40 and byte 1 with 8+1+1 = 10; byte 2 is skipped
        // so the marker stays readable.
        if (ByteUtils.toUnsigned(marker) < 128) {//除标记字节外，逐字节异或混淆
            for (int i = 0; i < frameLength; i++) {
                byte key = (i & 1) == 1 ? (byte) (marker + i + 1) : (byte) ((i + 5) * marker);
                if (i == 2) {
                    continue; //不异或标记
                }
                frame[i] = (byte) (key ^ frame[i]);
            }
        }
    }

    private byte[] checksum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += ByteUtils.toUnsigned(data[i]);
        }
        /**
         * 两个字节保存
         */
        return ByteUtils.intToBytes(sum);
    }

    private int getDataLength() {
        return frameLength - headerSize - trailerSize;
    }

    public byte[] getFrame() {
        return frame;
    }

    /**
     * Copies from byte 8 up to the trailer as stored, so a scrambled frame yields scrambled
     * payload.
     */
    public byte[] getPayload() {
        int length = getDataLength();
        byte[] dst = new byte[length];
        System.arraycopy(frame, 8, dst, 0, length);
        return dst;
    }
}
