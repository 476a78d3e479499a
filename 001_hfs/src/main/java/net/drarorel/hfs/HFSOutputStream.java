/*
 * Writes to a server file through a FileClient handle, tracking its own offset so successive
 * writes append.
 */
package net.drarorel.hfs;

public class HFSOutputStream {
	private FileClient fc;
	long handle ;
	long _pos=0L;
	
	public HFSOutputStream(FileClient pfc, long pHandle) {
		  fc=pfc; 
		  handle=pHandle;
	}
	
	
	public int write(byte[] bytes,int length)throws Exception
	{
		// Only the count WriteFile reports advances _pos; the positioned overload leaves it alone.
		int writed = fc.WriteFile(handle, bytes, length, _pos);
		_pos +=writed;
		return writed;
	}
	public void close() throws Exception
	{
	}
	/**
	 * 在指定位置写入数据，不改变当前写入位置
	 */
	public int  write(byte[] bytes,int length,long pos)throws Exception
	{
		return fc.WriteFile(handle, bytes, length, pos);
	}
	
	public void skip(long lPos)
	{
		_pos=lPos;
	}
}
