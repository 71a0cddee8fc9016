package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
		String[] args = new String[6];
		for (int i = 0; i < 5; i++) {
			names[i] = App.serve(App.media("link" + i, ".mov", "-t", "3", "-c:v", "libx264", "-c:a", "aac"));
			args[i] = "latakoofcp://localhost/" + names[i] + tags[i];
		}
		args[5] = "latakoofcp://localhost/missing_" + Long.toString(System.currentTimeMillis(), 36) + ".mov";
		App.startSignedIn("user@example.com", "secret1", args);
		List<QueueItemPanel> rows = App.waitFor("six rows", () -> App.rows().size() == 6 ? App.rows() : null);
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		for (int i = 0; i < 5; i++) {
			assertEquals(args[i], DONE, App.waitStatus(rows.get(i), 180, DONE, ERROR));
		}
		assertEquals(ERROR, App.waitStatus(rows.get(5), 60, DONE, ERROR));

		// converted by target, with the tool the target calls for, into the output folder
		String[] exts = { ".dv", ".mp4", ".webm", ".mpg", ".mpg" };
		String[] codecs = { "dvvideo", "h264", "vp8", "mpeg2video", "mpeg2video" };
		String[] tools = { DesktopEncoder.getFfmpegPath(), DesktopEncoder.getEncoderPath(), DesktopEncoder.getFfmpegPath(), DesktopEncoder.getFfmbcPath(),
				DesktopEncoder.getFfmbcPath() };
		List<String> log = Files.readAllLines(DesktopEncoder.getLogFile().toPath());
		assertEquals("nothing for the missing file", 5, out.list().length);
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
	}
}
