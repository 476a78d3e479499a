/*
 * STAND-IN for the HFS cluster's server, which can't be had here. It is not the real server: one
 * process over a store folder answers the HFS wire protocol that FileClient and the hfsclient
 * stand-in speak, on the DCS, value, config and monitor ports of one address, every port answering
 * every sub-command. Files live in the store under their HFS names, '\' taken as '/'. Disk commands
 * (main command 2) work on this machine's own file system by absolute path. VERIFY_APPKEY stands in
 * for sign-in: a non-empty name and key get the permission back with a token.
 *
 * Commands that the protocol lacks, added here for the hfsclient stand-in's jobs:
 *   0x010E FILE_MD5 (main 4): md5, dst -> the FileInfo of a store file with that MD5; a non-empty
 *          dst is stored as a copy of it (upload by MD5, no data sent). -1 when none has it.
 *   0x020C TABLE_WRITE (main 4): table -> writes "name, size, MD5" records, one for each store
 *          file, into the table STORE_FOLDER.table beside the store; the code is their count.
 *   0x0701 TASK_ADD (main 5): src, dst, style, int type -> the conversion task's id; the
 *          conversion is a copy of src to dst.
 *   0x0702 TASK_QUERY (main 5): int id -> the task's dst name.
 *
 * Start: java stubs/server/src/main/java/hfs/server/HfsServer.java STORE_FOLDER ADDRESS
 */
package hfs.server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HfsServer implements Closeable {
	static final int[] PORTS = { 8810, 8820, 8830, 8850 };
	static final int[] TYPES = { 1, 2, 3, 5 };
	static final String[] NAMES = { "DCS", "VALUE", "CONFIG", "MONITOR" };
	static final int VALUE_NODE = 2;

	static final int ERR_FILE_NOEXIST = -1, ERR_UNKNOWN = -101, ERR_UNFUNC = -100, ERR_DIR_NOT_EXIST = -104,
			ERR_DIR_HASCHIDREN = -10201, ERR_VERIFY_APP = -10404;

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	final Path store;
	final String address;
	final List<ServerSocket> sockets = new ArrayList<>();
	final AtomicLong nextHandle = new AtomicLong(1);
	final Map<Long, OpenFile> files = new ConcurrentHashMap<>();
	final Map<Long, List<Path>> lists = new ConcurrentHashMap<>();
	final List<String> tasks = new ArrayList<>();

	record OpenFile(Path path, RandomAccessFile raf) {
	}

	record Reply(int code, byte[] data) {
	}

	HfsServer(Path store, String address) {
		this.store = store;
		this.address = address;
	}

	public static void main(String[] args) throws IOException {
		HfsServer server = Start(Paths.get(args[0]), args[1]);
		System.out.println("HFS server stand-in on " + args[1] + " ports " + Arrays.toString(PORTS) + ", store "
				+ server.store);
	}

	public static HfsServer Start(Path store, String address) throws IOException {
		Files.createDirectories(store);
		HfsServer server = new HfsServer(store.toAbsolutePath(), address);
		for (int port : PORTS) {
			ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(address));
			server.sockets.add(ss);
			new Thread(() -> server.Accept(ss)).start();
		}
		return server;
	}

	@Override
	public void close() throws IOException {
		for (ServerSocket ss : sockets)
			ss.close();
	}

	void Accept(ServerSocket ss) {
		while (!ss.isClosed()) {
			try {
				Socket sock = ss.accept();
				Thread t = new Thread(() -> Serve(sock));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * One request a connection: the header and params in full, then one write of the reply, then
	 * reading on to the client's close (the Java client sends 16 bytes past len).
	 */
	void Serve(Socket sock) {
		try (sock; DataInputStream in = new DataInputStream(sock.getInputStream())) {
			byte[] head = new byte[38];
			try {
				in.readFully(head);
			} catch (EOFException e) {
				return; // a connection check sends nothing
			}
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			byte[] params = new byte[h.getInt(6) - 38];
			in.readFully(params);
			Reply r;
			try {
				r = Answer(h.getShort(10), h.getShort(12), ByteBuffer.wrap(params).order(ByteOrder.LITTLE_ENDIAN));
			} catch (Exception e) {
				r = new Reply(ERR_UNKNOWN, new byte[0]);
			}
			ByteBuffer out = ByteBuffer.allocate(38 + r.data.length).order(ByteOrder.LITTLE_ENDIAN);
			out.put(head, 0, 6).putInt(38 + r.data.length).put(head, 10, 8).putInt(r.code).put(head, 22, 16)
					.put(r.data);
			sock.getOutputStream().write(out.array());
			byte[] rest = new byte[1024];
			while (in.read(rest) >= 0)
				;
		} catch (IOException e) {
			// the client went away
		}
	}

	Reply Answer(short main, short sub, ByteBuffer p) throws Exception {
		switch (sub) {
		case 0x0000: // DIR_EXIST
			return Code(Files.isDirectory(Resolve(main, CStr(p))) ? 0 : ERR_DIR_NOT_EXIST);
		case 0x0001: // DIR_CREATE
			Files.createDirectories(Resolve(main, CStr(p)));
			return Code(0);
		case 0x0004: { // DIR_DELETE
			Path dir = Resolve(main, CStr(p));
			if (!Files.isDirectory(dir))
				return Code(ERR_DIR_NOT_EXIST);
			if (!Children(dir, false).isEmpty())
				return Code(ERR_DIR_HASCHIDREN);
			Files.delete(dir);
			return Code(0);
		}
		case 0x0100: // FILE_EXIST
			return Code(Files.isRegularFile(Store(CStr(p))) ? 0 : ERR_FILE_NOEXIST);
		case 0x010A: { // FILE_NODE: name, mode
			Path f = Store(Counted(p));
			return Files.isRegularFile(f) || IsWrite(CStr(p)) ? Str(address) : Code(ERR_FILE_NOEXIST);
		}
		case 0x0101: { // FILE_OPEN: name, mode
			Path f = Store(Counted(p));
			String mode = CStr(p);
			if (IsWrite(mode))
				Files.createDirectories(f.getParent());
			else if (!Files.isRegularFile(f))
				return Code(ERR_FILE_NOEXIST);
			RandomAccessFile raf = new RandomAccessFile(f.toFile(), IsWrite(mode) ? "rw" : "r");
			if (mode.contains("w"))
				raf.setLength(0);
			long handle = nextHandle.getAndIncrement();
			files.put(handle, new OpenFile(f, raf));
			return new Reply(0, Concat(LongBytes(handle), Info(f)));
		}
		case 0x0103: // FILE_WRITE: handle, len, data at the handle's position
		case 0x010D: { // FILE_WRITE_EX: handle, len, pos, data
			OpenFile of = files.get(p.getLong());
			int len = p.getInt();
			synchronized (of) {
				if (sub == 0x010D)
					of.raf.seek(p.getLong());
				of.raf.write(p.array(), p.position(), len);
			}
			return Code(len);
		}
		case 0x0104: { // FILE_READ: handle, len, pos; the code is the count read
			OpenFile of = files.get(p.getLong());
			byte[] data = new byte[p.getInt()];
			int read;
			synchronized (of) {
				of.raf.seek(p.getLong());
				read = Math.max(0, of.raf.read(data));
			}
			return new Reply(read, Arrays.copyOf(data, read));
		}
		case 0x0105: // FILE_DELETE
			return Code(Files.deleteIfExists(Store(CStr(p))) ? 0 : ERR_FILE_NOEXIST);
		case 0x0109: // FILE_GETINFOX: handle
			return new Reply(0, Info(files.get(p.getLong()).path));
		case 0x0203: { // FIND_ALL: node id, pattern with * and ?
			p.getInt();
			StringBuilder re = new StringBuilder();
			for (char c : CStr(p).replace('\\', '/').toCharArray())
				re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			Pattern pattern = Pattern.compile(re.toString());
			return Handle(StoreFiles().stream().filter(f -> pattern.matcher(store.relativize(f).toString()).matches())
					.collect(Collectors.toList()));
		}
		case 0x0209: { // NODE_FILE: node id, dir only, dir; only the value node holds files
			long node = p.getLong();
			boolean dirOnly = p.get() == 1;
			return Handle(node == VALUE_NODE ? Children(Store(CStr(p)), dirOnly) : List.of());
		}
		case 0x0202: // FIND_COUNT
		case 0x020B: // NODE_FILE_COUNT
			return Code(lists.get(p.getLong()).size());
		case 0x0204: // FIND_GET: handle, start, size
		case 0x020A: { // NODE_FILE_GET
			List<Path> list = lists.get(p.getLong());
			byte[] out = new byte[0];
			for (Path f : Page(list, p.getInt(), p.getInt()))
				out = Concat(out, Info(f));
			return new Reply(0, out);
		}
		case 0x0300: { // HANDLE_CLOSE
			long handle = p.getLong();
			OpenFile of = files.remove(handle);
			if (of != null)
				of.raf.close();
			return Code(of != null || lists.remove(handle) != null ? 0 : -105);
		}
		case 0x0401: // SYSTEM_NODE
			return new Reply(0, Nodes());
		case 0x0501: { // VERIFY_APPKEY: HFS_PERMITTION, 331 bytes
			byte[] perm = Arrays.copyOf(p.array(), 331);
			if (CStr(p.position(4)).isEmpty() || CStr(p.position(68)).isEmpty())
				return Code(ERR_VERIFY_APP);
			System.arraycopy(Fixed(UUID.randomUUID().toString(), 64), 0, perm, 132, 64);
			return new Reply(0, perm);
		}
		case 0x0602: { // DISKDRIVER_GET: total and free GiB, then the root's first character
			ByteBuffer b = Buffer(9 * File.listRoots().length);
			for (File root : File.listRoots())
				b.putFloat(root.getTotalSpace() / 1073741824f).putFloat(root.getFreeSpace() / 1073741824f)
						.put((byte) root.getPath().charAt(0));
			return new Reply(0, b.array());
		}
		case 0x0600: { // DISKDIR_COUNT: dir only, dir
			boolean dirOnly = p.getInt() == 1;
			return Code(Children(Paths.get(CStr(p)), dirOnly).size());
		}
		case 0x0601: { // DISKDIR_GET: len, dir, start, size, dirs only
			p.getInt();
			Path dir = Paths.get(CStr(p));
			int start = p.getInt(), size = p.getInt();
			List<Path> list = Children(dir, p.getInt() == 1);
			list = Page(list, start, size);
			ByteBuffer b = Buffer(259 * list.size());
			for (Path f : list)
				b.put(Fixed(f.getFileName().toString(), 255)).putInt(Files.isRegularFile(f) ? 1 : 0);
			return new Reply(0, b.array());
		}
		case 0x010E: { // FILE_MD5: md5, dst
			String md5 = CStr(p), dst = CStr(p);
			for (Path f : StoreFiles())
				if (Md5(f).equals(md5)) {
					if (!dst.isEmpty())
						Copy(f, dst);
					return new Reply(0, Info(f));
				}
			return Code(ERR_FILE_NOEXIST);
		}
		case 0x020C: { // TABLE_WRITE: table
			List<String> records = new ArrayList<>();
			for (Path f : StoreFiles())
				records.add(store.relativize(f) + "\t" + Files.size(f) + "\t" + Md5(f));
			Files.write(store.resolveSibling(store.getFileName() + "." + CStr(p)), records);
			return Code(records.size());
		}
		case 0x0701: { // TASK_ADD: src, dst, style, type
			Path src = Store(CStr(p));
			String dst = CStr(p);
			if (!Files.isRegularFile(src))
				return Code(ERR_FILE_NOEXIST);
			Copy(src, dst);
			synchronized (tasks) {
				tasks.add(dst);
				return Code(tasks.size());
			}
		}
		case 0x0702: { // TASK_QUERY: id
			int id = p.getInt();
			synchronized (tasks) {
				return id > 0 && id <= tasks.size() ? Str(tasks.get(id - 1)) : Code(ERR_FILE_NOEXIST);
			}
		}
		default:
			return Code(ERR_UNFUNC);
		}
	}

	void Copy(Path f, String dst) throws IOException {
		Path to = Store(dst);
		Files.createDirectories(to.getParent());
		Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
	}

	static List<Path> Page(List<Path> list, int start, int size) {
		start = Math.min(start, list.size());
		return list.subList(start, Math.min(list.size(), start + size));
	}

	static boolean IsWrite(String mode) {
		return mode.contains("w") || mode.contains("a");
	}

	Reply Handle(List<Path> list) {
		long handle = nextHandle.getAndIncrement();
		lists.put(handle, list);
		return new Reply(0, LongBytes(handle));
	}

	/** Main command 2 (disk) takes absolute paths on this machine; the others name store paths. */
	Path Resolve(short main, String name) {
		return main == 2 ? Paths.get(name) : Store(name);
	}

	Path Store(String name) {
		return store.resolve(name.replace('\\', '/').replaceFirst("^/+", ""));
	}

	List<Path> StoreFiles() throws IOException {
		try (Stream<Path> s = Files.walk(store)) {
			return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	static List<Path> Children(Path dir, boolean dirOnly) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(f -> !dirOnly || Files.isDirectory(f)).sorted().collect(Collectors.toList());
		}
	}

	/** FileInfo, 665 bytes. */
	byte[] Info(Path f) throws Exception {
		BasicFileAttributes a = Files.readAttributes(f, BasicFileAttributes.class);
		String name = f.getFileName().toString();
		Path dir = store.relativize(f).getParent();
		List<Path> children = a.isDirectory() ? Children(f, false) : List.of();
		long dirs = children.stream().filter(Files::isDirectory).count();
		return Buffer(665).put(Fixed(dir == null ? "" : dir.toString().replace('/', '\\'), 255)).put(Fixed(name, 255))
				.put(Fixed(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "", 32))
				.putLong(a.isDirectory() ? 0 : a.size()).put(Fixed(Date(a.creationTime()), 20))
				.put(Fixed(Date(a.lastModifiedTime()), 20)).put(Fixed(a.isDirectory() ? "" : Md5(f), 33))
				.put((byte) 0).put((byte) (a.isDirectory() ? 1 : 0)).putInt(VALUE_NODE).putInt(0).putLong(0)
				.putLong(a.size()).putLong(children.size() - dirs).putLong(dirs).array();
	}

	/** One NodeInfo (370 bytes) and NodeStatus (101 bytes) for each service this process runs. */
	byte[] Nodes() throws IOException {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		Runtime rt = Runtime.getRuntime();
		FileStore fs = Files.getFileStore(store);
		ByteBuffer b = Buffer(471 * PORTS.length);
		for (int i = 0; i < PORTS.length; i++) {
			b.putInt(TYPES[i]).put(Fixed(NAMES[i], 32)).put((byte) TYPES[i]).putInt(i == 0 ? 0 : TYPES[0])
					.put(Fixed(address, 32)).putInt(0).put(Fixed(os.getName(), 32))
					.put(Fixed(store.toString(), 260)).put((byte) (i == 0 ? 1 : 0));
			b.put((byte) '1').putInt((int) Math.max(0, os.getSystemLoadAverage() * 100 / os.getAvailableProcessors()))
					.putLong(fs.getTotalSpace()).putLong(fs.getTotalSpace() - fs.getUnallocatedSpace()).putLong(0)
					.putLong(0).putLong(0).putLong(rt.totalMemory()).putLong(rt.totalMemory() - rt.freeMemory())
					.putLong(0).putLong(0).putLong(0).putLong(0).putLong(System.currentTimeMillis() / 1000);
		}
		return b.array();
	}

	static String Md5(Path f) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f)));
	}

	static String Date(FileTime t) {
		return LocalDateTime.ofInstant(t.toInstant(), ZoneId.systemDefault()).format(DATE);
	}

	static ByteBuffer Buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] LongBytes(long val) {
		return Buffer(8).putLong(val).array();
	}

	static byte[] Concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** A zero-terminated UTF-8 string in a field of len bytes. */
	static byte[] Fixed(String s, int len) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(Arrays.copyOf(bytes, Math.min(bytes.length, len - 1)), len);
	}

	/** A name sent as its UTF-8 byte count, its bytes and a zero. */
	static String Counted(ByteBuffer p) {
		byte[] name = new byte[p.getInt()];
		p.get(name).get();
		return new String(name, StandardCharsets.UTF_8);
	}

	/** Reads a zero-terminated UTF-8 string and moves past its zero. */
	static String CStr(ByteBuffer p) {
		int start = p.position();
		while (p.hasRemaining() && p.get() != 0)
			;
		int end = p.position() - (p.position() > start && p.get(p.position() - 1) == 0 ? 1 : 0);
		return new String(p.array(), start, end - start, StandardCharsets.UTF_8);
	}

	static Reply Code(int code) {
		return new Reply(code, new byte[0]);
	}

	static Reply Str(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		return new Reply(0, Arrays.copyOf(bytes, bytes.length + 1));
	}
}
