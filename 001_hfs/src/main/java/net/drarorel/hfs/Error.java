/*
 * Integer status codes exchanged with the server: 0 is success and every failure is negative,
 * grouped into ranges by area, from file and socket errors near zero down to node and service
 * errors at -10000 and below. FileClient passes many replies through unchanged, and its boolean
 * helpers test the reply against 0.
 */
package net.drarorel.hfs;

public class Error {
	/**
	 * Success is the only non-negative code; IsFileExist, CreateDiskDir and DeleteDiskDir in
	 * FileClient compare the server reply with 0.
	 */
	public static final int _ERR_SUCCESS =		0;
	public static final int _ERR_FILE_NOEXIST	=-1;
	public static final int  _ERR_FILE_NORIGHT	= -2;
	public static final int  _ERR_FILE_OPEN	= -3;
	public static final int  _ERR_FILE_READ	= -4;
	public static final int  _ERR_FILE_WRITE	= -5;
	public static final int  _ERR_FILE_SIZE	= -6;
	public static final int  _ERR_FILE_CRC32  = -8;
	public static final int  _ERR_FILE_CACRC  = -9;	//文件CA签名错误
	public static final int  _ERR_CREATE_DIR    = -10;
	public static final int  _ERR_FILE_EXIST    = -11;
	public static final int  _ERR_UPFILE_FAILD  = -12;	//指定上传文件失败 目录不存在
	public static final int  _ERR_FILE_MOVE	= -13;	//移动文件时失败


	/**
	 * Socket and transport failures occupy the block from -20 to -27.
	 */
	public static final int  _ERR_SOCKET_CONN		=	-20;	//SOCKET 建立失败
	public static final int  _ERR__SOCKET_EXCEPTION	=	-21;
	public static final int  _ERR_SOCKET_TIMEOUT	=	-22;	//数据超时。长时间未收到数据
	public static final int  _ERR_SOCKET_CLOSE		=	-23;	//连接关闭
	public static final int  _ERR_SOCKET_RESP		=	-25;	//服务器应答超时
	public static final int  _ERR_SOCKET_SEND		=	-26;	//发送数据发生错误
	public static final int  _ERR_SOCKET_RECV		=	-27;	//接收数据发生错误

	/**
	 * Codes from -30 to -35 cover SUID, memory, resource and print output failures.
	 */
	public static final int  _ERR_SUID	=	-30;
	public static final int  _ERR_INVALID_SUID	=	-31;
	public static final int  _ERR_MEM_ALLOC	=	-32;
	public static final int  _ERR_MEM_SMALL	=	-33;
	public static final int  _ERR_RESOURCE_SMALL	= -34;

	public static final int  _ERR_PRINTF_OUT	=	-35;

	/**
	 * The CK group runs from -51 to -55.
	 */
	public static final int  _ERR_CK_FILE		= -51;
	public static final int  _ERR_CK_DIR		= -52;
	public static final int  _ERR_CK_SQL		= -53;
	public static final int  _ERR_CK_KBTABLE	= -54;
	public static final int  _ERR_CK_INIT		= -55;

	public static final int  _ERR_DISK_INFO	= -64;
	public static final int  _ERR_DISK_NOFREE  =-65;

	/**
	 * KBASE codes sit between -80 and -95, with the local IP and free space codes placed inside
	 * that range.
	 */
	public static final int  _ERR_KBASE_CONN	= -80;
	public static final int  _ERR_KBASE_RES	=-81;
	public static final int  _ERR_KBASE_FILE	=-82;
	public static final int  _ERR_KBASE_REC	=-85;
	public static final int  _ERR_KBASE_INDX	= -95;
	public static final int  _ERR_NO_TABLE		= -95;	//没有指定表(数据库)
	public static final int  _ERR_LOCAL_IP      = -90;
	public static final int  _ERR_NO_FREESPACE  =-94;	//空间不足

	/**
	 * General request, handle and process failures start at -100 and count downward.
	 */
	public static final int  _ERR_UNFUNC		= -100;
	public static final int   _ERR_UNKNOWN		=-101;
	public static final int   _ERR_UNKNOWN_EXCEPTION	=		-102;	//未知错误
	public static final int   _ERR_REQ_PARA	=	-103;	//请求参数错误
	public static final int   _ERR_DIR_NOT_EXIST  = -104;
	public static final int   _ERR_INVALID_HANDLE = -105;
	public static final int   _ERR_CREATE_PROCESS = -106;	//创建进程失败

	public static final int  _ERR_OBJECT_EXIST	= -107;	//对象已经存在

	/**
	 * Codes of -10000 and below belong to node and service layers, roughly one block of a hundred
	 * per area: DCS, names, values, config, dir listing, monitor, log, message, task and lock.
	 */
	public static final int  _ERR_POINTER		= -10000;	//指针错误
	public static final int  _ERR_NODE_ID		= -10001;	//组结点ID错误
	public static final int  _ERR_FUNCTION		= -10100;

	public static final int   _ERR_INIT_DCS		= -10200;
	public static final int   _ERR_DIR_HASCHIDREN  = -10201;	//目录下有子节点
	public static final int   _ERR_NO_DIR			=-10202;
	public static final int   _ERR_SET_DIR		=-10203;	//设置当前目录失败
	public static final int   _ERR_CONS_DCS	=	-10204;


	public static final int   _ERR_INIT_NAMES		=-10200;
	public static final int   _ERR_INIT_VALUES =	-10300;
	public static final int  _ERR_NO_NAME		  = -10301;	//服务名不存在

	public static final int   _ERR_INIT_CONFIG	=	-10400;
	public static final int   _ERR_REGSTER_APP	=	-10401;
	public static final int   _ERR_ADD_SYSNODE	=	-10402;
	public static final int  _ERR_DELETE_SYSNODE	=	-10403;
	public static final int  _ERR_VERIFY_APP      = -10404;	//验证应用应用程序密钥


	public static final int   _ERR_LIST_DIR	=	-10500;

	public static final int   _ERR_INIT_MONITOR	=	-10600;

	public static final int   _ERR_INIT_LOG	=	-10700;

	public static final int  _ERR_INIT_MSG	=	-10800;
	public static final int  _ERR_RUN_TASK	   =	-10900;

	public static final int  _ERR_GET_LOCK	   =	-11000;
}
