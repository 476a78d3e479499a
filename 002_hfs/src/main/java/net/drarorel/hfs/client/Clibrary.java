/*
 * Binds a native file-server client library to Java through JNA, and declares one Java method per
 * native export. The calls cover connection and application setup, remote streams, whole-file
 * upload and download, directories, searches, deletion, MD5 lookup and disk-conversion tasks. A
 * Pointer returned by OpenStream, OpenStreamX or OpenStreamForUpload is the handle passed to the
 * Read, Write, Seek, Tell, Eof and GetStreamInfo calls, and CloseStream releases it. HFS_FILE_INFO
 * mirrors the native file-information record that GetStreamInfo, GetFileInfoByMD5 and GetFindFile
 * fill in.
 */
package net.drarorel.hfs.client;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Description:  调用dll的java类
 */
public interface Clibrary extends Library {

    /**
     * HfsClientService.loadDriver calls this first, with the configured ip and port, and treats
     * false as a network failure.
     */
    boolean CheckNetWork(String lpIPAddress, int nPort);

    /**
     * Called by loadDriver right after CheckNetWork; a false result makes loadDriver throw the
     * application-load error.
     */
    boolean InitApplication(String strServerIP, int nPort, int nID, String strName, String strKey);

    /**
     * downloadFile uses this as a precondition before opening a stream, and isFileExist forwards
     * to it directly.
     */
    boolean IsFileExist(String fpCcndPDBFile);

    /*添加磁盘转换任务*/
    int AddDisCvtTask(String strSourceFile, String strDisFile, String strDisType, int nConvertType);

    /*查询磁盘转换任务*/
    int QueryDisCvtTask(int nTaskID, Pointer cszDisFile, IntByReference nLen);

    /*按照MD5查询文件信息*/
    boolean GetFileInfoByMD5(String szMD5, HFS_FILE_INFO[] pHFSFileInfo);

    /*打开远程文件*/
    Pointer OpenStream(String pszFile, String pszMode);

    /*根据MD5打开远程文件*/
    Pointer OpenStreamForUpload(long uiParam1,String pszFile, String pszMode, String pszDisFullName, String szMD5,int[] dbStatus);

    /**
     * Takes the same path and mode as OpenStream plus a destination name; the service layer does
     * not call it.
     */
    Pointer OpenStreamX(String pszFile, String pszMode, String pszDisFullName);

    /*写入数据库*/
    long WriteRec2Table(String pszTable);

    /*关闭流*/
    long CloseStream(Pointer pStream);

    /**
     * 从流读取指定长度数组
     *
     * @param pStream 文件流
     * @return 读取的数据长度
     */
    long ReadStream(Pointer pStream, byte[] buffer, long ulCount);

    /*写入指定数据到指定流*/
    long WriteStream(Pointer pStream, byte[] buffer, long ulCount);

    /*调整流的指针*/
    long SeekStream(Pointer pStream, long lOffset, long lWhence);

    /*流的长度*/
    long TellStream(Pointer pStream);

    /*判断流是否读取到结尾*/
    NativeLong EofStream(Pointer pStream);

    /*向服务器上传文件*/
    boolean UploadStream(String szResearch, String szServerFile);

    /*向服务器上传一个大话题的文件*/
    boolean UploadStreamX(String szResearch, String szServerFile, String szServerDir);

    /*从服务器上下载文件*/
    boolean DownloadStream(String szServerFile, String szResearch);

    /*从服务器上下载一个大话题的文件*/
    boolean DownloadStreamX(String szServerFile, String szResearch, String szServerDir);

    /*Unicode API 封装*/
    boolean UploadStream_U(WString szResearch, String szServerFile);

    /*Unicode API 封装*/
    boolean UploadStreamX_U(WString szResearch, String szServerFile, String szServerDir);

    /*Unicode API 封装*/
    boolean DownloadStream_U(String szServerFile, WString szResearch);

    /*Unicode API 封装*/
    boolean DownloadStreamX_U(String szServerFile, WString szResearch, String szServerDir);

    /*获取流的文件信息*/
    boolean GetStreamInfo(Pointer pStream, HFS_FILE_INFO[] pHFSFileInfo);

    /*建立目录*/
    boolean CreateDir(String pszDir);

    /*建立目录*/
    boolean CreateDirX(String pszDir, String szServerDir);

    /*批量建立目录*/
    boolean CreateDirBatch(String pszDir, String szExistingDir);

    /*以任务方式执行查找*/
    boolean FindFile(String pFile, long uiTask);

    /*根据条件查询*/
    boolean FindFileEx(String pFile, String pRange, Pointer pVoid);

    /*获取条件查询的数据*/
    long GetFindCount(long pVoid);

    /*获取查询的文件信息*/
    long GetFindFile(long pVoid, HFS_FILE_INFO[] pFileArray, long ucount, long uiGroup);

    /*关闭文件*/
    long CloseFile(long pVoid);

    /*删除远程文件*/
    long DeleteFileEx(String pCDBFile);

    /*根据任务查找目录大小*/
    NativeLong CalDirSize(String pszPath, String pszVert);

    /*提取大文件信息*/
    NativeLong ExtractServerFile(String pszCDBFile, String pMDBFile, String pszRotateMode, int nExtractBufferSize);

    /*生成MD5*/
    boolean GenerateMD5(String pszFile, Pointer pszMD5);

    /**
     * JNA resolves each method of this interface by name against the loaded library, and every
     * service call goes through this single instance; loading runs when the interface is first
     * initialized.
     */
    Clibrary INSTANTCE = Native.loadLibrary("hfsclient", Clibrary.class);

    /**
     * Every byte array is an inline fixed-length buffer in the native record, so its length here
     * must equal the native size exactly. Callers pass a one-element array: downloadFile passes an
     * array whose element is null and reads info[0] after the call.
     */
    class HFS_FILE_INFO extends Structure {
        public byte[] tsDirName = new byte[255];                                    // 路径
        public byte[] tsTableName = new byte[MAX_TABLE_LENGTH];                     //本文件所在库名
        public byte[] tsFileName = new byte[255];                                   // 文件名
        public byte[] tsFileType = new byte[MAX_FILE_EXT];                           // 文件扩展名
        /**
         * A Java long is 64 bits under JNA; downloadFile uses this value as the total number of
         * bytes still to read.
         */
        public long uiFileSize;                                                     // 文件大小
        public byte[] tsCreateDate = new byte[20];                            // 创建日期
        public byte[] tsModifyDate = new byte[20];                           // 修改日期
        public byte[] MD5 = new byte[33];                                           // 文件唯一号MD5编码
        public byte btFlag;
        public byte bIsDir;                                                // 文件 or 目录
        public int NodeID;                                                        // 存储文件的节点ID

        /**
         * These three fields repeat the layout of DOBPOS inline, in the same order.
         */
        public long ulPos;                                                         // 外存储设备内容的位置
        public long ulSize;                                                        // 外存储设备内容的大小
        public byte[] tsVirtualName = new byte[287];                               // 外部设备名

        public long uiFileCount;
        public long uiDirCount;
        /**
         * Eight bytes, sized by NET_DATA_SIZE_T and declared after the two 64-bit counters.
         */
        public byte[] pData = new byte[NET_DATA_SIZE_T];

        /**
         * Static fields are not part of the JNA layout; only the names listed in getFieldOrder are
         * mapped.
         */
        public static final int MAX_FILE_PATH = 260;
        public static final int MAX_FILE_ID = 255;
        public static final int MAX_FILE_EXT = 32;
        /**
         * 255 + 1 gives the 256-byte tsTableName buffer.
         */
        public static final int MAX_TABLE_LENGTH = MAX_FILE_ID + 1;
        public static final int NET_DATA_SIZE_T = 8;

        /**
         * JNA lays the fields out in exactly this order, so it must follow the native declaration;
         * a name that is missing or misspelled here makes JNA reject the layout.
         */
        @Override
        protected List<String> getFieldOrder() {
            List<String> Field = new ArrayList<>();
            Field.add("tsDirName");
            Field.add("tsTableName");
            Field.add("tsFileName");
            Field.add("tsFileType");
            Field.add("uiFileSize");
            Field.add("tsCreateDate");
            Field.add("tsModifyDate");
            Field.add("MD5");
            Field.add("btFlag");
            Field.add("bIsDir");
            Field.add("NodeID");
            Field.add("ulPos");
            Field.add("ulSize");
            Field.add("tsVirtualName");
            Field.add("uiFileCount");
            Field.add("uiDirCount");
            Field.add("pData");
            return Field;
        }

        /**
         * Alignment 1 means no padding. For example, MD5 ends at byte 879, btFlag and bIsDir fill
         * 879 and 880, and NodeID starts at 881 rather than 884. The whole record comes to 1212
         * bytes.
         */
        public HFS_FILE_INFO() {
            super(1);
        }

        /**
         * Holds the same three fields as the outer ulPos, ulSize and tsVirtualName. No alignment
         * argument is passed, so it uses the Structure default alignment.
         */
        public class DOBPOS extends Structure{
            public long ulPos;                                                         // 外存储设备内容的位置
            public long ulSize;                                                        // 外存储设备内容的大小
            public byte[] tsVirtualName = new byte[287];           // 外部设备名

            @Override
            protected List<String> getFieldOrder() {
                List<String> Field = new ArrayList<>();
                Field.add("ulPos");
                Field.add("ulSize");
                Field.add("tsVirtualName");
                return Field;
            }

        }

        /**
         * The JNA marker interface makes this type go across the native boundary as a pointer,
         * while ByValue below copies the whole record.
         */
        public class ByReference extends HFS_FILE_INFO implements Structure.ByReference{}

        public class ByValue extends HFS_FILE_INFO implements Structure.ByValue{}

    }

}
