/*
 * Runs one FileClient session against the server at args[0]. It verifies an app key, uploads the
 * local file args[1] into the example folder and lists that folder through a find handle. It then
 * reads the uploaded file's info, downloads it beside the original with a .download suffix, and
 * prints each node the server reports with its disk use.
 */
import java.util.Arrays;

import net.drarorel.hfs.FileClient;
import net.drarorel.hfs.FileInfo;
import net.drarorel.hfs.HFS_PERMITTION;
import net.drarorel.hfs.NodeInfo;

/**
 * FileClient in a few lines: java -cp 001_hfs/target/classes 001_hfs/example/Example.java SERVER_IP LOCAL_FILE
 */
public class Example {
	public static void main(String[] args) throws Exception {
		FileClient fc = new FileClient(args[0]);
		HFS_PERMITTION perm = fc.VerifyAppKey("HFMS", "YOUR_APP_KEY", 1024);
		System.out.println("verified: " + fc.getVerified() + ", token " + perm.AppToken);

		// HFS names use '\' as the separator, and getName drops the local folders, so /tmp/a.txt
		// is stored as example\a.txt.
		String name = "example\\" + new java.io.File(args[1]).getName();
		fc.UploadFile(args[1], name);
		// The returned handle is the key that GetFindCount and GetFindFile use to read the same
		// match list.
		long handle = fc.FindFile("example\\*");
		System.out.println("found " + fc.GetFindCount(handle) + " file(s) under example\\");
		// The list is read from start 0 and holds at most 10 records.
		for (FileInfo f : fc.GetFindFile(handle, 0, 10))
			System.out.println("  " + f.DirName + "\\" + f.FileName);

		FileInfo info = fc.GetFileInfo(name);
		System.out.println(name + ": " + info.FileSize + " bytes, MD5 " + info.MD5 + ", modified " + info.ModifyDate);
		fc.DownloadFile(name, args[1] + ".download");
		System.out.println("downloaded to " + args[1] + ".download");

		for (NodeInfo node : fc.GetSystemNodes())
			System.out.println("node " + node.NodeID + " " + node.NodeName + " type " + node.NodeType + " at " + node.IP
					+ ", parent " + node.ParentID + ", disk " + node.Status.UsedDiskSize + "/" + node.Status.DiskSize);
	}
}
