/*
 * Reads a server file through a FileClient handle and keeps its own offset, so successive read
 * calls continue where the last one ended.
 */
package net.drarorel.hfs;

public class HFSInputStream {
	private FileClient fc;
	long handle;
	long pos = 0;
	public  HFSInputStream(FileClient pfc,long pHandle)
	{
		fc=pfc;
		handle=pHandle;
	}
	public void close() throws Exception
	{
	}
	/**
	 * 
	 * <p>Description:读数据</p>
	 */
	public int read(byte[] bytes) throws Exception
	{
		// The count returned advances pos; the positioned overload leaves pos unchanged, and skip
		// sets it directly.
		int len = fc.ReadFile(handle, bytes,pos);
		pos+=len;
		return len;
	}
	/**
	 * 
	 * <p>Description:指定位置读取数据</p>
	 */
	public int read(byte[] bytes,long lPos) throws Exception
	{
		return fc.ReadFile(handle, bytes,lPos);
	}
	/***
	 * 指定文件开放要读取位置，用于多次读取的情况
	 * @param lPos
	 */
	public void skip(long lPos)
	{
		pos=lPos;
	}
}
