package com.ellavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavex.App;
import com.ellavex.DesktopEncoder;
import com.ellavex.model.Settings;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.Test;

/**
 * Issue 7, jobs 6, 2 and 3: the quality and networks a previous run saved; picked networks go to the
 * settings, the row's tooltip and the ping; the trash button empties the queue.
 */
public class NetworkTest {

	@Test
	public void savedAndPickedNetworksReachTheRowAndThePingAndTrashEmptiesTheQueue() throws Exception {
		App.newHome();
		// as a previous run left them: a quality index beyond the plan's qualities and two networks
		App.writeSettings("BitRate", "12", "Companies", "12,77");
		File first = App.media("net", ".mov", "-t", "1", "-c:v", "libx264");
		App.startSignedIn("user@example.com", "secret1", first.getPath());
		Settings settings = DesktopEncoder.getInstance().getProfile();
		assertTrue("the saved quality falls back to one the plan allows", settings.getSelectedProfile().isSelected());
		assertEquals("" + settings.getProfileIndex(), App.readSettings().getProperty("BitRate"));

		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		NetworkComboBox networks = App.find(App.popup(), NetworkComboBox.class, c -> true);
		assertEquals("12,77", String.join(",", Settings.toCompanyIdArray(networks.getSelections())));
		assertTrue(row.settingsButton.getToolTipText().contains("Quality: Free (Stream Only)<br>Network: Channel Twelve, Metro 77<"));
		// the list reads Channel Twelve (12), Forty News (40), Metro 77 (77); each pick toggles
		App.onEdt(() -> {
			networks.setSelectedIndex(2);
			networks.setSelectedIndex(1);
		});
		assertEquals("12,40", settings.getCompanyFilter());
		assertTrue(row.settingsButton.getToolTipText().contains("Network: Channel Twelve, Forty News<"));

		// the trash button removes the row and what an interrupted encode left of it
		JButton start = App.button(App.frame(), "Start");
		App.waitFor("Start to be enabled", () -> start.isEnabled());
		File output = row.item.getOutputFile();
		File transcoded = row.item.getTranscodedFile();
		assertTrue(output.createNewFile() && transcoded.createNewFile());
		App.click(App.find(row, JButton.class, b -> "delete".equals(b.getActionCommand())));
		App.waitFor("the row to go", () -> App.rows().isEmpty());
		App.onEdt(() -> { });
		assertFalse(output.exists() || transcoded.exists());
		assertFalse("Start needs a queued row", start.isEnabled());

		// the next row takes the picked networks, and its ping names them
		File video = App.media("net", ".mov", "-t", "3", "-c:v", "libx264", "-c:a", "aac");
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(video));
		QueueItemPanel next = App.waitFor("the next row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		assertTrue(next.settingsButton.getToolTipText().contains("Network: Channel Twelve, Forty News<"));
		App.click(start);
		assertEquals("Upload complete!", App.waitStatus(next, 180, "Upload complete!", "Click here for more info", "No connection found"));
		List<Properties> pings = App.pings(video.getName().replace(".mov", ".mp4"));
		assertEquals(1, pings.size());
		assertEquals("12,40", pings.get(0).getProperty("X_ELLAVEX_COMPANY"));
	}
}
