package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.LoginPanel;
import com.ellavex.ui.NetworkComboBox;

import java.io.File;

import javax.swing.JButton;

import org.junit.Test;

/**
 * Issue 4, job 5: closing saves the settings and the queue and exits; the next launch restores the
 * queue with its networks, link rows too, unless "Always logout" is set.
 */
public class CloseTest {

	@Test
	public void closingKeepsTheQueueForTheNextLaunch() throws Exception {
		App.newHome();
		App.blockExit();
		File video = App.media("kept", ".mov", "-t", "1");
		String link = "latakoofcp://localhost/" + App.serve(App.media("keptlink", ".mov", "-t", "1"));
		App.startSignedIn("user@example.com", "secret1", video.getPath(), link);
		App.waitFor("the queued rows", () -> App.rows().size() == 2);
		// the row's pop-up lists Channel Twelve, Forty News (the default, ticked) and Metro 77: Metro 77 is picked too
		NetworkComboBox networks = App.find(App.popup(), NetworkComboBox.class, c -> true);
		App.onEdt(() -> networks.setSelectedIndex(2));

		App.close();
		for (String saved : new String[] { "settings", "videos", "qualitySettings", "videoNetworkSettings", "customFieldSettings" }) {
			assertTrue(saved, new File(App.dataDir(), saved).exists());
		}
		App.start(); // the next launch signs in with the saved credentials and restores the queue, link row too
		App.waitSignedIn("user@example.com");
		App.waitFor("the restored rows", () -> App.rows().size() == 2);
		assertEquals("Ready to process", App.status(App.rows().get(0)));
		assertEquals("Ready to download", App.status(App.rows().get(1)));
		removeRow(1);
		// the restored row's pop-up shows its networks, and Start sends it to them
		App.click(App.find(App.rows().get(0), JButton.class, b -> "settings".equals(b.getActionCommand())));
		App.popup();
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("Upload complete!", App.waitStatus(App.rows().get(0), 180, "Upload complete!", "Click here for more info", "No connection found"));
		assertEquals("the restored row keeps its networks", "40,77", App.pings(video.getName().replace(".mov", ".mp4")).get(0).getProperty("X_ELLAVEX_COMPANY"));

		DesktopEncoder.getInstance().getProfile().setAlwaysLogOut(true);
		App.close();
		assertTrue("the queue is gone", !new File(App.dataDir(), "videos").exists());
		App.start(link);
		App.dialog(LoginPanel.class);
		App.signIn("user@example.com", "secret1");
		App.waitSignedIn("user@example.com");
		App.waitFor("only the new link row", () -> App.rows().size() == 1 && "Ready to download".equals(App.status(App.rows().get(0))));
		// removing a lone link row leaves nothing to start
		removeRow(0);
		App.waitFor("Start disabled", () -> !App.button(App.frame(), "Start").isEnabled());
	}

	private static void removeRow(int index) throws Exception {
		int rows = App.rows().size();
		App.click(App.find(App.rows().get(index), JButton.class, b -> "delete".equals(b.getActionCommand())));
		App.waitFor("the row removed", () -> App.rows().size() == rows - 1);
	}
}
