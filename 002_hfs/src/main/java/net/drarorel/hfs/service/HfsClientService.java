/*
 * Wraps the native client in Java methods. loadDriver must succeed before the other calls: it runs
 * the two native setup calls on a helper thread, waits at most five seconds, and records their
 * results in two volatile flags. validateDriver reloads whenever either flag is not true. The
 * stream-based download and upload open a native stream, copy data in chunks through a fixed
 * buffer, and close the stream when they return normally. The remaining methods forward straight
 * to Clibrary.INSTANTCE.
 */
package net.drarorel.hfs.service;

import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import net.drarorel.hfs.client.Clibrary;
import net.drarorel.hfs.exception.ExceptionCast;
import net.drarorel.hfs.exception.HfsException;
import net.drarorel.hfs.model.HfsDriver;
import net.drarorel.hfs.service.proxy.HfsClientServiceProxy;

/**
 * <p/>
 * Description: 环保库操作组件<br />
 * <p/>
 * 职责1： 加载环保库驱动<br />
 * 职责2： 上传文件(InputStream, sourcePath)<br />
 * 职责3： 下载文件(OutputStream, sourcePath)<br />
 * 职责4： 获取文件信息(FileInfo)<br />
 * 职责5： 删除文件(sourcePath)<br />
 * <p/>
 *
 * @see HfsDriver 加载配置文件，获取ip 、 appName、 appId、 port、 appKey等信息
 * @see HfsClientServiceProxy 代理对象
 */

@Data
public class HfsClientService {

    private HfsDriver hfsDriver;

    /**
     * Null until the native CheckNetWork returns, then true or false. The helper thread writes it
     * and the calling thread reads it, which is why it is volatile.
     */
    private volatile Boolean checkNetwork = null;

    /**
     * Follows the same null/true/false rule for InitApplication and is written on the same helper
     * thread.
     */
    private volatile Boolean appFlag = null;


    /**
     * 校验是否加载成功
     */
    public void validateDriver() {
        // Null also covers a timeout. If hfsDriver was never set, the helper call throws, both
        // flags stay null, and loadDriver throws HfsException.
        if (checkNetwork == null || !checkNetwork || appFlag == null || !appFlag) {
            loadDriver(this.hfsDriver);
        }
    }

    /**
     * 下载文件
     *
     * @param outputStream 输出流对象
     * @param fileName     文件路径
     * @return false 表示失败
     * @throws IOException IO异常
     */
    public boolean downloadFile(OutputStream outputStream, String fileName) throws IOException {
        // Serves as the read chunk; it is replaced by a smaller array for the final piece.
        byte[] bytes = new byte[261120];
        // Checking first means a missing file fails with HfsException before any stream is opened.
        boolean bRet = Clibrary.INSTANTCE.IsFileExist(fileName);
        if (!bRet) {
            throw new HfsException("读取文件在服务器不存在!");
        }

        Pointer pointer = Clibrary.INSTANTCE.OpenStream(fileName, "rb");

        // The native call fills element 0, which supplies the size that controls the loop.
        Clibrary.HFS_FILE_INFO[] info = new Clibrary.HFS_FILE_INFO[1];
        boolean streamInfoFlag = Clibrary.INSTANTCE.GetStreamInfo(pointer, info);
        if (!streamInfoFlag) {
            if (pointer != null) {
                Clibrary.INSTANTCE.CloseStream(pointer);
            }
            throw new HfsException("读取文件失败，请检查文件是否在服务器存在!");
        }
        long size = info[0].uiFileSize;

        System.out.println(size);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
        long lread = 0;

        // The loop runs until EofStream returns -1, and each pass reads exactly one chunk.
        while (Clibrary.INSTANTCE.EofStream(pointer).intValue() != -1) {
            // For example, with size 300000 the first pass reads 261120 bytes and leaves 38880. On
            // the next pass 38880 is smaller than the buffer, so the buffer shrinks to 38880
            // bytes, and that read brings size to 0.
            if (size < bytes.length) {
                bytes = new byte[(int) size];
            }
            lread = Clibrary.INSTANTCE.ReadStream(pointer, bytes, bytes.length);
            // Any read shorter than the requested count closes both streams and returns false.
            if (lread != bytes.length) {
                System.out.println("ReadStream error");
                bufferedOutputStream.close();
                Clibrary.INSTANTCE.CloseStream(pointer);
                return false;
            }
            size -= lread;
            if (size <= 0) {
                System.out.println("ReadStream finished");
            }
            // The whole buffer is written because a shorter read has already returned false, so
            // the buffer length equals lread here.
            bufferedOutputStream.write(bytes);
        }
        // Closing the buffered wrapper also closes the caller's outputStream.
        bufferedOutputStream.close();
        Clibrary.INSTANTCE.CloseStream(pointer);

        return true;
    }

    /**
     * 上传文件
     * @param appid       应用ID
     * @param inputStream 文件输入流对象
     * @param fileName  用Java读取的文件路径
     * @param distName  上传到环保库名的位置
     * @param fileMd5        文件的md5
     * @return false 表示失败
     * @throws IOException IO异常
     */
    public boolean uploadFile(int appid,InputStream inputStream, String fileName, String distName, String fileMd5) throws IOException {
        // A null fileMd5 throws NullPointerException here; the upload test passes an empty string.
        fileMd5 = fileMd5.trim();
        int[] bSucc = new int[1];
        // When no stream is returned, status 1 in bSucc[0] counts as success and inputStream is
        // never read; any other null result means failure.
        Pointer pointer = Clibrary.INSTANTCE.OpenStreamForUpload(appid,fileName, "wb", distName, fileMd5, bSucc);
        if(pointer == null){
            if(bSucc[0] == 1){
                return true;
            }
            return false;
        }
        byte[] bytes = new byte[261120];
        long len = 0;
        long lwrite = 0;

        try {
            // read returns at most the buffer length, and len is passed as the count, so only the
            // filled bytes are written. For example, a 1000-byte input writes 1000 bytes, and the
            // next read returns -1.
            while ((len = inputStream.read(bytes)) != -1) {
                lwrite = Clibrary.INSTANTCE.WriteStream(pointer, bytes, len);
                if (lwrite != len) {
                    System.out.println("WriteStream error");
                    Clibrary.INSTANTCE.CloseStream(pointer);
                    return false;
                }
            }
        } catch (IOException e) {
            Clibrary.INSTANTCE.CloseStream(pointer);
            throw e;
        }
        Clibrary.INSTANTCE.CloseStream(pointer);
        return true;
    }

    /*上传本地文件*/
    public boolean uploadFile(String sourcePath, String distName) {
        // The native side reads the local file itself, so no Java stream is involved.
        return Clibrary.INSTANTCE.UploadStream(sourcePath, distName);
    }

    /**
     * The local path is passed as WString so it crosses to native code as a wide string.
     */
    public boolean uploadFile_U(WString sourcePath, String distName){
        return Clibrary.INSTANTCE.UploadStream_U(sourcePath,distName);
    }

    /*把全部记录写入数据库*/
    public long WriteTable(){
        // The literal "all" is the table argument to the native call.
        return  Clibrary.INSTANTCE.WriteRec2Table("all");
    }

    /*下载文件*/
    public boolean downloadFile(String sourcePath, String distName) {
        return Clibrary.INSTANTCE.DownloadStream(sourcePath, distName);
    }

    public boolean downloadFile_U(String sourcePath, WString distName){
        return Clibrary.INSTANTCE.DownloadStream_U(sourcePath,distName);
    }

    /*添加磁盘转换任务*/
    public int AddDisCvtTask(String srcFilePathName, String dstFilePathName, String strStyle, int serviceType){
        // Only non-empty paths get the prefix, so "a/b.txt" becomes "JAVACLIENT/a/b.txt" and ""
        // passes through unchanged; a null path throws NullPointerException.
        if(!srcFilePathName.isEmpty()){
            srcFilePathName = "JAVACLIENT/" + srcFilePathName;
        }
        if(!dstFilePathName.isEmpty()){
            dstFilePathName = "JAVACLIENT/" + dstFilePathName;
        }
        return Clibrary.INSTANTCE.AddDisCvtTask(srcFilePathName, dstFilePathName, strStyle, serviceType);
    }

    /*查询磁盘转换任务*/
    public int QueryDisCvtTask(int nTaskID, Pointer cszDisFile, IntByReference nLen) {
        // The caller supplies the output buffer and the length holder that the native call writes
        // into.
        return Clibrary.INSTANTCE.QueryDisCvtTask(nTaskID,cszDisFile,nLen);
    }

    /*按照MD5查询文件信息*/
    public boolean GetFileInfoByMD5(String szMD5, Clibrary.HFS_FILE_INFO[] pHFSFileInfo){
        return Clibrary.INSTANTCE.GetFileInfoByMD5(szMD5,pHFSFileInfo);
    }

    /**
     * 判断服务器中文件是否存在
     *
     * @param sourcePath 文件路径
     * @return true 表示存在
     */
    public boolean isFileExist(String sourcePath) {
        return Clibrary.INSTANTCE.IsFileExist(sourcePath);
    }

    /**
     * 加载驱动
     * @param hfsDriver 连接及应用配置
     */
    public void loadDriver(HfsDriver hfsDriver) {
        // This replaces the handler for the whole process, and it does so on every call.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionCast());
        this.hfsDriver = hfsDriver;
        // Each flag is assigned as soon as its native call returns. A timeout between the two
        // calls therefore leaves checkNetwork set and appFlag null.
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            checkNetwork = Clibrary.INSTANTCE.CheckNetWork(hfsDriver.getIp(), hfsDriver.getPort());
            appFlag = Clibrary.INSTANTCE.InitApplication(hfsDriver.getIp(), hfsDriver.getPort(), hfsDriver.getAppId(), hfsDriver.getAppName(), hfsDriver.getAppKey());
            return true;
        });
        Thread connThread = new Thread(task);
        connThread.start();
        try {
            // A timeout, an interruption, or an exception thrown inside the task is caught below,
            // and the flags decide the outcome.
            task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) { // 连接超时
            // The helper thread is stopped so that a native call that has not returned does not
            // keep running after the wait.
            connThread.stop();
            e.printStackTrace();
        }
        // The network check comes first, so when both calls fail, only the network message is
        // reported.
        if (checkNetwork == null || !checkNetwork) {
            throw new HfsException("网络连接失败，请检查ip或者端口是否正确！");
        }
        if (appFlag == null || !appFlag) {
            throw new HfsException("应用加载失败，请检查appId、appName、appKey是否正确！");
        }
    }

    /*删除远程文件*/
    public boolean deleteFileEx(String szFile){
        // A native result greater than 0 maps to true; zero or a negative value maps to false.
        return Clibrary.INSTANTCE.DeleteFileEx(szFile) > 0;
    }

    /**
     * Sets jna.encoding before the first Clibrary call runs, then runs only the download test.
     */
    public static void main(String[] args) throws IOException {
        // 乱码问题处理
        System.setProperty("jna.encoding", "UTF-8");

        // 测试下载
        testDownload();
    }

    /**
     * Gets the service through the proxy and loads the driver. It then downloads one file three
     * times: once through the stream method and twice through the wide-string native call. The
     * boolean results are not checked.
     */
    private static void testDownload() throws IOException {
        HfsClientService hfsClientService =  HfsClientServiceProxy.getProxy();
        hfsClientService.loadDriver(new HfsDriver(System.getProperty("hfs.ip", "192.168.25.130"), 8810, 1024, "HFMS", "YOUR_APP_KEY"));
        boolean fileExist = hfsClientService.isFileExist("20200520003.txt");
        System.out.println("文件是否存在：" + fileExist);
        boolean bResult = hfsClientService.downloadFile(new FileOutputStream(new File("d:\\Юная333.txt")), "20200520003.txt");
        bResult = hfsClientService.downloadFile_U("20200520003.txt",new WString("d:\\Юная333003.txt"));
        bResult = hfsClientService.downloadFile_U("20200520003.txt",new WString("d:\\20200520003001.txt"));
    }


    /**
     * 文件上传测试
     * @throws IOException
     */
    private static void testUpload() throws IOException {
        // Builds the service directly rather than through the proxy. It uploads with the
        // wide-string and stream methods, passing an empty MD5 to the stream version, and then
        // downloads a file.
        HfsClientService hfsClientService =new HfsClientService();
        hfsClientService.loadDriver(new HfsDriver("192.168.25.130", 8810, 1024, "HFMS", "YOUR_APP_KEY"));

        boolean bRet = hfsClientService.uploadFile_U(new WString("E:\\qqqq20191120018.xml"),"ccndx\\qqqq20191120018.xml");
        bRet = hfsClientService.uploadFile_U(new WString("E:\\Юная Ангелина унаследовала2.txt"),"ccndx\\20200520002.txt");
        bRet = hfsClientService.uploadFile(1024,new BufferedInputStream(new FileInputStream("E:\\Юная Ангелина унаследовала3.txt")), "20200520003.txt", "test\\ccnd3x\\20200520003.txt","");

        String fileName = "HFS202004001.docx";
        boolean fileExist = hfsClientService.isFileExist(fileName);
        if(fileExist){
            hfsClientService.downloadFile(new FileOutputStream(new File("D://" + fileName)), fileName);
        } else {
            hfsClientService.downloadFile(new FileOutputStream(new File("D://" + fileName)), fileName);
        }
    }

}
