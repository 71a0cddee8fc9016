package com.ellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Issue 5, job 6: Stop during an upload, then Start resumes it, sending only the missing chunks; an
 * upload stopped in a recalculated layout is sent again and arrives whole.
 */
public class ResumeUploadTest {
	private static final Pattern BLOB = Pattern.compile("sendblob&tid=(\\w+)&sequence_id=(\\d+) -> 0$");

	@Test
	public void startResumesAStoppedUpload() throws Exception {
		App.newHome();
		// 64 s of audio (about 12 MB, 47 chunks) is uploaded as it is
		File audio = App.media("long", ".wav", "-map", "1:a", "-ac", "2", "-ar", "48000", "-t", "64");
		App.startSignedIn("user@example.com", "secret1", audio.getPath());
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		int before = App.requestCount();
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		App.waitFor("some chunks", () -> sent(App.requestsSince(before)).size() >= 5);

		App.click(App.button(App.frame(), "Stop"));
		App.waitFor("Start", () -> App.button(App.frame(), "Start"));
		assertEquals("Ready to upload", App.waitStatus(row, 30, "Ready to upload"));
		Set<String> first = sent(App.requestsSince(before));
		int resumed = App.requestCount();

		App.startAgain();
		assertEquals("Upload complete!", App.waitStatus(row, 120, "Upload complete!", "Click here for more info", "No connection found"));
		List<String> calls = App.requestsSince(resumed);
		String tid = first.iterator().next().split(":")[0];
		assertTrue(calls.stream().anyMatch(l -> l.contains("method=upload.http.file.exists&tid=" + tid)));
		Set<String> second = sent(calls);
		Set<String> overlap = new TreeSet<String>(first);
		overlap.retainAll(second);
		assertTrue("no chunk is sent twice: " + overlap, overlap.isEmpty());
		assertArrayEquals(Files.readAllBytes(audio.toPath()), Files.readAllBytes(App.upload(audio.getName()).toPath()));

		// 800 s (about 150 MB, over 16 MiB) always gets a recalculated chunk layout; stopped in it,
		// it is sent again whole
		File big = App.media("big", ".wav", "-map", "1:a", "-ac", "2", "-ar", "48000", "-t", "800");
		App.waitFor("the run to end", 60, () -> App.button(App.frame(), "Start")); // a new run measures the speed
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(big));
		QueueItemPanel bigRow = App.waitFor("the second row", () -> App.rows().size() == 2 ? App.rows().get(1) : null);
		int started = App.requestCount();
		App.startAgain();
		App.waitFor("chunks of the recalculated layout", () -> {
			List<String> since = App.requestsSince(started);
			return since.stream().anyMatch(l -> l.contains("upload.http.recalculate")) && sent(since).size() >= 3;
		});
		App.click(App.button(App.frame(), "Stop"));
		assertEquals("Ready to upload", App.waitStatus(bigRow, 30, "Ready to upload"));
		App.startAgain();
		assertEquals("Upload complete!", App.waitStatus(bigRow, 120, "Upload complete!", "Click here for more info", "No connection found"));
		assertEquals(-1, Files.mismatch(big.toPath(), App.upload(big.getName()).toPath()));
	}

	/** tid:sequence of each chunk the stand-in accepted. */
	private static Set<String> sent(List<String> calls) {
		Set<String> chunks = new TreeSet<String>();
		for (String line : calls) {
			Matcher m = BLOB.matcher(line);
			if (m.find()) {
				chunks.add(m.group(1) + ":" + m.group(2));
			}
		}
		return chunks;
	}
}
