/*
 * Holder for the command header fields; the class has no code of its own that reads or writes them
 * as bytes.
 */
package net.drarorel.hfs;

import java.io.Serializable;

public class HFS_HEADER implements Serializable
{
	private static final long serialVersionUID = 1L;
	short      wMainCmd;			// 主命令
	short   wSubCmd;			// 子命令
	int     nCompress;			// 是否压缩
	int  	nErrCode;			// 错误号
	long      lCmdLen;			// 命令包长度
	long    nUID;
	byte[]      szVersion;			// 版本号
}
