package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * Issue 6, jobs 1-3: latakoofcp:// links given at launch are downloaded on Start and converted by
 * their target into the output folder, each with its own options; a file the service does not have
 * ends in the download error.
 */
public class LinkConvertTest {

	private static final String DONE = "Click here for downloaded file", ERROR = "Click here for more info";

	@Test
	public void linksDownloadAndConvertIntoTheOutputFolder() throws Exception {
		App.newHome();
		File out = App.outputFolder();
		String[] names = new String[5];
		String[] tags = { "", "&target=h264mp4", "&target=webm", "&target=mpeg2", "&target=mpeg2sd" };
		String[] args = new String[7];
		for (int i = 0; i < 5; i++) {
			names[i] = App.serve(App.media("link" + i, ".mov", "-t", "3", "-c:v", "libx264", "-c:a", "aac"));
			args[i] = "latakoofcp://localhost/" + names[i] + tags[i];
		}
		args[5] = "latakoofcp://localhost/missing_" + Long.toString(System.currentTimeMillis(), 36) + ".mov";
		// a name given with its folder, the "/" encoded, is downloaded under its last part
		File folder = new File(App.SERVICE, "files/dir_" + names[1].replace(".mov", ""));
		folder.mkdirs();
		Files.copy(new File(App.MEDIA, names[1]).toPath(), new File(folder, names[1]).toPath());
		args[6] = "latakoofcp://localhost/" + folder.getName() + "%2F" + names[1] + "&target=h264mp4";
		App.startSignedIn("user@example.com", "secret1", args);
		List<QueueItemPanel> rows = App.waitFor("seven rows", () -> App.rows().size() == 7 ? App.rows() : null);
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		for (int i = 0; i < 5; i++) {
			assertEquals(args[i], DONE, App.waitStatus(rows.get(i), 180, DONE, ERROR));
		}
		assertEquals(ERROR, App.waitStatus(rows.get(5), 60, DONE, ERROR));
		assertEquals(args[6], DONE, App.waitStatus(rows.get(6), 180, DONE, ERROR));

		// converted by target, with the tool the target calls for, into the output folder
		String[] exts = { ".dv", ".mp4", ".webm", ".mpg", ".mpg" };
		String[] codecs = { "dvvideo", "h264", "vp8", "mpeg2video", "mpeg2video" };
		String[] tools = { DesktopEncoder.getFfmpegPath(), DesktopEncoder.getEncoderPath(), DesktopEncoder.getFfmpegPath(), DesktopEncoder.getFfmbcPath(),
				DesktopEncoder.getFfmbcPath() };
		List<String> log = Files.readAllLines(DesktopEncoder.getLogFile().toPath());
		assertEquals("nothing for the missing file", 6, out.list().length);
		for (int i = 0; i < 5; i++) {
			String prefix = names[i] + "_koo_";
			String ext = exts[i];
			File[] found = out.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(ext));
			assertEquals(names[i] + ext, 1, found.length);
			assertEquals(codecs[i], App.probe(found[0], "v", "codec_name"));
			String tool = tools[i];
			assertTrue(tool, log.stream().anyMatch(l -> l.contains("final command string: " + tool + " ") && l.contains(found[0].getName())));
			if (i == 4) {
				assertEquals("mpeg2sd after mpeg2 is still scaled", "720", App.probe(found[0], "v", "width"));
			}
		}

		// the failed download's link leads to the download error page (3000)
		int opened = App.openedUrls().size();
		App.mouseClick(App.find(rows.get(5), JLabel.class, l -> ERROR.equals(l.getText())));
		App.waitFor("the error page", () -> App.openedUrls().size() > opened);
		assertEquals("http://videoportal.example/-/uploadingerror/", App.openedUrls().get(opened));

		// Stop during a download ends it, and the next Start downloads the link again
		App.waitFor("the run to stop", 120, () -> App.button(App.frame(), "Start"));
		HttpsServer slow = slowServer(600);
		App.onEdt(() -> DesktopEncoder.getInstance().addUrl("latakoofcp://localhost:" + slow.getAddress().getPort() + "/slow_" + names[0]));
		QueueItemPanel row = App.waitFor("the slow row", () -> App.rows().size() == 8 ? App.rows().get(7) : null);
		App.startAgain();
		File part = App.waitFor("4 MiB downloaded", () -> {
			File[] f = App.dataDir().listFiles((d, n) -> n.startsWith("slow_"));
			return f.length == 1 && f[0].length() > (4 << 20) ? f[0] : null;
		});
		App.click(App.button(App.frame(), "Stop"));
		assertEquals("Ready to download", App.waitStatus(row, 30, "Ready to download"));
		Thread.sleep(1000);
		long stopped = part.length();
		Thread.sleep(2000);
		assertEquals("nothing is downloaded after Stop", stopped, part.length());
		App.startAgain();
		App.waitFor("the download again", () -> part.length() != stopped);
	}

	/** Serves 64 KiB blocks, one each 100 ms, over HTTPS with the stand-in's certificate. */
	private static HttpsServer slowServer(int blocks) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(App.SERVICE, "server.p12"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, blocks * 65536L);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < blocks; i++) {
					out.write(new byte[65536]);
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// the test is over
			}
		});
		server.start();
		return server;
	}
}
