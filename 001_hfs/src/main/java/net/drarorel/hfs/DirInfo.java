/*
 * Reads a 255-byte name field, then an int that equals 1 for files.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DirInfo {
	public String Name;
	public boolean IsFile;
	
	public DirInfo(ByteBuffer buf) throws UnsupportedEncodingException{
		Name = BufferUtil.getString(buf, 255);
		IsFile = buf.getInt() == 1;
	}
}
