/*
 * Client for a multi-node file service that sends each request through a fresh FileUser built for
 * one host and port, passing a main command, a sub-command, the expected result type name and raw
 * byte parameters, then casting whatever Execute returns. Name lookups, searches and node listings
 * go to the default host and port held in pServer and iPort; file content operations go to the
 * value service port of the node that opened the file. OpenFile asks which nodes hold a name,
 * opens it on the first node that answers and records handle-to-IP in m_HandleList, so WriteFile,
 * ReadFile, GetFileInfo and CloseFile must be given handles that OpenFile returned. UploadFile and
 * DownloadFile chain open, repeated write or read, and close.
 */
package net.drarorel.hfs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;


public class FileClient {
	/**
	 * Node type of the configuration service; GetConfigNode matches NodeInfo.NodeType against it
	 * and VerifyAppKey skips the remote check when AppID equals it.
	 */
	final int CONFIG_SERVICE = 3;

	final int DCS_SERVICE_PORT = 8810;
	final int VALUE_SERVICE_PORT = 8820;
	final int CONFIG_SERVICE_PORT = 8830;
	final int LOG_SERVICE_PORT = 8840;
	final int MONITER_SERVICE_PORT = 8850;
	final int NAME_SERVICE_PORT = 8860;
	final int MSG_SERVICE_PORT = 8870;

	final int SOCKET_WAIT_UP_SEC = 180;

	/**
	 * Main command numbers 2, 3, 4, 6 and 7 equal the ordinal positions of the same names in
	 * DataDef.HFS_MAIN_CMD; each request pairs one of them with a sub-command below.
	 */
	final short HFS_MAIN_CMD_DISK		=2;
	final short HFS_DISKDRIVER_GET		= 0x0602;
	final short HFS_DISKDIR_COUNT		= 0x0600;
	final short HFS_DISKDIR_GET		= 0x0601;

	final short HFS_MAIN_CMD_DIR		= 3;
	final short HFS_DIR_EXIST			= 0x0000;
	final short HFS_DIR_CREATE			= 0x0001;
	final short HFS_DIR_DELETE		= 0x0004;

	final short HFS_MAIN_CMD_FILE		= 4;
	final short HFS_FILE_EXIST		= 0x0100;
	final short HFS_FILE_OPEN			= 0x0101;
	final short HFS_FILE_SEEK			= 0x0102;
	final short HFS_FILE_WRITE		= 0x0103;
	final short HFS_FILE_READ			= 0x0104;
	final short HFS_FILE_DELETE		= 0x0105;
	final short HFS_FILE_GETINFOX		= 0x0109;
	final short HFS_FILE_NODE			= 0x010A;
	final short HFS_FILE_WRITE_EX		= 0x010D;


	final short HFS_FIND_COUNT		= 0x0202;
	final short HFS_FIND_ALL			= 0x0203;
	final short HFS_FIND_GET			= 0x0204;

	final short HFS_NODE_FILE			= 0x0209;
	final short HFS_NODE_FILE_GET		= 0x020A;
	final short HFS_NODE_FILE_COUNT	= 0x020B;

	final short HFS_HANDLE_CLOSE		= 0x0300;

	final short HFS_MAIN_MONITOR		= 6;


	final short HFS_SYSTEM_NODE		= 0x0401;
	final short HFS_MAIN_SYSTEM		= 7;
	final short HFS_VERIFY_APPKEY		= 0x0501;


	/**
	 * Default host and port used by the no-argument GetFileUser; CreateDiskDir and DeleteDiskDir
	 * overwrite both, so later default-target calls go to that node's monitor port.
	 */
	String pServer = "192.168.20.169";
	int iPort = 8810;
	boolean verified = false;


	/**
	 * Maps each open server handle to the IP of the node that opened it; entries are added only by
	 * OpenFile.
	 */
	Map<Long,String> m_HandleList = new HashMap<Long,String>();


	public FileClient(String pServerIP){
		pServer = pServerIP;
	}

	private FileUser GetFileUser(String pServerIP, int wPort){

		return new FileUser(pServerIP, wPort);
	}

	private FileUser GetFileUser(){

		return new FileUser(pServer, iPort);
	}

	public boolean getVerified(){
		return verified;
	}

	private void setVerified(boolean val){
		verified = val;
	}

	//验证客户端的合法性
	public HFS_PERMITTION VerifyAppKey(String AppName, String AppKey, int AppID) throws UnsupportedEncodingException, Exception{
		HFS_PERMITTION permittion = new HFS_PERMITTION();
		permittion.AppID = AppID;
		permittion.AppName = AppName;
		permittion.AppKey = AppKey;
		// Admin credentials come from the hfs.admin.user and hfs.admin.token system properties,
		// with a built-in default when a property is unset.
		permittion.AdminUser = System.getProperty("hfs.admin.user", "admin");
		permittion.AdminToken = System.getProperty("hfs.admin.token", "admin");

		// A caller presenting the configuration service's own ID gets null without any request,
		// and the verified flag stays unchanged.
		if (permittion.AppID != CONFIG_SERVICE) {
			Vector<HFS_PERMITTION> ret;
			String cfg_ip = GetConfigNode();
			// No node of type CONFIG_SERVICE was found, so there is nowhere to send the
			// verification.
			if (cfg_ip.length() <= 0)
				return null;
			FileUser fu = GetFileUser(cfg_ip, CONFIG_SERVICE_PORT);
			ret = (Vector<HFS_PERMITTION>) fu.Execute(HFS_MAIN_SYSTEM, HFS_VERIFY_APPKEY, 
											HFS_PERMITTION.class.getName(), permittion.Serialize());
			// Only a non-empty reply marks the client verified; an empty one falls through to null
			// and leaves the flag as it was.
			if (!ret.isEmpty()) {
				setVerified(true);
				return ret.get(0);
			}
		}
		
		return null;
	}


	//上传文件的方法
	public int UploadFile(String LocalName, String ServerName) throws Exception {
		// Write results are not checked, so an upload that throws nothing always reports 1.
		int nRet = 1;
		HFS_OPEN_FILE hof = OpenFile(ServerName, "wb");
		long handleServerFile = hof.Handle;

		//写入文件
		int len = 1024;
		// Data goes out in 1024-byte chunks: a 2500-byte file is sent as writes of 1024, 1024 and
		// 452 bytes.
		byte[] data = new byte[len];
		int readed = 0;

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(LocalName));

		try {
			while ((readed = in.read(data)) > 0) {
				WriteFile(handleServerFile, data, readed);
			}
		} finally {
			// Runs even when a write throws, so both the local stream and the server handle get
			// closed.
			in.close();

			//关闭已打开的文件
			CloseFile(handleServerFile);
		}

		return nRet;
	}
	
	//写入文件
	public int WriteFile(long handleServerFile, byte[] data, int len) throws Exception{
		// Routes to the node recorded for this handle by OpenFile; the whole buffer is sent and
		// len tells how many of its bytes are valid.
		FileUser fu = GetFileUser(m_HandleList.get(handleServerFile), VALUE_SERVICE_PORT);
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_FILE_WRITE, "int", 
				ByteUtil.getBytes(handleServerFile),ByteUtil.getBytes(len), data);
		
		return (int) ret;
	}
	
	//写入文件
	public int WriteFile(long handleServerFile, byte[] data, int len, long pos) throws Exception{
		// Packs len into bytes 0 to 3 and pos into bytes 4 to 11 of a single parameter for the
		// positioned write sub-command.
		byte[] param2 = new byte[12];
		System.arraycopy(ByteUtil.getBytes(len), 0, param2, 0, 4);
		System.arraycopy(ByteUtil.getBytes(pos), 0, param2, 4, 8);
		FileUser fu = GetFileUser(m_HandleList.get(handleServerFile), VALUE_SERVICE_PORT);
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_FILE_WRITE_EX, "int", 
				ByteUtil.getBytes(handleServerFile), param2, data);
		
		return (int) ret;
	}

	//下载文件的方法
	public int DownloadFile(String ServerName, String LocalName) throws Exception {
		// The local file is opened before the remote one, so it is created or truncated even when
		// the server open fails.
		BufferedOutputStream bos =new BufferedOutputStream(new FileOutputStream(LocalName));
		HFS_OPEN_FILE hof = OpenFile(ServerName, "rb");
		long handleServerFile = hof.Handle;
		int readed = 0;
		// Each read asks for 261120 bytes (255 * 1024) and pos advances by what came back; a
		// 300000-byte file served in full chunks takes 261120, then 38880, then a zero-length
		// reply ends the loop.
		byte[] data = new byte[255*1024];
		long pos = 0;
		try {
			while ((readed = ReadFile(handleServerFile, data, pos)) > 0) {
				bos.write(data, 0, readed);
				pos += readed;
			}
		} finally {
			bos.close();

			//关闭已打开的文件
			CloseFile(handleServerFile);
		}

		return 1;
	}

	//获取文件信息
	public FileInfo GetFileInfo(String FileName) throws Exception{
		HFS_OPEN_FILE hof = OpenFile(FileName, "rb");
		// OpenFile returns null when the name has no nodes or no node opens it.
		if(hof==null) return null;
		long pHandle = hof.Handle;
		Vector<FileInfo> files = (Vector<FileInfo>) GetFileUser(
				m_HandleList.get(pHandle), VALUE_SERVICE_PORT).Execute(
						HFS_MAIN_CMD_FILE, HFS_FILE_GETINFOX,
						FileInfo.class.getName(), ByteUtil.getBytes(pHandle));
		// The handle is closed before the empty check so it is released on both outcomes.
		CloseFile(pHandle);
		if (files.isEmpty())
			return null;
		return files.get(0);
	}

	//根据文件名称获取当前文件查询的句柄
	//参数：FileName：文件路径
	//返回值：文件查询的句柄，通过这个句柄查询文件信息
	public long FindFile(String FileName) throws UnsupportedEncodingException, Exception{
		// -1 is sent as the node ID in the search request.
		int NodeID = -1;

		// The returned search handle feeds GetFindCount and GetFindFile, which use the same
		// default host, so a CreateDiskDir or DeleteDiskDir call in between changes where they go.
		FileUser fu = GetFileUser();
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_FIND_ALL, "long",
				ByteUtil.getBytes(NodeID), ByteUtil.getBytes(FileName));

		return (long) ret;
	}

	//获取当前查找文件的句柄个数 参数Handle 文件迭代查询的句柄
	public int GetFindCount(long handle) throws Exception{
		FileUser fu = GetFileUser();
		int ret = (int) fu.Execute(HFS_MAIN_CMD_FILE, HFS_FIND_COUNT, "int",
				ByteUtil.getBytes(handle));

		return ret;
	}

	//获取文件，一次可以获取多个
	//参数：Handle 文件迭代查询的句柄
	//StartPos 从第几条开始读取
	//Size 获取的个数
	public FileInfo[] GetFindFile(long handle, int StartPos, int Size)
			throws Exception {
		// StartPos and Size page through the results of a FindFile handle; the reply vector
		// becomes an array, empty when nothing came back.
		Vector<FileInfo> files = (Vector<FileInfo>) GetFileUser().Execute(
				HFS_MAIN_CMD_FILE, HFS_FIND_GET, FileInfo.class.getName(),
				ByteUtil.getBytes(handle), ByteUtil.getBytes(StartPos),
				ByteUtil.getBytes(Size));

		return files.toArray(new FileInfo[0]);
	}

	//获取文件存储的结点
	public String GetFileNode(String FileName, String mode) throws Exception{
		FileUser fu = GetFileUser();

		// The length sent is the encoded byte count of the name, without its terminating zero.
		String nodes = (String) fu.Execute(HFS_MAIN_CMD_FILE, HFS_FILE_NODE,
				"string", ByteUtil.getBytes(FileName.getBytes(ByteUtil.CHARSET).length),
				ByteUtil.getBytes(FileName), ByteUtil.getBytes(mode));
		// The reply lists node IPs separated by semicolons, which OpenFile and DeleteFile split
		// apart.
		return nodes;
	}

	//打开文件
	public HFS_OPEN_FILE OpenFile(String FileName, String mode) throws Exception{
		//首先获取文件存储的结点：
		String nodes = GetFileNode(FileName, mode);
		if (nodes.length() == 0)
			return null;
		String[] ips = nodes.split(";");
		HFS_OPEN_FILE ret = null;
		// Nodes are tried in listed order and the first non-empty reply wins: for "a;b" where a
		// opens nothing, b is tried, and the handle is recorded against the IP that opened it.
		for (String ip : ips) {
			FileUser fu = GetFileUser(ip, VALUE_SERVICE_PORT);
			Vector<HFS_OPEN_FILE> files = (Vector<HFS_OPEN_FILE>) fu.Execute(
					HFS_MAIN_CMD_FILE, HFS_FILE_OPEN,
					HFS_OPEN_FILE.class.getName(),
					ByteUtil.getBytes(FileName.getBytes(ByteUtil.CHARSET).length),
					ByteUtil.getBytes(FileName), ByteUtil.getBytes(mode));
			if (!files.isEmpty()){
				ret = files.get(0);
				m_HandleList.put(ret.Handle, ip);
				break;
			}
			
		}
		// Null when every listed node returned an empty result.
		return ret;
	}

	//读取文件
	public int ReadFile(long hHandle, byte[] bytes, long pos) throws Exception{
		// Asks the handle's node for up to bytes.length bytes starting at pos.
		byte[] temp = (byte[]) GetFileUser(m_HandleList.get(hHandle), VALUE_SERVICE_PORT).Execute(
				HFS_MAIN_CMD_FILE, HFS_FILE_READ,
				"byte[]", ByteUtil.getBytes(hHandle),ByteUtil.getBytes(bytes.length), ByteUtil.getBytes(pos));
		
		int nRet = temp.length;
		
		// The reply is copied to the start of bytes; a reply longer than bytes would make
		// arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(temp, 0, bytes, 0, nRet);
		return nRet;
	}

	//设置指针位置
	public long SeekFile(long hHandle) {
		return 0;
	}

	//关闭文件
	public int CloseFile(long hHandle) throws Exception{
		// Sent to the node recorded for the handle; the server's status is returned as-is.
		FileUser fu = GetFileUser(m_HandleList.get(hHandle), VALUE_SERVICE_PORT);
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_HANDLE_CLOSE,
				"int",ByteUtil.getBytes(hHandle));
		return (int)ret;
	}

	//删除文件
	public long DeleteFile(String FileName) throws Exception{
		//首先获取文件存储的结点：
		String nodes = GetFileNode(FileName, "rb");
		
		// The delete goes to every listed node, but nRet keeps only the last node's result.
		String[] ips = nodes.split(";");
		int nRet = 0;
		for (String ip : ips) {
			FileUser fu = GetFileUser(ip, VALUE_SERVICE_PORT);
			nRet = (int) fu.Execute(HFS_MAIN_CMD_FILE, HFS_FILE_DELETE,
					"int", ByteUtil.getBytes(FileName));
		}
		return nRet;
	}

	//确定文件是否存在
	public boolean IsFileExist(String FileName) throws Exception{
		FileUser fu = GetFileUser();
		// True only when the server replies 0; any other code reads as absent.
		return (int) fu.Execute(HFS_MAIN_CMD_FILE, HFS_FILE_EXIST, "int",
				ByteUtil.getBytes(FileName)) == 0;
	}

	//确定目录是否存在
	public int IsDirExist(String DirName) throws UnsupportedEncodingException, Exception{
		FileUser fu = GetFileUser();
		// These directory calls use the file main command with the HFS_DIR sub-codes and return
		// the server status without interpreting it.
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_DIR_EXIST, "int",
				ByteUtil.getBytes(DirName));
		
		return (int)ret;
	}

	//创建目录
	public long DirCreate(String DirName) throws Exception{
		FileUser fu = GetFileUser();
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_DIR_CREATE, "int",
				ByteUtil.getBytes(DirName));

		// The int status is widened to long for the return type.
		return (int) ret;
	}

	//删除目录
	public long DirDelete(String DirName) throws Exception{
		FileUser fu = GetFileUser();
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_DIR_DELETE, "int",
				ByteUtil.getBytes(DirName));
		
		return (int)ret;
	}

	//获取系统结点列表
	private Vector<NodeInfo> GetVectorSystemNodes() throws Exception{
		// Nothing is cached: every node lookup below re-fetches the full list from the default
		// host.
		FileUser fu = GetFileUser();
		Vector<NodeInfo> nodes = (Vector<NodeInfo>) fu
				.Execute(HFS_MAIN_MONITOR, HFS_SYSTEM_NODE,NodeInfo.class.getName());
		return nodes;
	}
	
	//获取系统结点列表
	public NodeInfo[] GetSystemNodes() throws Exception{
		Vector<NodeInfo> nodes = GetVectorSystemNodes();
		return nodes.toArray(new NodeInfo[0]);
	}

	//获取当前配置服务的结点
	public String GetConfigNode() throws Exception{
		String ip = "";
		Vector<NodeInfo> nodes = GetVectorSystemNodes();
		// The first node whose type is the configuration service wins; an empty string means there
		// is none.
		for (NodeInfo node : nodes) {
			if (node.NodeType == CONFIG_SERVICE) {
				ip = node.IP;
				break;
			}
		}
		return ip;
	}

	//获取系统结点的子结点列表
	public NodeInfo[] GetChildNodes(int ParentID) throws Exception{
		Vector<NodeInfo> nodes = GetVectorSystemNodes();
		// Walks backwards so removing index i does not shift entries not yet visited.
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if (nodes.get(i).ParentID != ParentID)
				nodes.remove(i);
		}
		return nodes.toArray(new NodeInfo[0]);
	}

	//获取系统结点信息
	public NodeInfo GetNodeInfo(int NodeID) throws Exception{
		Vector<NodeInfo> nodes = GetVectorSystemNodes();
		for (NodeInfo node : nodes) {
			if (node.NodeID == NodeID)
				return node;
		}

		return null;
	}

	public NodeInfo GetNodeInfo(String IP) throws Exception{
		Vector<NodeInfo> nodes = GetVectorSystemNodes();
		for (NodeInfo node : nodes) {
			// Objects.equals lets a null IP argument match a node whose IP is null.
			if (Objects.equals(node.IP, IP))
				return node;
		}

		return null;
	}

	//查询某结点的文件列表
	public long FindNodeFile(long NodeID,  boolean IsDirOnly, String DirName) throws UnsupportedEncodingException, Exception{
		byte[] dir = new byte[1];
		// NodeID is sent as 8 bytes, then IsDirOnly as a single byte, 1 or 0.
		dir[0] = (byte) (IsDirOnly ? 0x1 : 0x0);
		FileUser fu = GetFileUser();
		Object ret = fu.Execute(HFS_MAIN_CMD_FILE, HFS_NODE_FILE, "long",
				ByteUtil.getBytes(NodeID), dir,ByteUtil.getBytes(DirName));
		
		// The returned handle feeds GetNodeFileCount and GetNodeFile paging.
		return (long) ret;
	}

	//获取当前查找文件的句柄个数 参数Handle 文件迭代查询的句柄
	public int GetNodeFileCount(long handle) throws Exception{
		FileUser fu = GetFileUser();
		int ret = (int) fu.Execute(HFS_MAIN_CMD_FILE, HFS_NODE_FILE_COUNT, "int",ByteUtil.getBytes(handle));
		return ret;
	}

	//分批获取FILE列表
	public FileInfo[] GetNodeFile(long handle, int StartPos, int Size) throws Exception{
		Vector<FileInfo> files = (Vector<FileInfo>) GetFileUser().Execute(
				HFS_MAIN_CMD_FILE, HFS_NODE_FILE_GET, FileInfo.class.getName(),
				ByteUtil.getBytes(handle), ByteUtil.getBytes(StartPos),
				ByteUtil.getBytes(Size));

		return files.toArray(new FileInfo[0]);
	}

	public DiskDriverInfo[] GetDiskDriver(String NodeIP) throws Exception{
		// Disk queries go to the given node's monitor port, not the default host.
		Vector<DiskDriverInfo> drivers = (Vector<DiskDriverInfo>)GetFileUser(NodeIP, MONITER_SERVICE_PORT)
				.Execute(HFS_MAIN_CMD_DISK, HFS_DISKDRIVER_GET,DiskDriverInfo.class.getName());
		return drivers.toArray(new DiskDriverInfo[0]);
	}

	public int GetDiskDirCount(String NodeIP, String pDirName, boolean bDirOnly) throws Exception{

		// The directory-only flag travels as an int here, unlike the single byte used in
		// FindNodeFile.
		int nDirOnly = bDirOnly?1:0;
		Object ret = GetFileUser(NodeIP, MONITER_SERVICE_PORT).Execute(
		HFS_MAIN_CMD_DISK, HFS_DISKDIR_COUNT, "int", ByteUtil.getBytes(nDirOnly),
				ByteUtil.getBytes(pDirName));
		return (int) ret;
	}

	public DirInfo[] GetDiskDir(String NodeIP, String driver, boolean bIsDir) throws Exception{
		byte[] param2 = ByteUtil.getBytes(driver);
		// The length prefix is the encoded byte count of driver with its terminating zero.
		byte[] param1 = ByteUtil.getBytes(param2.length);
		// param3 carries start 0, count 10 and the directory flag in three 4-byte slots, so the
		// request asks for entries from 0 with a count of 10.
		byte[] param3 = new byte[12];
		int nStart = 0, nSize= 10;
		int nDir = (bIsDir?1:0);
		System.arraycopy(ByteUtil.getBytes(nStart), 0, param3, 0, 4);
		System.arraycopy(ByteUtil.getBytes(nSize), 0, param3, 4, 4);
		System.arraycopy(ByteUtil.getBytes(nDir), 0, param3, 8, 4);
		
		Vector<DirInfo> dirs = (Vector<DirInfo>)GetFileUser(NodeIP, MONITER_SERVICE_PORT)
				.Execute(HFS_MAIN_CMD_DISK, HFS_DISKDIR_GET,DirInfo.class.getName(), param1, param2,
						param3);
		return dirs.toArray(new DirInfo[0]);
	}

	//创建服务器上的目录
	public boolean CreateDiskDir(String NodeIP, String DirName) throws Exception{


		// Overwrites the default target, so every later call that uses GetFileUser() also goes to
		// this node's monitor port until another call changes it.
		pServer = NodeIP;
		iPort = MONITER_SERVICE_PORT;

		// True only for a 0 reply.
		return (int) GetFileUser().Execute(HFS_MAIN_CMD_DISK, HFS_DIR_CREATE, "int",
				ByteUtil.getBytes(DirName)) == 0;
	}

	//删除服务器上的目录
	public boolean DeleteDiskDir(String NodeIP, String DirName) throws Exception{
		// Same retargeting of the default host and port as CreateDiskDir.
		pServer = NodeIP;
		iPort = MONITER_SERVICE_PORT;
		return (int) GetFileUser().Execute(HFS_MAIN_CMD_DISK, HFS_DIR_DELETE, "int",
				ByteUtil.getBytes(DirName)) == 0;
	}

	//打开文件，直接获取
	public long OpenDiskFile(int NodeID, String FileName, String OpenMode){

		return 0;
	}

	//读取文件，直接获取
	public long ReadDiskFile(long hHandle){
		return 0;
	}

	//设置指针位置，ReadDiskFile/WriteDiskFile
	public long SeekDiskFile(long hHandle){
		return 0;
	}

	//写入文件，直接存储
	public long WriteDiskFile(long hHandle){
		return 0;
	}

	//关闭文件 ，OpenDiskFile
	public long CloseDiskFile(long hHandle){
		return 0;
	}

	//删除文件
	public long DeleteDiskFile(long hHandle){
		return 0;
	}
}
