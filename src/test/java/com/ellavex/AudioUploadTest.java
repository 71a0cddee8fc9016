package com.ellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

/** Issue 5, job 3: an audio-only file is uploaded as it is, with the audio icon. */
public class AudioUploadTest {

	@Test
	public void audioIsUploadedUnencoded() throws Exception {
		App.newHome();
		File audio = App.media("voice", ".wav", "-map", "1:a", "-t", "3");
		App.startSignedIn("user@example.com", "secret1", audio.getPath());
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		JLabel icon = App.find(row, JLabel.class, l -> l.getIcon() instanceof ImageIcon && ((ImageIcon) l.getIcon()).getDescription().endsWith("volume-low.png"));
		assertTrue("the audio icon", icon != null);

		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(row, 120, "Upload complete!", "Click here for more info", "No connection found"));
		assertArrayEquals(Files.readAllBytes(audio.toPath()), Files.readAllBytes(App.upload(audio.getName()).toPath()));
		assertEquals(1, App.pings(audio.getName()).size());
		assertTrue("the source stays", audio.exists());
	}
}
