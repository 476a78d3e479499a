/*
 * Decodes and encodes one application permission record: an int id, three 64-byte strings, three
 * flag bytes, an int user count and two more 64-byte strings. The constructor reads in whatever
 * byte order the caller's buffer has, while Serialize always writes little-endian.
 */
package net.drarorel.hfs;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HFS_PERMITTION {

	public int AppID;
	public String AppName;		// 应用名
	public String AppKey;		// 应用Key
	public String AppToken;		// 应用Token

	public byte SysOpr;			// 能否操作系统
	public byte DcsOpr;			// 能否操作存储
	public byte NodeOpr;		// 能否操作节点

	public int UserCount;
	public String AdminUser;	// 超级用户
	public String AdminToken;	// 超级用户令牌

	public HFS_PERMITTION() {

	}

	public HFS_PERMITTION(ByteBuffer buf) throws UnsupportedEncodingException {
		AppID = buf.getInt();

		AppName = BufferUtil.getString(buf, 64);
		AppKey = BufferUtil.getString(buf, 64);
		AppToken = BufferUtil.getString(buf, 64);

		SysOpr = buf.get();
		DcsOpr = buf.get();
		NodeOpr = buf.get();

		UserCount = buf.getInt();

		AdminUser = BufferUtil.getString(buf, 64);
		AdminToken = BufferUtil.getString(buf, 64);
	}

	public byte[] Serialize() throws UnsupportedEncodingException {
		// 331 = 4 + 3×64 + 3 + 4 + 2×64; the field order and widths here mirror the ByteBuffer
		// constructor.
		ByteBuffer buf = ByteBuffer.allocate(331);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(AppID);
		buf.put(ByteUtil.getFixedBytes(AppName, 64));
		buf.put(ByteUtil.getFixedBytes(AppKey, 64));
		buf.put(ByteUtil.getFixedBytes(AppToken, 64));
		buf.put(SysOpr);
		buf.put(DcsOpr);
		buf.put(NodeOpr);
		buf.putInt(UserCount);
		buf.put(ByteUtil.getFixedBytes(AdminUser, 64));
		buf.put(ByteUtil.getFixedBytes(AdminToken, 64));

		return buf.array();
	}
}
