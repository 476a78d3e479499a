/*
 * Sends one command to a server and decodes its reply. The shorter Execute overloads fill missing
 * parameters with empty arrays and call the six-argument form. That form frames the request with
 * wrapReq, writes it over a fresh channel and reads until the length the reply declares has
 * arrived. It then turns the bytes after the 38-byte header into an int, long, string, byte array
 * or list of objects, chosen by className.
 */
package net.drarorel.hfs;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class FileUser {

	String pServer = "192.168.20.169";
	int iPort = 8850;

	public FileUser(String pServerIP, int wPort) {
		this.pServer = pServerIP;
		this.iPort = wPort;
	}

	public FileUser(String pServerIP) {
		this.pServer = pServerIP;
	}

	public FileUser(int wPort) {
		this.iPort = wPort;
	}

	public FileUser() {

	}

	public Object Execute(short nCmdCode, short nSubCmdCode, String className) throws Exception {
		return Execute(nCmdCode, nSubCmdCode, className, new byte[] {}, new byte[] {}, new byte[] {});
	}

	public Object Execute(short nCmdCode, short nSubCmdCode, String className, byte[] param1) throws Exception {
		return Execute(nCmdCode, nSubCmdCode, className, param1, new byte[] {}, new byte[] {});
	}

	public Object Execute(short nCmdCode, short nSubCmdCode, String className, byte[] param1, byte[] param2)
			throws Exception {
		return Execute(nCmdCode, nSubCmdCode, className, param1, param2, new byte[] {});
	}

	public Object Execute(short nCmdCode, short nSubCmdCode, String className, byte[] param1, byte[] param2,
			byte[] param3) throws Exception {
		// A new SocketClnt starts with an empty pool, so this channel is newly opened, and the
		// Dispose in the finally block closes it before decoding starts.
		SocketClnt socket = new SocketClnt(pServer, iPort);
		SocketChannel client = socket.GetSocketChannel();

		ByteBuffer req = wrapReq(nCmdCode, nSubCmdCode, param1, param2, param3);

		int read = 0;

		int size = 10240;
		// For sub-command 0x0104 the buffer is sized from param2 read as an int, so 4096 gives
		// 1024 + 4096 = 5120 bytes. Reads go on until the reply's len (offset 6) is in; a larger
		// len grows the buffer.
		if (nSubCmdCode == 0x0104) {
			int num = ByteUtil.getInt(param2);
			size = 1024 + num;
		}

		ByteBuffer bufRsp = ByteBuffer.allocate(size);
		// Until 10 bytes arrive, the loop waits for at least a full 38-byte header; a stream that
		// ends earlier fails the length check after the loop.
		int nRspLen = 38;
		try {
			client.write(req);
			do {
				read = client.read(bufRsp);
				if (bufRsp.position() >= 10) {
					nRspLen = bufRsp.order(ByteOrder.LITTLE_ENDIAN).getInt(6);
					if (nRspLen > bufRsp.capacity())
						bufRsp = ByteBuffer.allocate(nRspLen).put(bufRsp.flip());
				}
			} while (read >= 0 && bufRsp.position() < nRspLen);
		} finally {
			socket.Dispose();
		}
		if (bufRsp.position() < nRspLen)
			throw new EOFException("reply cut short: " + bufRsp.position() + " of " + nRspLen + " bytes");
		int pos = 38;

		bufRsp = bufRsp.order(ByteOrder.LITTLE_ENDIAN); // 设置成小字节比特序

		bufRsp.flip();
		// Offset 0x12 (18) is the second of the four zero ints that wrapReq writes after the
		// sub-command; the reply carries the result code there.
		bufRsp.position(0x12);

		int nRetCode = bufRsp.getInt();
		if (className.equals("int")) {
			return nRetCode;
		}
		bufRsp.position(pos);
		int limit = bufRsp.limit();

		if (className.equals("long")) {
			// 0x26 is 38, so a reply with no bytes past the header yields -1 here and an empty
			// string below.
			if (limit == 0x26) {
				return -1L;
			}

			return bufRsp.getLong();
		} else if (className.equals("string")) {
			if (limit == 0x26) {
				return "";
			}

			return BufferUtil.getString(bufRsp, -1);
		}

		else if (className.equals("byte[]")) {
			if (nRetCode == 0) {
				return new byte[0];
			}
			int len = limit - 0x26;
			byte[] data = new byte[len];
			bufRsp.get(data);
			return data;
		} else {
			return Bytes2Object(className, bufRsp);
		}

	}

	/**
	 * className must be fully qualified and name a class with a public ByteBuffer constructor,
	 * like NodeInfo; records are built back to back until no bytes remain.
	 */
	public Object Bytes2Object(String className, ByteBuffer buf) throws Exception {
		Vector<Object> objs = new Vector<>();
		Class<?> classType = Class.forName(className);
		while (buf.hasRemaining()) {
			Constructor<?> constructor = classType.getConstructor(ByteBuffer.class);
			Object obj = constructor.newInstance(buf);
			objs.add(obj);
		}
		return objs;
	}

	private ByteBuffer wrapReq(short nCmdCode, short nSubCmdCode, byte[] param1, byte[] param2, byte[] param3)
			throws UnsupportedEncodingException {
		byte[] sVer = ByteUtil.getBytes("1.0.0");
		byte[] ver = new byte[8];
		System.arraycopy(sVer, 0, ver, 0, sVer.length);

		int len = 38 + param1.length + param2.length + param3.length;

		// The buffer has 16 zero bytes past len, and clear() sets the limit to capacity, so write
		// sends them too: params of 4, 4 and 0 bytes give len 46 and 62 bytes sent.
		ByteBuffer buffer = ByteBuffer.allocate(len + 16);

		buffer.order(ByteOrder.LITTLE_ENDIAN); // 设置成小字节比特序

		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.putInt(0);
		buffer.putInt(len);

		buffer.putShort(nCmdCode);
		buffer.putShort(nSubCmdCode);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);

		buffer.put(ver);

		buffer.put(param1);
		buffer.put(param2);
		buffer.put(param3);

		buffer.clear();
		return buffer;
	}
}
