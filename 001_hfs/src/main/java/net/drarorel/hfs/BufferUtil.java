package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class BufferUtil {
	/**
	 * Reads a zero-terminated string. When len is not -1 the field has a fixed width and the
	 * position always ends at start+len: "ab\0" in a 255-byte field advances 255.
	 */
	public static String getString(ByteBuffer buf, int len) throws UnsupportedEncodingException {
		
			int start = buf.position();
		
			byte bTemp;
			int count = 0;
			// scan up to and including the terminating zero byte, at most len bytes of a fixed field
			do
			{
				// At least one byte is always read, so an exhausted buffer throws
				// BufferUnderflowException.
				bTemp = buf.get();
				count++;
			}
			while(buf.hasRemaining() && (bTemp!=0) && (len == -1 || count < len));
			
			buf.position(start);
			byte[] bytes = new byte[count];
			
			// The copied bytes include the terminating zero when one was found.
			buf.get(bytes);
			
			if(len !=-1) {
				// skip the whole fixed-size field
				buf.position(start + len);
			}
			
			return ByteUtil.getString(bytes);
		}
}
