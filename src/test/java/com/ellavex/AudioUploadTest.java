package com.ellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.Test;

/**
 * Issue 5, job 3: an audio-only file is uploaded as it is, with the audio icon; each upload of a run
 * measures the speed.
 */
public class AudioUploadTest {

	@Test
	public void audioIsUploadedUnencoded() throws Exception {
		App.newHome();
		App.blockExit();
		File audio = App.media("voice", ".wav", "-map", "1:a", "-t", "3");
		File second = App.media("voice2", ".wav", "-map", "1:a", "-t", "2");
		App.startSignedIn("user@example.com", "secret1", audio.getPath(), second.getPath());
		QueueItemPanel row = App.waitFor("the queued rows", () -> App.rows().size() == 2 ? App.rows().get(0) : null);
		JLabel icon = App.find(row, JLabel.class, l -> l.getIcon() instanceof ImageIcon && ((ImageIcon) l.getIcon()).getDescription().endsWith("volume-low.png"));
		assertTrue("the audio icon", icon != null);

		int before = App.requestCount();
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(row, 120, "Upload complete!", "Click here for more info", "No connection found"));
		assertEquals("Upload complete!", App.waitStatus(App.rows().get(1), 120, "Upload complete!", "Click here for more info", "No connection found"));
		assertEquals("each upload measures the speed", 2, App.requestsSince(before).stream().filter(l -> l.contains("method=upload.http.check.recalc")).count());
		assertArrayEquals(Files.readAllBytes(audio.toPath()), Files.readAllBytes(App.upload(audio.getName()).toPath()));
		assertEquals(1, App.pings(audio.getName()).size());
		assertTrue("the source stays", audio.exists());

		// an audio row restored from the saved queue keeps its icon and is uploaded as it is too,
		// whatever quality a click on the slider of its pop-up gave it
		File kept = App.media("voice", ".wav", "-map", "1:a", "-t", "2");
		App.waitFor("the run to end", () -> App.button(App.frame(), "Start"));
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(kept));
		App.waitFor("the third row", () -> App.rows().size() == 3);
		App.close();
		App.start();
		App.waitSignedIn("user@example.com");
		QueueItemPanel restored = App.waitFor("the restored row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		assertTrue("the audio icon", App.find(restored, JLabel.class, l -> l.getIcon() instanceof ImageIcon && ((ImageIcon) l.getIcon()).getDescription().endsWith("volume-low.png")) != null);
		App.click(App.find(restored, JButton.class, b -> "settings".equals(b.getActionCommand())));
		App.release(App.find(App.popup(), JSlider.class, s -> true));
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(restored, 120, "Upload complete!", "Click here for more info", "No connection found"));
		assertArrayEquals(Files.readAllBytes(kept.toPath()), Files.readAllBytes(App.upload(kept.getName()).toPath()));
	}
}
