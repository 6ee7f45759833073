/*
 * Converts between ints, shorts and byte arrays. bytesToInt reads big-endian, while intToBytes and
 * shortToBytes write little-endian, so reverseBytes is needed to round-trip.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

public class ByteUtils {
	
	/**
	 * 无符号化byte
	 */
	public static int toUnsigned(byte b) {
		return 0xFF & b;
	}
	
	/**
	 * 字节数组中的二进制数据转换成整型
	 * 方法就是把各个字节乘以256的相应次幂并求和。
	 */
	public static int bytesToInt(byte[] b) {
		int result = 0;
		int length = b.length;
		for (int i=0; i<length; i++) {
			// Each byte is shifted by its distance from the end; e.g. {0x01, 0x02} gives 0x0102 =
			// 258.
			result += toUnsigned(b[i]) << 8 * (length - 1 -i);
		}
		return result;
	}
	
	/**
	 * 将整型值转换为4字节的byte数组
	 * 一个整型值转换成4个字节
	 */
	public static byte[] intToBytes(int i) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) ((i >> 24) & 0xFF);
		bytes[2] = (byte) ((i >> 16) & 0xFF);
		bytes[1] = (byte) ((i >> 8) & 0xFF);
		// The lowest byte comes first; e.g. 258 gives {0x02, 0x01, 0, 0}.
		bytes[0] = (byte) (i & 0xFF);
		return bytes;
	}
	
	/**
	 * 短型数字转换成2字节的byte数组
	 * @param s 待转换的短型数字
	 * @return byte数组
	 */
	public static byte[] shortToBytes(short s) {
		byte[] bytes = new byte[2];
		bytes[1] = (byte) ((s >> 8) & 0xFF);
		bytes[0] = (byte) (s & 0xFF);
		return bytes;
	}
	
	/**
	 * 对数组内部元素进行逆向重新赋值
	 */
	public static void reverseBytes(byte[] b) {
		int size = b.length;
		byte temp;
		for (int i=0; i<size/2; i++) {
			temp = b[i];
			b[i] = b[size-1-i];
			b[size-1-i] =temp;
		}
	}

}
