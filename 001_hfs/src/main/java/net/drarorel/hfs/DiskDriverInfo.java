/*
 * Reads two floats for total and free size, then one byte that ByteUtil turns into the name.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DiskDriverInfo {
	public float TotalSize;
	public float FreeSize;
	public String Name;
	
	public DiskDriverInfo(ByteBuffer buf) throws UnsupportedEncodingException{
		TotalSize = buf.getFloat();
		FreeSize = buf.getFloat();
		Name = ByteUtil.getString(buf.get());
	}

}
