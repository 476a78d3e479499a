/*
 * Decodes an open-file reply record: an 8-byte handle, then a FileInfo read from the same buffer.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class HFS_OPEN_FILE {
	public long Handle;
	public FileInfo File;

	public HFS_OPEN_FILE(ByteBuffer buf) throws UnsupportedEncodingException {
		Handle = buf.getLong();
		File = new FileInfo(buf);
	}
}
