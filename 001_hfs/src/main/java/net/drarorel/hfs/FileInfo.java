/*
 * Decodes a fixed-layout file record in field order: fixed-width zero-terminated string fields of
 * 255, 255, 32, 20, 20 and 33 bytes, interleaved with a long size, single bytes for flag and
 * directory marker, two ints and four longs. Each string read advances exactly its field width, so
 * the numeric fields after it stay aligned; IsDir is true only for a byte of 1.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class FileInfo {
	public String   DirName; //目录名称 	255
	public String   FileName; //文件名称 	255
	public String   FileType; //文件类型 	32
	public long FileSize; //文件大小 	8
	public String  CreateDate; 	//20
	public String  ModifyDate; 	//20
	public String  MD5; 	//33
	public int Flag; 		//标志 	1
	public boolean  IsDir; 	//是否目录 	1
	public int NodeID; //文件所在结点ID 4
	protected int  FileNo;
	protected  long Pos;
	protected long Size;
	public long FileCount; // => '文件数：' , 	8
	public long DirCount; // '目录数'8
			
	public FileInfo(ByteBuffer buf) throws UnsupportedEncodingException {
		DirName = BufferUtil.getString(buf, 255);
		FileName = BufferUtil.getString(buf, 255);
		FileType = BufferUtil.getString(buf, 32);
		FileSize = buf.getLong();
		CreateDate = BufferUtil.getString(buf, 20);
		ModifyDate = BufferUtil.getString(buf, 20);
		MD5 = BufferUtil.getString(buf, 33);
		Flag = buf.get();
		IsDir = (buf.get())==1;
		NodeID = buf.getInt();
		FileNo = buf.getInt();
		
		Pos = buf.getLong();
		Size = buf.getLong();
		FileCount = buf.getLong();
		DirCount = buf.getLong();	
	}
}
