package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.GroupNamePanel;
import com.ellavex.ui.QueueItemPanel;

import java.awt.Component;
import java.io.File;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Issue 5, job 4: grouping sends every job with the shared group id, name, order and piece count;
 * a later run with grouping shown OFF sends none.
 */
public class GroupingTest {

	@Test
	public void groupedJobsShareTheGroup() throws Exception {
		App.newHome();
		File first = App.media("part1", ".mov", "-t", "3");
		File second = App.media("part2", ".mov", "-t", "3");
		App.startSignedIn("user@example.com", "secret1", first.getPath(), second.getPath());
		App.waitFor("two rows", () -> App.rows().size() == 2);
		Component status = App.frame().getStatusLabel();
		App.waitFor("grouping offered", () -> ((JLabel) status).getText().contains("Grouping is OFF"));

		App.mouseClick(status);
		JDialog named = App.dialog(GroupNamePanel.class);
		assertTrue(((JLabel) status).getText().contains("Grouping is ON"));
		App.onEdt(() -> App.find(named, JTextField.class, f -> true).setText("evening_story"));
		App.click(App.button(named, "Ok"));

		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		for (QueueItemPanel row : App.rows()) {
			assertEquals("Upload complete!", App.waitStatus(row, 180, "Upload complete!", "Click here for more info", "No connection found"));
		}
		Properties p1 = App.pings(first.getName().replace(".mov", ".mp4")).get(0);
		Properties p2 = App.pings(second.getName().replace(".mov", ".mp4")).get(0);
		assertTrue(p1.getProperty("X_ELLAVEX_GROUP").startsWith(first.getName().replace(".mov", "") + "_"));
		assertEquals(p1.getProperty("X_ELLAVEX_GROUP"), p2.getProperty("X_ELLAVEX_GROUP"));
		assertEquals("evening_story", p2.getProperty("X_ELLAVEX_GROUP_FILENAME"));
		assertEquals("2", p1.getProperty("X_ELLAVEX_GROUP_PIECES"));
		assertEquals("1", p1.getProperty("X_ELLAVEX_GROUP_ORDER"));
		assertEquals("2", p2.getProperty("X_ELLAVEX_GROUP_ORDER"));

		// two more videos offer grouping again, OFF; a run without touching it sends no group
		File[] more = { App.media("part3", ".mov", "-t", "2"), App.media("part4", ".mov", "-t", "2") };
		App.waitFor("the run to end", 60, () -> App.button(App.frame(), "Start"));
		App.onEdt(() -> {
			for (File f : more) {
				DesktopEncoder.getInstance().handleFile(f);
			}
		});
		App.waitFor("four rows", () -> App.rows().size() == 4);
		App.waitFor("grouping offered", () -> ((JLabel) status).getText().contains("Grouping is OFF"));
		App.startAgain();
		for (int i = 0; i < more.length; i++) {
			assertEquals("Upload complete!", App.waitStatus(App.rows().get(2 + i), 180, "Upload complete!", "Click here for more info", "No connection found"));
			assertNull(App.pings(more[i].getName().replace(".mov", ".mp4")).get(0).getProperty("X_ELLAVEX_GROUP"));
		}
	}
}
