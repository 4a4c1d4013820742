/*
 * Checks how EncodedPropertyHelper reads property locations of several kinds: a plain path,
 * classpath prefixes, a file URL, an http URL, a "paas:" URL that answers JSON, and a jar entry
 * URL. A loopback HTTP server, started before and stopped after each test, serves the two remote
 * kinds. The tests read the merged result from getProp and also check which values reach the
 * system properties. The system properties set here stay set for the rest of the JVM's run.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class EncodedPropertyHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, so base is built from the port actually bound
		// once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The first line has spaces around "=", and eph.order clashes with the plain file's value,
		// which the merge test uses to show which location wins.
		server.createContext("/plain", ex -> answer(ex, "eph.http = from-http\neph.order=http\n"));
		// The JSON lists k/v pairs under "items"; the merge test expects the pair to come out as
		// the property eph.paas.
		server.createContext("/paas", ex -> answer(ex, "{\"items\":[{\"k\":\"eph.paas\",\"v\":\"from-paas\"}]}"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// The exact body length is announced before writing, and try-with-resources closes the
		// body stream so the exchange completes.
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private File file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void everyKindOfLocationIsMergedAndTheLaterOneWins() throws Exception {
		EncodedPropertyHelper helper = new EncodedPropertyHelper();
		File plain = file("eph.plain=from-file\neph.order=file\n");
		File url = file("eph.url=from-url\n");
		// A jar is built on the fly with one entry, META-INF/eph.properties, so the
		// "jar:file:...!/..." form can be read from a real archive.
		File jar = tmp.newFile("eph.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("META-INF/eph.properties"));
			out.write("eph.jar=from-jar\n".getBytes(StandardCharsets.UTF_8));
		}
		// Order matters: the plain file sets eph.order=file and the later http location sets
		// eph.order=http, so the expected "http" shows that a later location overrides an earlier
		// one. The classpath resource eph.properties is expected to give
		// eph.classpath=from-classpath.
		helper.put(Arrays.asList(plain.getPath(), "classpath:eph.properties", url.toURI().toString(),
				base + "/plain", "paas:" + base + "/paas", "jar:" + jar.toURI() + "!/META-INF/eph.properties"));
		Properties p = helper.getProp();
		assertEquals("from-file", p.getProperty("eph.plain"));
		assertEquals("from-classpath", p.getProperty("eph.classpath"));
		assertEquals("from-url", p.getProperty("eph.url"));
		assertEquals("from-http", p.getProperty("eph.http"));
		assertEquals("from-paas", p.getProperty("eph.paas"));
		assertEquals("from-jar", p.getProperty("eph.jar"));
		assertEquals("http", p.getProperty("eph.order"));
		// put also copies the loaded values into the system properties.
		assertEquals("from-paas", System.getProperty("eph.paas"));
	}

	@Test
	public void classpathResourcesByEveryPrefix() {
		// Each of the three spellings must resolve to the same classpath resource, and a fresh
		// helper is used for each so that no value carries over between them.
		for (String location : new String[] { "classpath*:eph.properties", "/eph.properties", "eph.properties" }) {
			EncodedPropertyHelper helper = new EncodedPropertyHelper();
			helper.put(location);
			assertEquals(location, "from-classpath", helper.getProp().getProperty("eph.classpath"));
		}
	}

	@Test
	public void putOverwritesAndPutIfAbsentKeeps() throws Exception {
		// These system properties are set first, so the next lines can tell putIfAbsent, which
		// keeps an existing system value while its own Properties still take the file's value,
		// from put, which replaces it.
		System.setProperty("eph.kept", "command-line");
		System.setProperty("eph.replaced", "command-line");
		EncodedPropertyHelper helper = new EncodedPropertyHelper();
		helper.putIfAbsent(file("eph.kept=file").getPath());
		helper.put(file("eph.replaced=file").getPath());
		assertEquals("command-line", System.getProperty("eph.kept"));
		assertEquals("file", helper.getProp().getProperty("eph.kept"));
		assertEquals("file", System.getProperty("eph.replaced"));
	}

	@Test
	public void lineRules() throws Exception {
		EncodedPropertyHelper helper = new EncodedPropertyHelper();
		// Traced line by line: the "#" comment line and the blank line are skipped; "=eph.nokey"
		// has an empty key and "eph.novalue" has no "=", so neither is kept; "  eph.a = b=c  " is
		// trimmed and split at its first "=", giving eph.a with the value b=c; and "eph.empty="
		// keeps an empty value.
		helper.put(file("# eph.comment=x\n\n=eph.nokey\neph.novalue\n  eph.a = b=c  \neph.empty=\n").getPath());
		Properties p = helper.getProp();
		assertEquals("b=c", p.getProperty("eph.a"));
		assertEquals("", p.getProperty("eph.empty"));
		assertNull(p.getProperty("# eph.comment"));
		assertNull(p.getProperty("eph.novalue"));
		assertFalse(p.containsValue("eph.nokey"));
		// Only eph.a and eph.empty survive, and the helper was created fresh, so nothing from
		// other tests is counted.
		assertEquals(2, p.size());
	}
}
