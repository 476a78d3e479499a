/*
 * Checks FileClient end to end against an HfsServer started once for the class on 127.0.0.1. The
 * server keeps its files in a temporary store folder. Tests seed files by writing straight into
 * the store, call one client job, then check the result through the client and on disk. Only the
 * server and the store persist across tests, so each test works in its own folder name.
 */
package net.drarorel.hfs;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import hfs.server.HfsServer;

/**
 * FileClient's jobs against the stand-in server, started in-process on a temporary store.
 */
public class FileClientTest {
	static final String IP = "127.0.0.1";
	static HfsServer server;
	static Path store, local;
	/**
	 * JUnit builds a new instance for each test, so each test starts with an unverified client.
	 */
	FileClient fc = new FileClient(IP);

	@BeforeClass
	public static void StartServer() throws Exception {
		local = Files.createTempDirectory("hfs-local");
		store = local.resolve("store");
		// Start binds ports 8810, 8820, 8830 and 8850 on IP, so the class fails to start if
		// another process holds them.
		server = HfsServer.Start(store, IP);
	}

	@AfterClass
	public static void StopServer() throws Exception {
		server.close();
	}

	/**
	 * Random is seeded with size, so the same size always yields the same bytes. The '\' to '/'
	 * mapping matches the server's Store.
	 */
	static byte[] Put(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Path f = store.resolve(name.replace('\\', '/'));
		Files.createDirectories(f.getParent());
		Files.write(f, data);
		return data;
	}

	@Test
	public void VerifyAppKey() throws Exception {
		HFS_PERMITTION perm = fc.VerifyAppKey("HFMS", "key", 1024);
		assertEquals("HFMS", perm.AppName);
		assertFalse(perm.AppToken.isEmpty());
		assertTrue(fc.getVerified());
		// A fresh client asking for the same app with 3 as the last argument gets null back.
		assertNull(new FileClient(IP).VerifyAppKey("HFMS", "key", 3));
	}

	@Test
	public void EmptyAppKeyIsRefused() throws Exception {
		// The server refuses an empty key with ERR_VERIFY_APP; the client returns null and stays
		// unverified.
		assertNull(fc.VerifyAppKey("HFMS", "", 1024));
		assertFalse(fc.getVerified());
	}

	@Test
	public void UploadFile() throws Exception {
		byte[] data = new byte[3000];
		new Random(1).nextBytes(data);
		Path src = local.resolve("src.bin");
		Files.write(src, data);
		// UploadFile and DownloadFile report success as 1, while handle and directory jobs report
		// 0.
		assertEquals(1, fc.UploadFile(src.toString(), "up\\src.bin"));
		assertArrayEquals(data, Files.readAllBytes(store.resolve("up/src.bin")));
	}

	@Test
	public void DownloadFile() throws Exception {
		// over 255 KiB: several reads
		byte[] data = Put("down\\big.bin", 300000);
		Path dst = local.resolve("big.bin");
		assertEquals(1, fc.DownloadFile("down\\big.bin", dst.toString()));
		assertArrayEquals(data, Files.readAllBytes(dst));
	}

	@Test
	public void WorkByHandle() throws Exception {
		// A mode containing "w" makes the server truncate the file to length 0.
		HFS_OPEN_FILE hof = fc.OpenFile("h\\f.bin", "wb");
		HFSOutputStream out = new HFSOutputStream(fc, hof.Handle);
		assertEquals(3, out.write(new byte[] { 1, 2, 3 }, 3));
		assertEquals(2, out.write(new byte[] { 4, 5 }, 2));
		// the plain form writes on at the handle's position
		assertEquals(2, fc.WriteFile(hof.Handle, new byte[] { 6, 7 }, 2));
		// This write goes to position 0 and overwrites the 1, so the file becomes 9,2,3,4,5,6,7
		// and stays 7 bytes long.
		assertEquals(1, out.write(new byte[] { 9 }, 1, 0));
		assertEquals(0, fc.CloseFile(hof.Handle));

		hof = fc.OpenFile("h\\f.bin", "rb");
		assertEquals(7, hof.File.FileSize);
		HFSInputStream in = new HFSInputStream(fc, hof.Handle);
		byte[] buf = new byte[4];
		// The reads advance through the 7 bytes: 4 bytes, then the 3 left, then 0 at the end.
		assertEquals(4, in.read(buf));
		assertArrayEquals(new byte[] { 9, 2, 3, 4 }, buf);
		assertEquals(3, in.read(buf));
		assertArrayEquals(new byte[] { 5, 6, 7 }, Arrays.copyOf(buf, 3));
		assertEquals(0, in.read(buf));
		// Returns 2, the bytes remaining after offset 5 of the 7 (6 and 7).
		assertEquals(2, in.read(buf, 5));
		fc.CloseFile(hof.Handle);
	}

	@Test
	public void GetFileInfo() throws Exception {
		byte[] data = Put("info\\a.txt", 1000);
		FileInfo info = fc.GetFileInfo("info\\a.txt");
		assertEquals("a.txt", info.FileName);
		assertEquals("info", info.DirName);
		assertEquals("txt", info.FileType);
		assertEquals(1000, info.FileSize);
		// The server reports MD5 as lowercase hex, the same form HexFormat gives here.
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)), info.MD5);
		assertTrue(info.ModifyDate.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Every store file reports NodeID 2, the value node, whose type is also 2.
		assertEquals(2, fc.GetNodeInfo(info.NodeID).NodeType);
	}

	@Test
	public void GetFileNode() throws Exception {
		Put("node\\a.txt", 1);
		// A Cyrillic name checks that multi-byte UTF-8 names survive the server's byte-counted
		// name field.
		Put("node\\Юная.txt", 1);
		assertEquals(IP, fc.GetFileNode("node\\a.txt", "rb"));
		assertEquals(IP, fc.GetFileNode("node\\Юная.txt", "rb"));
		// A write mode gets a node even for a file that does not exist yet.
		assertEquals(IP, fc.GetFileNode("node\\new.txt", "wb"));
	}

	@Test
	public void IsFileExist() throws Exception {
		Put("exist\\a.txt", 1);
		assertTrue(fc.IsFileExist("exist\\a.txt"));
	}

	@Test
	public void DeleteFile() throws Exception {
		Put("del\\a.txt", 1);
		assertEquals(0, fc.DeleteFile("del\\a.txt"));
		assertFalse(Files.exists(store.resolve("del/a.txt")));
	}

	@Test
	public void MissingFile() throws Exception {
		assertFalse(fc.IsFileExist("none.txt"));
		// For a missing file, GetFileNode returns an empty string and OpenFile returns null.
		assertEquals("", fc.GetFileNode("none.txt", "rb"));
		assertNull(fc.OpenFile("none.txt", "rb"));
	}

	@Test
	public void FindFiles() throws Exception {
		Put("find\\a1.txt", 10);
		Put("find\\b22.txt", 20);
		Put("find\\c.doc", 30);
		// '?' matches exactly one character, so a1.txt matches and b22.txt does not. Patterns are
		// matched against the whole store-relative path.
		long handle = fc.FindFile("find\\?1.txt");
		assertEquals(1, fc.GetFindCount(handle));
		handle = fc.FindFile("find\\*.txt");
		assertEquals(2, fc.GetFindCount(handle));
		// Start 1 skips a1.txt in the sorted list, and size 10 only caps the page.
		FileInfo[] files = fc.GetFindFile(handle, 1, 10);
		assertEquals(1, files.length);
		assertEquals("b22.txt", files[0].FileName);
		assertEquals(20, files[0].FileSize);
		// No match gives an empty array, not null.
		assertEquals(0, fc.GetFindFile(fc.FindFile("find\\*.xls"), 0, 10).length);
		// 20 records, 13300 bytes: more than one read
		for (int i = 0; i < 20; i++)
			Put("many\\" + i + ".txt", i);
		assertEquals(20, fc.GetFindFile(fc.FindFile("many\\*"), 0, 20).length);
	}

	@Test
	public void StoreDirectories() throws Exception {
		// Both levels are created in one call.
		assertEquals(0, fc.DirCreate("d1\\d2"));
		assertEquals(0, fc.IsDirExist("d1\\d2"));
		assertEquals(0, fc.DirDelete("d1\\d2"));
		assertEquals(Error._ERR_DIR_NOT_EXIST, fc.IsDirExist("d1\\d2"));
		Put("d1\\f.txt", 1);
		// A folder with a file in it is refused, and nothing is removed.
		assertEquals(Error._ERR_DIR_HASCHIDREN, fc.DirDelete("d1"));
		assertTrue(Files.exists(store.resolve("d1/f.txt")));
	}

	@Test
	public void ClusterNodes() throws Exception {
		NodeInfo[] nodes = fc.GetSystemNodes();
		// One node is reported for each of the server's four services, all on the same address.
		assertEquals(4, nodes.length);
		assertEquals(IP, fc.GetConfigNode());
		// All four nodes share IP; looking up by address gives the DCS, whose id is 1.
		assertEquals(1, fc.GetNodeInfo(IP).NodeID);
		// Node ids follow the service types 1, 2, 3 and 5, so id 3 is CONFIG and id 4 matches
		// nothing.
		assertEquals("CONFIG", fc.GetNodeInfo(3).NodeName);
		assertNull(fc.GetNodeInfo(4));
		NodeInfo dcs = fc.GetNodeInfo(1);
		// Only the DCS node has children; every other node has ParentID 1.
		assertTrue(dcs.HasChild);
		assertTrue(dcs.Status.DiskSize > 0);
		// only the parent's children
		NodeInfo[] children = fc.GetChildNodes(dcs.NodeID);
		assertEquals(3, children.length);
		for (NodeInfo child : children)
			assertEquals(dcs.NodeID, child.ParentID);
	}

	@Test
	public void NodeFiles() throws Exception {
		Put("nf\\x.txt", 5);
		Put("nf\\sub\\y.txt", 5);
		// Node 2 is the value node. With false, both folders and files directly under nf are
		// listed, sorted, so "sub" comes before "x.txt".
		long handle = fc.FindNodeFile(2, false, "nf");
		assertEquals(2, fc.GetNodeFileCount(handle));
		FileInfo[] files = fc.GetNodeFile(handle, 0, 10);
		assertEquals("sub", files[0].FileName);
		assertTrue(files[0].IsDir);
		// FileCount counts files only, here y.txt; subfolders are counted separately.
		assertEquals(1, files[0].FileCount);
		assertEquals("x.txt", files[1].FileName);
		// true keeps folders only, leaving just sub.
		assertEquals(1, fc.GetNodeFileCount(fc.FindNodeFile(2, true, "nf")));
		// the DCS node holds no files
		assertEquals(0, fc.GetNodeFileCount(fc.FindNodeFile(1, false, "nf")));
	}

	@Test
	public void NodeDisks() throws Exception {
		DiskDriverInfo[] drivers = fc.GetDiskDriver(IP);
		// The server sends each root's first path character, which is "/" on a single-root Unix
		// system.
		assertEquals("/", drivers[0].Name);
		assertTrue(drivers[0].TotalSize >= drivers[0].FreeSize && drivers[0].FreeSize > 0);
		Path dir = Files.createTempDirectory("hfs-disk");
		Files.createDirectory(dir.resolve("a"));
		Files.write(dir.resolve("b.txt"), new byte[1]);
		// false counts both entries, a and b.txt; true counts only the folder a.
		assertEquals(2, fc.GetDiskDirCount(IP, dir.toString(), false));
		assertEquals(1, fc.GetDiskDirCount(IP, dir.toString(), true));
		DirInfo[] entries = fc.GetDiskDir(IP, dir.toString(), false);
		// Entries come back sorted by name.
		assertEquals("a", entries[0].Name);
		assertFalse(entries[0].IsFile);
		assertEquals("b.txt", entries[1].Name);
		assertTrue(entries[1].IsFile);
	}

	@Test
	public void DiskDirectories() throws Exception {
		Path made = local.resolve("made");
		// Disk jobs take absolute paths on the node's own file system, not store names.
		assertTrue(fc.CreateDiskDir(IP, made.toString()));
		assertTrue(Files.isDirectory(made));
		assertTrue(fc.DeleteDiskDir(IP, made.toString()));
		assertFalse(Files.exists(made));
		// Deleting a folder that is no longer there gives false.
		assertFalse(fc.DeleteDiskDir(IP, made.toString()));
	}

	@Test(timeout = 10000)
	public void ReplyCutShort() throws Exception {
		// The socket accepts and then closes at once, so the reply is cut off. Execute must end
		// with EOFException rather than hang, and the timeout bounds the test.
		try (ServerSocket closing = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					closing.accept().close();
				} catch (Exception e) {
				}
			}).start();
			assertThrows(EOFException.class,
					() -> new FileUser(IP, closing.getLocalPort()).Execute(fc.HFS_MAIN_CMD_FILE, fc.HFS_FILE_EXIST, "int"));
		}
	}

	@Test
	public void PooledChannels() throws Exception {
		// The pool connects to the DCS port 8810.
		SocketClnt pool = new SocketClnt(IP, 8810);
		SocketChannel ch = pool.GetSocketChannel();
		pool.ReleaseSocket(ch);
		Thread.sleep(100);
		// A channel released and taken again within the idle limit is reused unchanged.
		assertSame(ch, pool.GetSocketChannel());
		pool.ReleaseSocket(ch);
		// idle past SOCKET_MAX_SECOND: closed and replaced
		pool.m_SocketList.get(ch).clTime -= 61000;
		assertNotSame(ch, pool.GetSocketChannel());
		assertFalse(ch.isOpen());
		// Dispose releases the pool's channels.
		pool.Dispose();
	}
}
