/*
 * Frames a payload for the socket as a two-byte marker, a two-byte length and then the payload,
 * and reads or writes that length field.
 */
package com.meltavex.sdk.talk.utils;

public class ProtobufUtils {

	public final static byte[] MAGIC_NUM = "IM".getBytes();
	
	/**
	 * The length goes out as two unsigned bytes, so data longer than 0xFFFF bytes can't be framed.
	 */
	public static byte[] wrap(byte[] data) {
		if (data.length > 0xFFFF)
			throw new IllegalArgumentException("packet too long: " + data.length);
		// For example, a 10-byte payload gives a 14-byte packet: the marker at 0-1, the length at
		// 2-3 and the payload from index 4.
		byte[] packetData = new byte[data.length + 2 + 2];
		copyInto(packetData, MAGIC_NUM, 0);
		writeLength(packetData, 2, (short) data.length);
		copyInto(packetData, data, 2 + 2);
		
		return packetData;
	}
	
	protected static void copyInto(byte[] dest, byte[] src, int destBegin) {
		for (byte b : src)
			dest[destBegin++] = b;
	}
	
	public static short readLength(byte[] data, int begin) {
		// If fewer than two bytes remain, the result is 0, which can't be told apart from a real
		// empty payload.
		if (data.length < begin + 2)
			return 0;
		short len1 = (short) data[begin + 1];
		short len0 = (short) (0xFF & data[begin]);
		return (short) (0xFFFF & (short) ((len1<<8) | len0));
	}
	
	public static boolean writeLength(byte[] packetData, int begin, short length) {
		if (packetData.length < begin + 2)
			return false;
		// The low byte is stored first: length 300 (0x012C) is written as 0x2C, then 0x01.
		packetData[begin + 1] = (byte) (0xFF & (length >> 8));
		packetData[begin] = (byte) (0xFF & length);
		return true;
	}
}
