/*
 * Runs FtpHelper against MockFtpServer's in-memory FakeFtpServer, which has one account and a fake
 * Unix filesystem holding /data/a.txt. One test walks through a connected session: listing, single
 * and batch uploads, downloads in two forms, rename and delete, each checked against the fake
 * filesystem or a temporary local folder. The other test checks what failures return or throw,
 * including the error codes E120 and E121. A new server is started before each test and stopped
 * after it.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FakeFtpServer server;
	private FileSystem fs;

	@Before
	public void startServer() throws Exception {
		fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/data"));
		fs.add(new FileEntry("/data/a.txt", "alpha"));
		server = new FakeFtpServer();
		// Control port 0 makes the server choose a free port; helper() later reads the actual port
		// through getServerControlPort.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("ftp_user", "ftp_password", "/"));
		server.setFileSystem(fs);
		server.start();
		// start() runs the server in the background, so this wait keeps the first connect from
		// racing it.
		while (!server.isStarted()) {
			Thread.sleep(10);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private FtpHelper helper(String password) {
		return new FtpHelper("127.0.0.1", server.getServerControlPort(), "ftp_user", password);
	}

	/**
	 * Reads the stored file back from the fake filesystem in a single read of up to 64 bytes,
	 * which is enough for the short contents used here.
	 */
	private String remote(String path) throws Exception {
		try (InputStream in = ((FileEntry) fs.getEntry(path)).createInputStream()) {
			byte[] b = new byte[64];
			return new String(b, 0, in.read(b), StandardCharsets.UTF_8);
		}
	}

	private File local(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void transfers() throws Exception {
		FtpHelper ftp = helper("ftp_password");
		assertTrue(ftp.connect());
		// The listing gives bare names, not full paths.
		assertArrayEquals(new String[] { "a.txt" }, ftp.getFileList("/data"));

		// The arguments are the local path, the remote name and the remote directory; /up is
		// absent at setup, so the test expects the upload to leave /up/b.txt present.
		assertTrue(ftp.upload(local("b.txt", "bravo").getPath(), "b.txt", "/up"));
		assertEquals("bravo", remote("/up/b.txt"));
		local("c.txt", "charlie");
		local("d.txt", "delta");
		// The batch form takes bare names and a local directory prefix passed with a trailing
		// separator, and puts each file into /many.
		assertTrue(ftp.upload(Arrays.asList("c.txt", "d.txt"), "/many", tmp.getRoot().getPath() + File.separator));
		assertEquals("charlie", remote("/many/c.txt"));
		assertEquals("delta", remote("/many/d.txt"));

		File a = new File(tmp.getRoot(), "a.copy");
		// For a single download the local path comes first, then the remote name and directory.
		assertTrue(ftp.download(a.getPath(), "a.txt", "/data"));
		assertEquals("alpha", read(a));
		File b = new File(tmp.getRoot(), "b.copy");
		// In the map form, each key is a full remote path and each value is a local target path.
		assertTrue(ftp.download(Collections.singletonMap("/up/b.txt", b.getPath())));
		assertEquals("bravo", read(b));

		// rename takes full remote paths, whereas delete takes a directory and a name.
		assertTrue(ftp.rename("/data/a.txt", "/data/z.txt"));
		assertTrue(fs.exists("/data/z.txt"));
		assertTrue(ftp.delete("/data", "z.txt"));
		assertFalse(fs.exists("/data/z.txt"));
		ftp.close();
	}

	@Test
	public void failuresRaiseTheirErrors() {
		FtpHelper ftp = helper("ftp_password");
		ftp.connect();
		// A local target inside a folder that doesn't exist makes download return false rather
		// than throw.
		assertFalse(ftp.download(new File(tmp.getRoot(), "missing/a.copy").getPath(), "a.txt", "/data"));
		ftp.close();
		try {
			// A rejected login fails connect with an AspireRuntimeException carrying E120.
			helper("wrong").connect();
			fail("wrong password accepted");
		} catch (AspireRuntimeException ex) {
			assertEquals("E120", ex.getErrorCode());
		}
		try {
			// Closing a helper that never connected throws E121.
			helper("ftp_password").close();
			fail("close before connect passed");
		} catch (AspireRuntimeException ex) {
			assertEquals("E121", ex.getErrorCode());
		}
	}
}
