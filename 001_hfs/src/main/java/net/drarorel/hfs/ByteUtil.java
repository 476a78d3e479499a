/*
 * Converts between Java values and the HFS wire form. Ints and longs become 4 and 8 little-endian
 * bytes, and strings become UTF-8, either zero-terminated or padded into fixed-width fields; each
 * form can be read back.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Little-endian numbers and zero-terminated UTF-8 strings, as the HFS protocol sends them.
 */
public class ByteUtil {
	static final String CHARSET = "UTF-8";

	public static byte[] getBytes(int val) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(val).array();
	}

	public static byte[] getBytes(long val) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(val).array();
	}

	//C字符串：编码后的字节加一个0
	public static byte[] getBytes(String str) throws UnsupportedEncodingException {
		byte[] bytes = str.getBytes(CHARSET);
		// copyOf pads with one zero byte, so "ab" becomes {0x61, 0x62, 0}.
		return Arrays.copyOf(bytes, bytes.length + 1);
	}

	//定长字段，不足补0；null给出全0
	public static byte[] getFixedBytes(String str, int len) throws UnsupportedEncodingException {
		if (str == null)
			return new byte[len];
		// Longer strings are cut to len with no zero terminator and may split a multi-byte
		// character. Shorter ones are zero-padded, so "ab" in 4 becomes {0x61, 0x62, 0, 0}.
		return Arrays.copyOf(str.getBytes(CHARSET), len);
	}

	public static int getInt(byte[] bytes) {
		// Reads only the first 4 bytes; an array shorter than 4 throws BufferUnderflowException.
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public static int getInt(byte b) {
		// Masks to the unsigned range 0..255, so (byte) -1 gives 255.
		return b & 0xFF;
	}

	//读到第一个0为止
	public static String getString(byte[] bytes) throws UnsupportedEncodingException {
		int len = 0;
		// Stops at the first zero, or at the array's end when none is present.
		while (len < bytes.length && bytes[len] != 0)
			len++;
		return new String(bytes, 0, len, CHARSET);
	}

	public static String getString(byte b) {
		// Maps the unsigned byte straight to a char, not through UTF-8: 0x41 gives "A", and 0xC8
		// gives U+00C8.
		return String.valueOf((char) getInt(b));
	}
}
