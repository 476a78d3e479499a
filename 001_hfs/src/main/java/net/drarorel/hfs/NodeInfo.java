/*
 * Decodes one node record from the buffer's position: fixed-width text of 32 or 260 bytes, a
 * one-byte type, and a NodeStatus read straight after it.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class NodeInfo {
	public int NodeID;
	public String NodeName;// 节点名称
	public int NodeType;// 节点类型
	public int ParentID;// 父节点ID
	public String IP;
	public int MasterID;
	public String OS;// 操作系统类型
	public String WorkDisk;// 工作磁盘
	public boolean HasChild;// 是否还有子节点

	public NodeStatus Status;

	public NodeInfo(ByteBuffer buf) throws UnsupportedEncodingException {
		NodeID = buf.getInt();
		NodeName = BufferUtil.getString(buf, 32);
		NodeType = ByteUtil.getInt(buf.get());
		ParentID = buf.getInt();
		IP = BufferUtil.getString(buf, 32);
		MasterID = buf.getInt();
		OS = BufferUtil.getString(buf, 32);
		WorkDisk = BufferUtil.getString(buf, 260);
		// HasChild is true only when the byte is exactly 1; any other value gives false.
		HasChild = (buf.get() == 1);
		Status = new NodeStatus(buf);
	}
}
