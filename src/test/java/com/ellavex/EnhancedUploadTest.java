package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Issue 5, job 5: the enhanced upload encodes into segments and uploads them while encoding; a
 * failed last row does not end the run.
 */
public class EnhancedUploadTest {

	@Test
	public void segmentsAreUploadedWhileEncodingAndJoined() throws Exception {
		App.newHome();
		File source = App.media("enhanced", ".mov", "-t", "12", "-s", "1280x720", "-c:v", "libx264", "-c:a", "aac");
		String name = source.getName().replace(".mov", ".mp4");
		// a text file named .mov is queued last and fails
		File notVideo = new File(App.MEDIA, "notes_" + Long.toString(System.currentTimeMillis(), 36) + ".mov").getAbsoluteFile();
		Files.write(notVideo.toPath(), "not a video".getBytes());
		App.startSignedIn("user@example.com", "secret1", source.getPath(), notVideo.getPath());
		// as Options... does with "Use Enhanced Upload" ticked
		DesktopEncoder.getInstance().getProfile().setEnhanced(true);
		DesktopEncoder.getInstance().getProfile().saveSettings();
		QueueItemPanel row = App.waitFor("the queued rows", () -> App.rows().size() == 2 ? App.rows().get(0) : null);
		int before = App.requestCount();

		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(row, 240, "Upload complete!", "Click here for more info", "No connection found"));
		assertEquals("Click here for more info", App.waitStatus(App.rows().get(1), 60, "Upload complete!", "Click here for more info"));

		List<String> calls = App.requestsSince(before);
		long segments = calls.stream().filter(l -> l.contains("method=upload.http.segment.complete&")).count();
		assertTrue("a segment every 4 s: " + segments, segments >= 3);
		assertEquals(1, calls.stream().filter(l -> l.contains("segment.complete.multiv2") && l.endsWith("-> 0")).count());
		String log = new String(Files.readAllBytes(DesktopEncoder.getLogFile().toPath()));
		assertTrue("the first segment was sent before the encode ended",
				log.indexOf("method=upload.http.segment.complete&") < log.indexOf("[Encoder].result"));
		File joined = new File(App.SERVICE, "videos/" + name);
		assertEquals("h264", App.probe(joined, "v", "codec_name"));
		double seconds = Double.parseDouble(App.probe(joined, "v", "duration"));
		assertTrue("the joined video is the whole source: " + seconds, Math.abs(seconds - 12) < 1);
		List<Properties> pings = App.pings(name);
		assertEquals(1, pings.size());
		assertEquals("1", pings.get(0).getProperty("X_ELLAVEX_IS_ENHANCED"));

		// the failed last row does not end the run: a file added next is uploaded
		File next = App.media("enhanced", ".mov", "-t", "2", "-c:v", "libx264", "-c:a", "aac");
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(next));
		QueueItemPanel third = App.waitFor("the third row", () -> App.rows().size() == 3 ? App.rows().get(2) : null);
		assertEquals("Upload complete!", App.waitStatus(third, 120, "Upload complete!", "Click here for more info", "No connection found"));
	}
}
