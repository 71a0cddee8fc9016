package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Issue 5, job 2: Start encodes a queued video, uploads it in chunks through the C uploader, completes and pings. */
public class UploadTest {

	@Test
	public void startEncodesUploadsAndPings() throws Exception {
		App.newHome();
		// a source with a timecode is encoded by ffmpeg into a .mov
		File withTimecode = App.media("tc", ".mov", "-t", "6", "-timecode", "01:00:00:00", "-c:v", "libx264", "-c:a", "aac");
		App.startSignedIn("user@example.com", "secret1", withTimecode.getPath());
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		App.waitStatus(row, 10, "Ready to process");
		int before = App.requestCount();

		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(row, 180, "Upload complete!", "Click here for more info", "No connection found"));
		String name = withTimecode.getName().replace(".mov", "");
		File stored = App.upload(name + ".mov");
		assertNotNull("the stand-in assembled the upload", stored);
		assertEquals("h264", App.probe(stored, "v", "codec_name"));
		List<String> calls = App.requestsSince(before);
		assertEquals(1, calls.stream().filter(l -> l.contains("upload.http.complete") && l.endsWith("-> 0")).count());
		// stored and pinged under one name, that of what was sent: ffmpeg's .mov
		List<Properties> pings = App.pings(name + ".mov");
		assertEquals(1, pings.size());
		assertEquals("the default network", "40", pings.get(0).getProperty("X_ELLAVEX_COMPANY"));

		// with "Use Legacy Encoding" HandBrake encodes into .mp4; while the C uploader cannot be
		// started, its chunks are sent again, and the upload is completed once, when all are there
		App.waitFor("the run to stop", 120, () -> App.button(App.frame(), "Start"));
		File cup = new File(DesktopEncoder.getCupPath()), away = new File(cup.getPath() + ".away");
		assertTrue(cup.renameTo(away));
		long logged = DesktopEncoder.getLogFile().length();
		DesktopEncoder.getInstance().getProfile().setLegacy(true);
		File legacy = App.media("hb", ".mov", "-t", "4", "-timecode", "01:00:00:00", "-c:v", "libx264", "-c:a", "aac");
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(legacy));
		QueueItemPanel second = App.waitFor("the second row", () -> App.rows().size() == 2 ? App.rows().get(1) : null);
		int started = App.requestCount();
		App.startAgain();
		App.waitFor("a failed start of the uploader", 180,
				() -> new String(Files.readAllBytes(DesktopEncoder.getLogFile().toPath())).substring((int) logged).contains("Problem cUploader!"));
		assertTrue(away.renameTo(cup));
		assertEquals("Upload complete!", App.waitStatus(second, 180, "Upload complete!", "Click here for more info", "No connection found"));
		assertEquals(1, App.requestsSince(started).stream().filter(l -> l.contains("upload.http.complete")).count());
		String hbName = legacy.getName().replace(".mov", ".mp4");
		assertEquals("h264", App.probe(App.upload(hbName), "v", "codec_name"));
		assertEquals(1, App.pings(hbName).size());

		// so is a source without sound
		File silent = App.media("hbmute", ".mov", "-t", "4", "-timecode", "01:00:00:00", "-c:v", "libx264", "-an");
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(silent));
		QueueItemPanel third = App.waitFor("the third row", () -> App.rows().size() == 3 ? App.rows().get(2) : null);
		App.startAgain();
		assertEquals("Upload complete!", App.waitStatus(third, 180, "Upload complete!", "Click here for more info", "No connection found"));
		assertNotNull("HandBrake's .mp4", App.upload(silent.getName().replace(".mov", ".mp4")));
		assertTrue("each audio option keeps its flag", Files.readAllLines(DesktopEncoder.getLogFile().toPath()).stream()
				.anyMatch(l -> l.contains(silent.getName()) && l.contains(" -a none -E faac -6 dpl2 -R 48 -B 160 -D 0.0 ")));
	}
}
