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

/** Issue 6, job 5: a P2 card clip is encoded through ffmbc with its start timecode and uploaded. */
public class P2UploadTest {

	@Test
	public void p2ClipEncodesWithItsTimecodeAndUploads() throws Exception {
		App.newHome();
		File video = App.media("P2", ".MXF", "-t", "4", "-an", "-c:v", "mpeg2video");
		String clip = video.getName().replace(".MXF", "");
		File contents = new File(video.getParentFile(), clip + "/CONTENTS");
		for (String dir : new String[] { "VIDEO", "AUDIO", "CLIP" }) {
			new File(contents, dir).mkdirs();
		}
		File source = new File(contents, "VIDEO/" + video.getName());
		Files.move(video.toPath(), source.toPath());
		for (String channel : new String[] { "00", "01", "02", "03", "04" }) {
			File audio = App.media("a", ".MXF", "-t", "4", "-vn", "-c:a", "pcm_s16le", "-ar", "48000", "-ac", "1", "-f", "mxf_opatom");
			Files.move(audio.toPath(), new File(contents, "AUDIO/" + clip + channel + ".MXF").toPath());
		}
		Files.write(new File(contents, "CLIP/" + clip + ".xml").toPath(),
				"<P2Main><ClipContent><StartTimecode>01:02:03:04</StartTimecode></ClipContent></P2Main>".getBytes());

		App.startSignedIn("user@example.com", "secret1", source.getPath());
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		App.waitStatus(row, 10, "Ready to process");
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(row, 180, "Upload complete!", "Click here for more info", "No connection found"));

		// stored and pinged under the name of the .mov ffmbc wrote, as UploadTest's ffmpeg encode
		File stored = App.upload(clip + ".mov");
		assertNotNull("the stand-in assembled the upload", stored);
		assertEquals("h264", App.probe(stored, "v", "codec_name"));
		assertEquals("sound from the AUDIO folder", "aac", App.probe(stored, "a", "codec_name"));
		assertEquals("the clip's start timecode", "01:02:03:04", App.probe(stored, "v", "stream_tags=timecode"));
		assertTrue("five audio files leave the command's audio options in place", Files.readAllLines(DesktopEncoder.getLogFile().toPath()).stream()
				.anyMatch(l -> l.contains(clip + "00.MXF") && l.contains(" -acodec aac -ab 160k -ar 48000 -strict experimental ")));
		List<Properties> pings = App.pings(clip + ".mov");
		assertEquals(1, pings.size());
		assertEquals("01:02:03:04", pings.get(0).getProperty("X_ELLAVEX_GROUP_TIMECODE"));
	}
}
