/*
 * Tests for ZenLauncher that point its static data folder and log at a fresh temporary folder and
 * an in-memory writer, then check each job through the launcher's static methods and what they
 * leave on disk or in the log. Update tests run a local HttpServer that answers from the served
 * map, and write server.txt so the launcher's update source is that server. Because ZenLauncher's
 * fields and the zen.* system properties are shared across the JVM, each test resets them in setUp
 * and tearDown.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** One test a job of ../shared/JOBS.md, then the error paths they rest on. */
class ZenLauncherTest {

	@TempDir
	Path dir;
	File data;
	/**
	 * Collects everything the launcher logs, so tests can assert on its messages.
	 */
	StringWriter out = new StringWriter();
	HttpServer server;
	/** What the update source serves, by raw request path. */
	Map<String, byte[]> served = new HashMap<String, byte[]>();

	@BeforeEach
	void setUp() throws IOException {
		data = dir.resolve("data").toFile();
		data.mkdirs();
		// ZenLauncher keeps its folder and log in static fields, so every test must reassign them
		// or it would see the previous test's folder.
		ZenLauncher.data = data;
		// Autoflush is on so the text is in out as soon as the launcher prints, without a flush or
		// close.
		ZenLauncher.log = new PrintWriter(out, true);
	}

	@AfterEach
	void tearDown() {
		// System properties outlive the test, so a zen.data or zen.home set by one test would
		// otherwise change dataFolder and seed in later ones.
		System.clearProperty("zen.data");
		System.clearProperty("zen.home");
		if (server != null)
			server.stop(0);
	}

	/**
	 * Paths are relative to data, and missing parent folders such as lib/ are created first.
	 */
	File write(String path, String text) throws IOException {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Serves manifest.txt and files/ from served, and points server.txt at it. */
	void serve(String manifest) throws Exception {
		served.put("/manifest.txt", manifest.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which is read back when server.txt is written.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The raw path keeps %20 encoded, so it matches the keys that entry stores.
			byte[] body = served.get(exchange.getRequestURI().getRawPath());
			// A length of -1 sends a 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The first line gives the game address and the update= line points the update source at
		// this server's root.
		write("server.txt", "play.example\nupdate=http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** A manifest line for content served under files/ (a space in the path as %20). */
	String entry(String path, String content) throws Exception {
		// Builds the manifest format of hex SHA-256, byte count and path; for content "new" that
		// is the digest, then 3, then the path.
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		served.put("/files/" + path.replace(" ", "%20"), bytes);
		return ZenLauncher.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
				+ " " + bytes.length + " " + path + "\n";
	}

	@Test
	void dataFolderIsZenDataOrThePlatformsFolder() {
		System.setProperty("zen.data", dir.resolve("mine").toString());
		// zen.data wins even when false is passed; once it is cleared, true selects the
		// Library/Application Support folder under user.home.
		assertEquals(dir.resolve("mine").toFile(), ZenLauncher.dataFolder(false));
		System.clearProperty("zen.data");
		assertEquals(new File(System.getProperty("user.home"), "Library/Application Support/Project Zen"),
				ZenLauncher.dataFolder(true));
	}

	@Test
	void seedCopiesOnlyMissingFiles() throws Exception {
		File game = dir.resolve("home/game").toFile();
		game.mkdirs();
		Files.write(new File(game, "client.jar").toPath(), "jar".getBytes());
		Files.write(new File(game, "server.txt").toPath(), "seeded".getBytes());
		write("server.txt", "mine");
		ZenLauncher.seed();
		// Without zen.home, seed leaves the folder untouched.
		assertFalse(new File(data, "client.jar").exists(), "no zen.home, no seeding");

		System.setProperty("zen.home", dir.resolve("home").toString());
		ZenLauncher.seed();
		assertEquals("jar", read(new File(data, "client.jar")));
		// server.txt already existed, so the seeded copy must not overwrite "mine".
		assertEquals("mine", read(new File(data, "server.txt")));
	}

	@Test
	void cleanUpRemovesLeftoversInSubfolders() throws Exception {
		// Leftovers of both kinds sit in the top folder and in lib/, and one name has a space, so
		// cleanUp has to walk subfolders and match by suffix.
		File[] leftovers = {write("client.jar.1.zenold", ""), write("a.download", ""),
				write("lib/x y.jar.1.zenold", ""), write("lib/b.download", "")};
		File kept = write("lib/x y.jar", "");
		ZenLauncher.cleanUp(data);
		for (File f : leftovers)
			assertFalse(f.exists(), f.getName());
		assertTrue(kept.exists());
	}

	@Test
	void serverTxtGivesAddressAndUpdateSource() throws Exception {
		// With no server.txt, the built-in address and update source are used.
		assertEquals("game-site.example", ZenLauncher.server());
		assertEquals(ZenLauncher.DEFAULT_UPDATES, ZenLauncher.updateUrl());

		// Blank lines and # lines are skipped, the key matches in any case, and the update URL
		// gains a trailing slash.
		write("server.txt", "\n# comment\nUPDATE=http://127.0.0.1:1/zen\nplay.example:7777\n");
		assertEquals("play.example:7777", ZenLauncher.server());
		assertEquals("http://127.0.0.1:1/zen/", ZenLauncher.updateUrl());

		write("server.txt", "update=off");
		assertNull(ZenLauncher.updateUrl());
		// update still returns true with updates off, so the game can start.
		assertTrue(ZenLauncher.update());
		assertTrue(out.toString().contains("Updates are turned off"));
	}

	@Test
	void updateCheckSkipsBadEntriesAndCurrentFiles() throws Exception {
		write("client.jar", "current");
		// Only the client.jar line is accepted; the malformed line, the parent and absolute paths,
		// and the bin/ and jre/ entries are dropped, and client.jar already has the listed hash
		// and size.
		serve(entry("client.jar", "current")
				+ "not a manifest line\n"
				+ entry("../outside.txt", "x")
				+ entry("/etc/zen.txt", "x")
				+ entry("bin/zen.exe", "x")
				+ entry("bin/zen.DLL", "x")
				+ entry("jre/bin/java", "x"));
		assertTrue(ZenLauncher.update());
		assertTrue(out.toString().contains("1 files listed, 0 to update."), out.toString());
	}

	@Test
	void updateDownloadsAndSetsOldFilesAside() throws Exception {
		File client = write("client.jar", "old");
		serve(entry("client.jar", "new") + entry("lib/a b.txt", "nested"));
		assertTrue(ZenLauncher.update());
		assertEquals("new", read(client));
		assertEquals("nested", read(new File(data, "lib/a b.txt")));
		// The name between client.jar. and .zenold is not fixed here, so only the prefix and
		// suffix are matched.
		String[] old = data.list((d, name) -> name.startsWith("client.jar.") && name.endsWith(".zenold"));
		assertEquals(1, old.length);
		assertEquals("old", read(new File(data, old[0])));
		assertTrue(out.toString().contains("Updated lib/a b.txt."), out.toString());
	}

	@Test
	void failedDownloadLeavesTheGameAsItWas() throws Exception {
		File client = write("client.jar", "old");
		served.put("/files/lib/b.txt", "right".getBytes());
		// The size 5 matches "right", but the all-zero hash cannot, so lib/b.txt fails its check;
		// client.jar, though downloaded correctly, must still not replace the old file.
		serve(entry("client.jar", "new") + "0".repeat(64) + " 5 lib/b.txt\n");
		assertTrue(ZenLauncher.update());
		assertEquals("old", read(client));
		assertFalse(new File(data, "lib/b.txt").exists());
		assertFalse(new File(data, "client.jar.download").exists());
		assertFalse(new File(data, "lib/b.txt.download").exists());
		assertTrue(out.toString().contains("didn't download correctly"), out.toString());
	}

	@Test
	void unreachableSourceStillStartsTheGame() throws Exception {
		// Binding and then closing a socket yields a local port with no listener, so the
		// connection fails quickly.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		write("server.txt", "update=http://127.0.0.1:" + closed.getLocalPort());
		assertTrue(ZenLauncher.update());
		assertTrue(out.toString().contains("Couldn't check for updates"), out.toString());
	}

	@Test
	void closingTheWindowCancelsTheDownload() throws Exception {
		serve(entry("client.jar", "new"));
		ZenLauncher.Entry e = new ZenLauncher.Entry();
		e.path = "client.jar";
		e.local = new File(data, "client.jar");
		ZenLauncher.UpdateWindow win = new ZenLauncher.UpdateWindow(null);
		// Setting the flag before the call makes download stop and throw "cancelled".
		win.cancelled = true;
		IOException thrown = assertThrows(IOException.class,
				() -> ZenLauncher.download(e, ZenLauncher.updateUrl(), win));
		assertEquals("cancelled", thrown.getMessage());
	}

	@Test
	void startGameRunsTheClientInTheDataFolder() throws Exception {
		// The jars are empty, so what the assertion at the end expects in client.log is the JVM's
		// own output naming the launch class.
		for (String jar : ZenLauncher.GAME_FILES)
			write(jar, "");
		write("server.txt", "play.example:7777");
		ZenLauncher.startGame(false);
		assertTrue(out.toString().contains("-Dzen.server=play.example:7777, -cp, client.jar"
				+ File.pathSeparator + "clientlibs.jar" + File.pathSeparator + "jna.jar, launch]"), out.toString());
		File clientLog = new File(data, "client.log");
		// The game runs as a separate process, so this waits up to about 10 seconds for client.log
		// to fill.
		for (int i = 0; i < 100 && clientLog.length() == 0; i++)
			Thread.sleep(100);
		assertTrue(read(clientLog).contains("launch"), "the JVM's own output reaches client.log");
	}

	@Test
	void startGameNeedsEveryJar() throws Exception {
		// clientlibs.jar is absent, so startGame must refuse before creating client.log or logging
		// a start.
		write("client.jar", "");
		write("jna.jar", "");
		ZenLauncher.startGame(false);
		assertFalse(new File(data, "client.log").exists());
		assertFalse(out.toString().contains("Starting the game"));
	}
}
