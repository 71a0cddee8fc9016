package com.ellavex;

import static org.junit.Assert.assertEquals;

import com.ellavex.net.AuthenticationTools;
import com.ellavex.ui.LoginPanel;
import com.ellavex.ui.MainFrame;
import com.ellavex.ui.PopupFrame;
import com.ellavex.ui.QueueItemPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the program in this JVM through its own window, and reads back what the web service
 * stand-in stored. Each test class runs in a JVM of its own.
 */
public final class App {
	public static File home;
	public static final File SERVICE = new File("stubs/webservice/data");
	public static final File MEDIA = new File("target/media");

	/**
	 * A fresh home folder (user.home), and no browser calls recorded yet; call before any class of
	 * the program is loaded.
	 */
	public static File newHome() throws Exception {
		new File(System.getenv("XDG_OPEN_LOG")).delete();
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		return home;
	}

	public static File dataDir() {
		return new File(home, "ellavex");
	}

	/** Writes the program's settings file as a previous run would have left it: key, value, key, value... */
	public static void writeSettings(String... keysAndValues) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		dataDir().mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dataDir(), "settings"))) {
			p.store(out, "");
		}
	}

	/** What the program's settings file holds now. */
	public static Properties readSettings() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dataDir(), "settings"))) {
			p.load(in);
		}
		return p;
	}

	/** A fresh output folder, stored in the settings file before the program starts. */
	public static File outputFolder() throws Exception {
		File out = new File(home, "converted");
		out.mkdirs();
		writeSettings("OutputFolder", out.getPath());
		return out;
	}

	/** Starts the program as its main does and waits for the window. */
	public static void start(String... args) throws Exception {
		DesktopEncoder.main(args);
		waitFor("the main window", () -> DesktopEncoder.getFrame() != null && DesktopEncoder.getFrame().isVisible());
	}

	/** Starts with stored credentials, as a launch after an earlier sign-in, and waits for the sign-in. */
	public static void startSignedIn(String email, String password, String... args) throws Exception {
		DesktopEncoder.getLogFile(); // the program's log file is named before anything logs
		AuthenticationTools.saveCredentials(email, password);
		start(args);
		waitSignedIn(email);
	}

	public static MainFrame frame() {
		return DesktopEncoder.getFrame();
	}

	public static void waitSignedIn(String email) throws Exception {
		waitFor("signed in as " + email, () -> ("Sample Uploader - " + email).equals(frame().getTitle()) && button(frame(), "Add...").isEnabled());
	}

	public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		return waitFor(what, 60, condition);
	}

	/** Polls until the condition gives true or a value other than null and false. */
	public static <T> T waitFor(String what, int seconds, Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			T value = null;
			try {
				value = condition.call();
			} catch (RuntimeException e) {
				// not there yet
			}
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static JButton button(Container root, String text) {
		return find(root, JButton.class, b -> text.equals(b.getText()));
	}

	public static JLabel label(Container root, String text) {
		return find(root, JLabel.class, l -> l.getText() != null && l.getText().contains(text));
	}

	/** Waits for a visible dialog that holds a component of the type and returns it. */
	public static JDialog dialog(Class<? extends Component> content) throws Exception {
		return waitFor("a dialog with " + content.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && find((Container) w, content, c -> true) != null) {
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	/** Waits for a visible dialog that shows the text. */
	public static JDialog dialog(String text) throws Exception {
		return waitFor("a dialog saying " + text, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && label((Container) w, text) != null) {
					return (JDialog) w;
				}
			}
			return null;
		});
	}

	/** Presses the button later on the event thread, as a user would; modal dialogs may follow. */
	public static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Releases the mouse over the component later on the event thread, as a click ends; modal dialogs may follow. */
	public static void release(Component c) {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	/** Clicks the component later on the event thread (press, release and click events); modal dialogs may follow. */
	public static void mouseClick(Component c) {
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** Waits for the open settings pop-up of a queue row. */
	public static PopupFrame popup() throws Exception {
		return waitFor("the settings pop-up", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof PopupFrame && w.isVisible()) {
					return (PopupFrame) w;
				}
			}
			return null;
		});
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses Start once the last run has stopped and its 5 s pause after a stop is over. */
	public static void startAgain() throws Exception {
		JButton start = waitFor("the run to stop", 120, () -> button(frame(), "Start"));
		Thread.sleep(5500);
		click(start);
	}

	/** Fills and sends the login dialog. */
	public static void signIn(String email, String password) throws Exception {
		JDialog d = dialog(LoginPanel.class);
		onEdt(() -> {
			find(d, JTextField.class, f -> !(f instanceof JPasswordField)).setText(email);
			find(d, JPasswordField.class, f -> true).setText(password);
		});
		click(button(d, "Login"));
		waitFor("the login dialog to close", () -> !d.isVisible());
	}

	public static List<QueueItemPanel> rows() {
		List<QueueItemPanel> rows = new ArrayList<QueueItemPanel>();
		collectRows(frame().getContentPane(), rows);
		return rows;
	}

	private static void collectRows(Container root, List<QueueItemPanel> rows) {
		for (Component c : root.getComponents()) {
			if (c instanceof QueueItemPanel) {
				rows.add((QueueItemPanel) c);
			} else if (c instanceof Container) {
				collectRows((Container) c, rows);
			}
		}
	}

	/** The status text of a queue row. */
	public static String status(QueueItemPanel row) {
		JLabel l = find(row, JLabel.class, x -> x.getText() != null && x.getIcon() == null);
		return l.getText();
	}

	public static String waitStatus(QueueItemPanel row, int seconds, String... wanted) throws Exception {
		return waitFor("the row to read one of " + Arrays.toString(wanted), seconds, () -> {
			String s = status(row);
			return Arrays.asList(wanted).contains(s) ? s : null;
		});
	}

	/**
	 * Makes a media file with ffmpeg's test sources (output options follow the two inputs), named
	 * base_<run>.ext so that the stand-in's records of earlier runs do not count.
	 */
	public static File media(String base, String ext, String... outputOptions) throws Exception {
		MEDIA.mkdirs();
		File file = new File(MEDIA, base + "_" + Long.toString(System.currentTimeMillis(), 36) + ext);
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc2=size=640x360:rate=25", "-f", "lavfi", "-i", "sine=frequency=440"));
		cmd.addAll(Arrays.asList(outputOptions));
		cmd.add(file.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return file.getAbsoluteFile();
	}

	/** Copies a file into the folder the stand-in serves links from and returns its path there. */
	public static String serve(File file) throws Exception {
		File files = new File(SERVICE, "files");
		files.mkdirs();
		Files.copy(file.toPath(), new File(files, file.getName()).toPath());
		return file.getName();
	}

	/**
	 * What ffprobe reports for the first stream of a type ("v" or "a"), e.g. "codec_name", or for
	 * a full -show_entries value such as "stream_tags=timecode".
	 */
	public static String probe(File file, String stream, String entry) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream + ":0", "-show_entries",
				entry.contains("=") ? entry : "stream=" + entry, "-of", "default=nw=1:nk=1", file.getPath()).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return out.split("\n")[0]; // an MPEG-TS lists its streams once more under its program
	}

	/** The pings the stand-in recorded for a file name, oldest first. */
	public static List<Properties> pings(String filename) throws Exception {
		List<Properties> found = new ArrayList<Properties>();
		File[] files = new File(SERVICE, "pings").listFiles();
		if (files == null) {
			return found;
		}
		Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
		for (File f : files) {
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			if (filename.equals(p.getProperty("filename"))) {
				found.add(p);
			}
		}
		return found;
	}

	private static int number(File f) {
		return Integer.parseInt(f.getName().replaceAll("\\D", ""));
	}

	/** The newest upload the stand-in assembled under that file name, or null. */
	public static File upload(String filename) {
		File newest = null;
		File[] dirs = new File(SERVICE, "uploads").listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			File f = new File(dir, filename);
			if (f.exists() && (newest == null || f.lastModified() > newest.lastModified())) {
				newest = f;
			}
		}
		return newest;
	}

	/** Lines of the stand-in's request log written after the given number of lines. */
	public static List<String> requestsSince(int lines) throws Exception {
		List<String> all = Files.readAllLines(new File(SERVICE, "requests.log").toPath());
		return all.subList(Math.min(lines, all.size()), all.size());
	}

	public static int requestCount() throws Exception {
		return Files.readAllLines(new File(SERVICE, "requests.log").toPath()).size();
	}

	/** The URLs the program handed to the browser (see src/test/bin/xdg-open). */
	public static List<String> openedUrls() throws Exception {
		File log = new File(System.getenv("XDG_OPEN_LOG"));
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}

	/** How often the program tried to exit since blockExit. */
	public static volatile int exits;

	/** Closes the window as its close box does and waits for the program's exit (see blockExit). */
	public static void close() throws Exception {
		onEdt(() -> frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING)));
		waitFor("the exit", 10, () -> exits > 0);
		exits = 0;
	}

	/** Turns the program's System.exit into an exception, so closing the window leaves this JVM running. */
	public static void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					if (e.getClassName().equals(CleanupTask.class.getName())) {
						exits++;
						throw new SecurityException("exit " + status);
					}
				}
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
	}
}
