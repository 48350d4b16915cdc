import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Project Zen launcher: keeps the game files in the per-user data folder up to
 * date, or seeds them from the launcher's own folder on a first run, then starts
 * the game.
 *
 * server.txt holds the connect address; an "update=" line sets the update
 * source, and "update=off" turns updates off.
 *
 * Everything downloaded is checked against the manifest's SHA-256. If anything
 * about updating fails, the game still starts with the files as they are.
 */
public final class ZenLauncher {

	static final String DEFAULT_UPDATES = "https://www.game-site.example/download/client/";
	static final String TITLE = "Project Zen";
	static final String[] GAME_FILES = {"client.jar", "clientlibs.jar", "jna.jar"};
	/** Per-user data folder, set in main. */
	static File data;
	static PrintWriter log;

	public static void main(String[] args) {
		String osName = System.getProperty("os.name", "").toLowerCase();
		boolean mac = osName.startsWith("mac");
		data = dataFolder(mac);
		data.mkdirs();
		try {
			log = new PrintWriter(new FileWriter(new File(data, "launcher.log")), true);
		} catch (IOException e) {
			log = new PrintWriter(System.out, true);
		}
		log("Project Zen launcher on " + System.getProperty("os.name")
				+ " " + System.getProperty("os.arch")
				+ ", Java " + System.getProperty("java.version")
				+ ", game folder " + data);

		try {
			seed();
		} catch (Exception e) {
			log("Couldn't set up the game folder: " + e);
		}

		boolean start = true;
		try {
			cleanUp(data);
			start = update();
		} catch (Throwable t) {
			log("Update failed, starting the game as it is: " + t);
		}
		if (start)
			startGame(mac);
		log.close();
		System.exit(0);
	}

	/**
	 * The per-user data folder: where the launcher keeps the files it is allowed
	 * to change (server.txt and everything in the manifest). zen.data overrides it.
	 */
	static File dataFolder(boolean mac) {
		String override = System.getProperty("zen.data");
		if (override != null && override.trim().length() > 0)
			return new File(override.trim());
		String home = System.getProperty("user.home");
		if (mac)
			return new File(home, "Library/Application Support/Project Zen");
		String xdg = System.getenv("XDG_DATA_HOME");
		if (xdg != null && xdg.trim().length() > 0)
			return new File(xdg.trim(), "projectzen");
		return new File(home, ".local/share/projectzen");
	}

	static void log(String line) {
		log.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line);
	}

	/**
	 * First run in a new place: copies whatever game files are next to the
	 * launcher into the data folder, but only those that are missing, so a
	 * player's own server.txt is never overwritten.
	 */
	static void seed() throws IOException {
		String home = System.getProperty("zen.home");
		if (home == null)
			return;
		File[] files = new File(home, "game").listFiles();
		if (files == null)
			return;
		for (File src : files) {
			File dst = new File(data, src.getName());
			if (src.isFile() && !dst.exists()) {
				Files.copy(src.toPath(), dst.toPath());
				log("Set up " + src.getName() + ".");
			}
		}
	}

	/**
	 * Removes leftovers from updates that died halfway and old files kept
	 * behind for safety, in the folder and its subfolders.
	 */
	static void cleanUp(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				cleanUp(f);
			if (f.getName().endsWith(".zenold") || f.getName().endsWith(".download"))
				f.delete();
		}
	}

	static List<String> serverLines() {
		List<String> lines = new ArrayList<String>();
		try {
			File f = new File(data, "server.txt");
			// Read leniently: a byte that isn't UTF-8 mustn't drop the whole file.
			if (f.exists())
				lines.addAll(Arrays.asList(new String(Files.readAllBytes(f.toPath()),
						StandardCharsets.UTF_8).split("\r\n|\r|\n")));
		} catch (IOException e) {}
		return lines;
	}

	/**
	 * The update source: "off" turns updates off, a URL in server.txt is used
	 * as-is, otherwise the default source is used.
	 */
	static String updateUrl() {
		for (String line : serverLines()) {
			line = line.trim();
			if (line.toLowerCase().startsWith("update=")) {
				String url = line.substring(7).trim();
				if (url.equalsIgnoreCase("off"))
					return null;
				return url.endsWith("/") ? url : url + "/";
			}
		}
		return DEFAULT_UPDATES;
	}

	/** The connect address from server.txt, what the game itself uses. */
	static String server() {
		for (String line : serverLines()) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")
					&& !line.toLowerCase().startsWith("update="))
				return line;
		}
		return "game-site.example";
	}

	/** Opens an HTTP connection for one file. */
	static HttpURLConnection open(String url, int connectTimeout) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(connectTimeout);
		c.setReadTimeout(30000);
		c.setUseCaches(false);
		c.setRequestProperty("User-Agent", "ProjectZenLauncher/1.0 ("
				+ System.getProperty("os.name") + ")");
		return c;
	}

	/**
	 * @return true to start the game; false only if the player closed the
	 *         update window mid-download.
	 */
	static boolean update() throws Exception {
		String updateBase = updateUrl();
		if (updateBase == null) {
			log("Updates are turned off in server.txt.");
			return true;
		}
		List<Entry> entries = new ArrayList<Entry>();
		try {
			HttpURLConnection conn = open(updateBase + "manifest.txt", 8000);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] parts = line.split(" ", 3);
					if (parts.length < 3 || parts[0].length() != 64)
						continue;
					Entry entry = new Entry();
					entry.sha256 = parts[0].toLowerCase();
					entry.size = Long.parseLong(parts[1]);
					entry.path = parts[2].trim();
					entry.local = localPath(entry.path);
					// Paths outside the data folder and Windows-only files are skipped.
					if (entry.local != null && supportedOs(entry.path))
						entries.add(entry);
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log("Couldn't check for updates (" + updateBase + "): " + e);
			return true;
		}
		List<Entry> outdated = new ArrayList<Entry>();
		for (Entry entry : entries)
			if (!upToDate(entry))
				outdated.add(entry);

		log(entries.size() + " files listed, " + outdated.size() + " to update.");
		if (outdated.isEmpty())
			return true;

		UpdateWindow win = new UpdateWindow(outdated);
		long total = 0;
		for (Entry entry : outdated)
			total += entry.size;
		win.show(total);
		try {
			for (Entry entry : outdated)
				download(entry, updateBase, win);
		} catch (Exception e) {
			// Partial downloads are removed; they never replace the game's files.
			win.close();
			for (Entry entry : outdated)
				new File(entry.local.getPath() + ".download").delete();
			if (win.cancelled) {
				log("The update window was closed: not starting the game.");
				return false;
			}
			log("Downloading the update failed, starting the game as it is: " + e);
			return true;
		}
		win.close();
		long now = System.currentTimeMillis();
		for (Entry entry : outdated) {
			File tmp = new File(entry.local.getPath() + ".download");
			if (entry.local.exists()) {
				// The old file is set aside with a timestamp; cleanUp() removes
				// it on a later start.
				entry.local.renameTo(new File(entry.local.getPath() + "." + now + ".zenold"));
			}
			Files.move(tmp.toPath(), entry.local.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			log("Updated " + entry.path + ".");
		}
		return true;
	}

	/**
	 * False for manifest entries that are Windows executables, libraries or the
	 * Windows runtime (jre/).
	 */
	static boolean supportedOs(String path) {
		String p = path.toLowerCase();
		return !(p.endsWith(".exe") || p.endsWith(".dll") || p.startsWith("jre/"));
	}

	/** Maps a manifest path onto the data folder. Anything outside the folder is refused. */
	static File localPath(String path) {
		if (path.isEmpty() || path.contains("..") || path.contains(":")
				|| path.startsWith("/") || path.startsWith("\\"))
			return null;
		try {
			File base = data.getCanonicalFile();
			File file = new File(base, path).getCanonicalFile();
			return file.getPath().startsWith(base.getPath() + File.separator) ? file : null;
		} catch (IOException e) {
			return null;
		}
	}

	static boolean upToDate(Entry entry) {
		try {
			return entry.local.isFile() && entry.local.length() == entry.size
					&& sha256(entry.local).equals(entry.sha256);
		} catch (Exception e) {
			log("Couldn't read " + entry.path + ": " + e);
			return false;
		}
	}

	static String sha256(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
		} finally {
			in.close();
		}
		return hex(md.digest());
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** Downloads one file to a temporary name and checks size and hash before returning. */
	static void download(Entry entry, String updateBase, UpdateWindow win)
			throws Exception {
		// URL-encode each segment separately: spaces become %20, and the slashes
		// of the nested path stay slashes.
		StringBuilder url = new StringBuilder(updateBase).append("files/");
		String[] segments = entry.path.split("/");
		for (int i = 0; i < segments.length; i++) {
			if (i > 0)
				url.append('/');
			url.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
		}

		File tmp = new File(entry.local.getPath() + ".download");
		tmp.getParentFile().mkdirs();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		InputStream in = open(url.toString(), 15000).getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(tmp);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		long received = 0;
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				if (win.cancelled)
					throw new IOException("cancelled");
				out.write(buf, 0, n);
				md.update(buf, 0, n);
				received += n;
				win.progress(n);
			}
		} finally {
			out.close();
			in.close();
		}
		if (received != entry.size || !hex(md.digest()).equals(entry.sha256))
			throw new IOException(entry.path
					+ " didn't download correctly (it may have changed on the website while downloading).");
	}

	static void startGame(boolean mac) {
		for (String jar : GAME_FILES)
			if (!new File(data, jar).isFile()) {
				message(jar + " is missing from " + data
						+ ".\nDownload Project Zen again from game-site.example/download.");
				return;
			}

		String java = System.getProperty("java.home") + File.separator
				+ "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<String>();
		cmd.add(java);
		cmd.add("-Xmx512m");
		// The game reads its files with the default charset; make it UTF-8 on every OS.
		cmd.add("-Dfile.encoding=UTF-8");
		// Turns off the DirectDraw pipeline on Windows.
		cmd.add("-Dsun.java2d.noddraw=true");
		cmd.add("-Dzen.server=" + server());
		if (mac) {
			cmd.add("-Xdock:name=Project Zen");
			cmd.add("-Dapple.awt.application.name=Project Zen");
			// Uses Project Zen's icon in the Dock if it is next to the launcher.
			String icns = System.getProperty("zen.home") == null ? null
					: new File(System.getProperty("zen.home"), "ProjectZen.icns").getPath();
			if (icns != null && new File(icns).isFile())
				cmd.add("-Xdock:icon=" + icns);
		}
		cmd.add("-cp");
		StringBuilder cp = new StringBuilder();
		for (String jar : GAME_FILES) {
			if (cp.length() > 0)
				cp.append(File.pathSeparator);
			cp.append(jar);
		}
		cmd.add(cp.toString());
		cmd.add("launch");
		log("Starting the game: " + cmd);
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd).directory(data)
					.redirectErrorStream(true);
			pb.redirectOutput(new File(data, "client.log"));
			pb.start();
		} catch (IOException e) {
			log("Couldn't start the game: " + e);
			message("Project Zen couldn't start: " + e.getMessage());
		}
	}

	static void message(String text) {
		try {
			JOptionPane.showMessageDialog(null, text, TITLE, JOptionPane.ERROR_MESSAGE);
		} catch (Throwable t) {
			System.err.println(text);
		}
	}

	/** Shows how far along the download is. */
	static final class UpdateWindow {
		final List<Entry> entries;
		JFrame frame;
		JProgressBar bar;
		JLabel detail;
		volatile boolean cancelled;

		UpdateWindow(List<Entry> entries) {
			this.entries = entries;
		}

		void show(final long total) {
			this.total = total;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						frame = new JFrame(TITLE);
						// Closing the window cancels the update.
						frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
						frame.addWindowListener(new WindowAdapter() {
							public void windowClosing(WindowEvent e) {
								cancelled = true;
							}
						});
						JPanel panel = new JPanel(new BorderLayout(0, 8));
						panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
						panel.add(new JLabel("Updating Project Zen..."), BorderLayout.NORTH);
						bar = new JProgressBar(0, 1000);
						bar.setPreferredSize(new Dimension(348, 20));
						panel.add(bar, BorderLayout.CENTER);
						detail = new JLabel(mb(0) + " of " + mb(total) + " MB");
						panel.add(detail, BorderLayout.SOUTH);
						frame.getContentPane().add(panel);
						frame.pack();
						frame.setResizable(false);
						frame.setLocationRelativeTo(null);
						frame.setVisible(true);
					}
				});
			} catch (Throwable t) {
				// No display (a terminal-only server, for example): updating
				// continues without a window.
				log("No update window (" + t + "): updating without one.");
			}
		}

		static String mb(long bytes) {
			return String.format("%.1f", bytes / 1048576.0);
		}

		long total, done;

		void progress(long n) {
			done += n;
			if (frame == null)
				return;
			final long d = done;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					bar.setValue(total > 0 ? (int) Math.min(1000, d * 1000 / total) : 1000);
					detail.setText(mb(d) + " of " + mb(total) + " MB");
				}
			});
		}

		void close() {
			if (frame == null)
				return;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					frame.dispose();
				}
			});
		}
	}

	/** One file of the update manifest. */
	static final class Entry {
		String path, sha256;
		long size;
		File local;
	}
}
