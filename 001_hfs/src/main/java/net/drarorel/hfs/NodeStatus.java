/*
 * Decodes a node status block: a one-byte status, an int usage, eleven longs of disk, memory and
 * network figures, then a timestamp long. That makes 101 bytes read in the caller's byte order.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;

public class NodeStatus {

	public String NodeStatus;// 节点状态

	public int ProcessUsage;
	public long DiskSize;
	public long UsedDiskSize;

	public long DiskReadBytes;// 磁盘读速率
	public long DiskWriteBytes;// 磁盘写速率

	public long DiskBytesSec;
	public long TotalMemory; // 内存总量
	public long UsedMemory;// 内存使用量
	public long TotalNetSize; // 网络总流量
	public long UsedNetSize;// 网络流量已用

	public long NetInBytes;
	public long NetOutBytes;

	public Date PostTime; // 更新时间

	public NodeStatus(ByteBuffer buf) throws UnsupportedEncodingException {
		NodeStatus = ByteUtil.getString(buf.get());
		ProcessUsage = buf.getInt();
		DiskSize = buf.getLong();
		UsedDiskSize = buf.getLong();
		DiskReadBytes = buf.getLong();
		DiskWriteBytes = buf.getLong();
		DiskBytesSec = buf.getLong();
		TotalMemory = buf.getLong();
		UsedMemory = buf.getLong();
		TotalNetSize = buf.getLong();
		UsedNetSize = buf.getLong();
		NetInBytes = buf.getLong();
		NetOutBytes = buf.getLong();
		// The wire value counts seconds; multiplying by 1000 gives the milliseconds Date expects,
		// so 60 becomes 60000.
		PostTime = new Date(buf.getLong() * 1000);
	}
}
