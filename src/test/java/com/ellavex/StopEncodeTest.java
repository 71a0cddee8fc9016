package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Issue 5, job 6: Stop during an encode posts the log, kills the encoder and sets the job back. */
public class StopEncodeTest {

	@Test
	public void stopKillsTheEncodeAndPostsTheLog() throws Exception {
		App.newHome();
		File source = App.media("long", ".mov", "-t", "60", "-s", "1280x720");
		App.startSignedIn("user@example.com", "secret1", source.getPath());
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		App.waitFor("the encoder", () -> encoderRunning(source));
		Thread.sleep(6000); // a stop within 5 s of the start is not acted on
		int before = App.requestCount();

		App.click(App.button(App.frame(), "Stop"));
		assertEquals("Ready to process", App.waitStatus(row, 30, "Ready to process"));
		App.waitFor("the encoder to end", 10, () -> !encoderRunning(source));
		App.waitFor("Start", () -> App.button(App.frame(), "Start"));
		assertTrue(App.requestsSince(before).stream().anyMatch(l -> l.contains("method=system.log.client") && l.endsWith("-> 0")));
		File[] logs = new File(App.SERVICE, "logs").listFiles();
		File posted = logs[0];
		for (File f : logs) {
			posted = f.lastModified() > posted.lastModified() ? f : posted;
		}
		assertTrue(new String(Files.readAllBytes(posted.toPath())).contains(source.getPath()));
		assertFalse(App.status(row).equals("Upload complete!"));
	}

	private static boolean encoderRunning(File source) throws Exception {
		return new ProcessBuilder("pgrep", "-f", "HandBrakeCLI.*" + source.getName()).start().waitFor() == 0;
	}
}
