/*
 * Drives HfsClientService through its CGLIB proxy against an HfsServer started once for the class,
 * with the driver set before each test. getAppFlag stays null until the first operation; after it,
 * the network and app flags are set. The loadDriver tests use a plain, unproxied instance instead.
 * Seeded files are written straight into the shared store, and results are checked on disk and by
 * MD5.
 */
package net.drarorel.hfs.service;

import static org.junit.Assert.*;

import com.sun.jna.Memory;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import hfs.server.HfsServer;
import net.drarorel.hfs.client.Clibrary;
import net.drarorel.hfs.exception.HfsException;
import net.drarorel.hfs.model.HfsDriver;
import net.drarorel.hfs.service.proxy.HfsClientServiceProxy;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HfsClientService's jobs through its proxy, over the hfsclient stand-in, against the stand-in
 * server started in-process on a temporary store.
 */
public class HfsClientServiceTest {
    static final String IP = "127.0.0.1";
    static final HfsDriver DRIVER = new HfsDriver(IP, 8810, 1024, "HFMS", "key");
    static HfsServer server;
    static Path store, local;
    /**
     * A fresh proxy is made for each test, so setting the driver alone leaves it unverified.
     */
    HfsClientService service = HfsClientServiceProxy.getProxy();

    @BeforeClass
    public static void startServer() throws Exception {
        local = Files.createTempDirectory("hfs-local");
        store = local.resolve("store");
        server = HfsServer.Start(store, IP);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void setDriver() {
        service.setHfsDriver(DRIVER);
    }

    /**
     * Seeding with size makes the bytes repeatable, and the '\' to '/' mapping matches the
     * server's Store.
     */
    static byte[] put(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Path f = store.resolve(name.replace('\\', '/'));
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        return data;
    }

    /**
     * Lowercase hex, the same form the server uses for its MD5 fields.
     */
    static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    @Test
    public void loadDriver() throws Exception {
        HfsClientService plain = new HfsClientService();
        plain.loadDriver(DRIVER);
        assertTrue(plain.getCheckNetwork() && plain.getAppFlag());
        // After a successful loadDriver, validateDriver must return without throwing.
        plain.validateDriver();
        // another thread's uncaught exception is still reported
        PrintStream err = System.err;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        // System.err is captured to see what the default handler prints for another thread's
        // exception, and it is restored in finally so later output is unaffected.
        System.setErr(new PrintStream(caught, true));
        try {
            Thread t = new Thread(() -> {
                throw new IllegalStateException("lost");
            });
            t.start();
            t.join();
        } finally {
            System.setErr(err);
        }
        assertTrue(caught.toString().contains("IllegalStateException: lost"));
    }

    @Test
    public void loadDriverFailures() throws Exception {
        int port;
        // Takes a free port and closes it, so nothing listens there and the connection must fail.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HfsClientService plain = new HfsClientService();
        HfsException e = assertThrows(HfsException.class,
                () -> plain.loadDriver(new HfsDriver(IP, port, 1024, "HFMS", "key")));
        // The message prefix for a failed network connection.
        assertTrue(e.getMessage().startsWith("网络连接失败"));
        // The server accepts the connection but refuses the empty key, giving the app-load failure
        // prefix.
        e = assertThrows(HfsException.class, () -> plain.loadDriver(new HfsDriver(IP, 8810, 1024, "HFMS", "")));
        assertTrue(e.getMessage().startsWith("应用加载失败"));
    }

    @Test
    public void proxyValidatesFirst() throws Exception {
        assertNull(service.getAppFlag());
        put("p.txt", 1);
        assertTrue(service.isFileExist("p.txt"));
        assertTrue(service.getCheckNetwork() && service.getAppFlag());
    }

    @Test
    public void downloadToStream() throws Exception {
        // over 261120 bytes: the last read is short
        byte[] data = put("dl\\big.bin", 300000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(service.downloadFile(out, "dl\\big.bin"));
        assertArrayEquals(data, out.toByteArray());
        // A missing file throws HfsException instead of returning false.
        assertThrows(HfsException.class, () -> service.downloadFile(new ByteArrayOutputStream(), "none.bin"));
    }

    @Test
    public void uploadFromStream() throws Exception {
        byte[] data = new byte[5000];
        new Random(5).nextBytes(data);
        assertTrue(service.uploadFile(1024, new ByteArrayInputStream(data), "a.bin", "us\\a.bin", md5(data)));
        assertArrayEquals(data, Files.readAllBytes(store.resolve("us/a.bin")));
        // the server holds that MD5: nothing is read or sent, and distName is stored
        InputStream unread = new InputStream() {
            // Any read fails the test, which proves that no data was sent.
            public int read() {
                throw new AssertionError("data sent");
            }
        };
        // The MD5 is passed with a leading space, and the copy is still made from the stored file.
        assertTrue(service.uploadFile(1024, unread, "a.bin", "us\\copy.bin", " " + md5(data)));
        assertArrayEquals(data, Files.readAllBytes(store.resolve("us/copy.bin")));
    }

    @Test
    public void uploadLocalFile() throws Exception {
        // A Cyrillic local name checks non-ASCII paths on both the plain form and the WString
        // form.
        Path src = local.resolve("Юная.txt");
        Files.write(src, "Юная".getBytes("UTF-8"));
        assertTrue(service.uploadFile(src.toString(), "ul\\a.txt"));
        assertTrue(service.uploadFile_U(new WString(src.toString()), "ul\\Юная.txt"));
        assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(store.resolve("ul/a.txt")));
        assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(store.resolve("ul/Юная.txt")));
    }

    @Test
    public void downloadToLocalFile() throws Exception {
        byte[] data = put("dlf\\a.bin", 70000);
        Path dst = local.resolve("a.bin"), wide = local.resolve("Юная333.txt");
        assertTrue(service.downloadFile("dlf\\a.bin", dst.toString()));
        assertTrue(service.downloadFile_U("dlf\\a.bin", new WString(wide.toString())));
        assertArrayEquals(data, Files.readAllBytes(dst));
        assertArrayEquals(data, Files.readAllBytes(wide));
    }

    @Test
    public void existAndDelete() throws Exception {
        put("del\\a.txt", 1);
        assertTrue(service.isFileExist("del\\a.txt"));
        assertTrue(service.deleteFileEx("del\\a.txt"));
        assertFalse(service.isFileExist("del\\a.txt"));
        // A second delete of the same file gives false.
        assertFalse(service.deleteFileEx("del\\a.txt"));
    }

    @Test
    public void fileInfoByMd5() throws Exception {
        byte[] data = put("md5\\a.txt", 12345);
        // A one-element array whose struct the call fills in.
        Clibrary.HFS_FILE_INFO[] info = new Clibrary.HFS_FILE_INFO[1];
        info[0] = new Clibrary.HFS_FILE_INFO();
        assertTrue(service.GetFileInfoByMD5(md5(data), info));
        assertEquals(12345, info[0].uiFileSize);
        // trim removes the zero padding of the fixed-width name field.
        assertEquals("a.txt", new String(info[0].tsFileName, "UTF-8").trim());
        // Only the first 32 bytes hold hex digits; the rest of the field is padding.
        assertEquals(md5(data), new String(info[0].MD5, 0, 32, "UTF-8"));
        // The MD5 of a single zero byte matches no seeded file, so the lookup gives false.
        assertFalse(service.GetFileInfoByMD5(md5(new byte[1]), info));
    }

    @Test
    public void writeTable() throws Exception {
        put("tab\\a.txt", 7);
        long count;
        // Every regular file in the shared store counts, including those from other tests.
        try (var files = Files.walk(store)) {
            count = files.filter(Files::isRegularFile).count();
        }
        assertEquals(count, service.WriteTable());
        // The server names the table after the store folder plus "." plus the table name, beside
        // the store.
        List<String> records = Files.readAllLines(local.resolve("store.all"));
        assertEquals(count, records.size());
        // Each record is the '/' path relative to the store, then size and MD5, separated by tabs.
        assertTrue(records.contains("tab/a.txt\t7\t" + md5(Files.readAllBytes(store.resolve("tab/a.txt")))));
    }

    @Test
    public void conversionTask() throws Exception {
        // The task is given a bare name, so the source must already sit under JAVACLIENT\ to be
        // found.
        byte[] data = put("JAVACLIENT\\src.doc", 100);
        int id = service.AddDisCvtTask("src.doc", "dst.pdf", "pdf", 1);
        assertTrue(id > 0);
        // A 64-byte buffer for the name, with the length passed in and written back.
        Memory name = new Memory(64);
        IntByReference len = new IntByReference(64);
        assertEquals(1, service.QueryDisCvtTask(id, name, len));
        assertEquals("JAVACLIENT/dst.pdf", name.getString(0));
        // 18 is the length of "JAVACLIENT/dst.pdf": 10 + 1 + 7.
        assertEquals(18, len.getValue());
        // The server's conversion copies src to dst, so the result equals the seeded bytes.
        assertArrayEquals(data, Files.readAllBytes(store.resolve("JAVACLIENT/dst.pdf")));
    }
}
