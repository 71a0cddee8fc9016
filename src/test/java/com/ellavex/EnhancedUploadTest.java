package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Issue 5, job 5: the enhanced upload encodes into segments and uploads them while encoding. */
public class EnhancedUploadTest {

	@Test
	public void segmentsAreUploadedWhileEncodingAndJoined() throws Exception {
		App.newHome();
		File source = App.media("enhanced", ".mov", "-t", "12", "-s", "1280x720", "-c:v", "libx264", "-c:a", "aac");
		String name = source.getName().replace(".mov", ".mp4");
		App.startSignedIn("user@example.com", "secret1", source.getPath());
		// as Options... does with "Use Enhanced Upload" ticked
		DesktopEncoder.getInstance().getProfile().setEnhanced(true);
		DesktopEncoder.getInstance().getProfile().saveSettings();
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		int before = App.requestCount();

		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(row, 240, "Upload complete!", "Click here for more info", "No connection found"));

		List<String> calls = App.requestsSince(before);
		long segments = calls.stream().filter(l -> l.contains("method=upload.http.segment.complete&")).count();
		assertTrue("a segment every 4 s: " + segments, segments >= 3);
		assertEquals(1, calls.stream().filter(l -> l.contains("segment.complete.multiv2") && l.endsWith("-> 0")).count());
		String log = new String(java.nio.file.Files.readAllBytes(DesktopEncoder.getLogFile().toPath()));
		assertTrue("the first segment was sent before the encode ended",
				log.indexOf("method=upload.http.segment.complete&") < log.indexOf("[Encoder].result"));
		File joined = new File(App.SERVICE, "videos/" + name);
		assertEquals("h264", App.probe(joined, "v", "codec_name"));
		double seconds = Double.parseDouble(App.probe(joined, "v", "duration"));
		assertTrue("the joined video is the whole source: " + seconds, Math.abs(seconds - 12) < 1);
		List<Properties> pings = App.pings(name);
		assertEquals(1, pings.size());
		assertEquals("1", pings.get(0).getProperty("X_ELLAVEX_IS_ENHANCED"));
	}
}
