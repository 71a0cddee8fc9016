package com.ellavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavex.App;
import com.ellavex.DesktopEncoder;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.Test;

/**
 * Issue 7, jobs 5 and 1: the password, download, home and formats links; the quality slider of a
 * queued row, the upgrade panel and its link, and the shared quality of group mode.
 */
public class QualityAndLinksTest {

	@Test
	public void linksOpenTheirPagesAndTheSliderGivesTheRowAnAllowedQuality() throws Exception {
		App.newHome();
		int opened = App.openedUrls().size();
		App.start();
		App.release(App.label(App.dialog(LoginPanel.class), "Forget Password"));
		App.waitFor("the password page", () -> App.openedUrls().size() > opened);
		// this account is offered a newer encoder: the status line leads to the download page
		App.signIn("beta@example.com", "secret3");
		App.waitSignedIn("beta@example.com");
		JLabel status = (JLabel) App.frame().getStatusLabel();
		App.waitFor("the new-version notice", () -> status.getText().contains("A new version is available"));
		App.mouseClick(status);
		App.waitFor("the download page", () -> App.openedUrls().size() > opened + 1);
		App.click(App.button(App.frame(), "uploader.example"));
		App.waitFor("the home page", () -> App.openedUrls().size() > opened + 2);

		// an added file opens its row's pop-up
		File first = App.media("q1", ".mov", "-t", "1", "-c:v", "libx264");
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(first));
		QueueItemPanel row = App.waitFor("the queued row", () -> App.rows().size() == 1 ? App.rows().get(0) : null);
		PopupFrame popup = App.popup();
		JSlider slider = App.find(popup, JSlider.class, s -> true);
		JLabel label = App.find(popup, JLabel.class, l -> true);
		assertEquals("Free (Stream Only)", label.getText().trim());
		App.onEdt(() -> slider.setValue(2));
		assertEquals("Faster (Better quality)", label.getText());
		assertFalse("a quality the plan does not allow is greyed", label.isEnabled());
		App.release(slider);
		JDialog upgrade = App.dialog("not supported by your subscription");
		App.release(App.label(upgrade, "Learn more about upgrading"));
		App.waitFor("the upgrade page", () -> App.openedUrls().size() > opened + 3);
		App.click(App.button(upgrade, "OK"));
		assertEquals("the row keeps its quality", 1000, row.item.getHeight());
		App.onEdt(() -> {
			row.item.setHeight(4000); // from another quality, so that the release must set it
			slider.setValue(0);
		});
		assertTrue(label.isEnabled());
		App.release(slider);
		App.onEdt(() -> { });
		assertEquals(1000, row.item.getHeight());
		assertTrue(row.settingsButton.getToolTipText().contains("Quality: Free (Stream Only)<"));

		// the status line shows the help text again, which leads to the formats page
		App.waitFor("the help text", () -> status.getText().contains("What kinds of video"));
		App.mouseClick(status);
		App.waitFor("the formats page", () -> App.openedUrls().size() > opened + 4);
		assertEquals(List.of("http://uploader.example/-/passwordRequest", "http://uploader.example/-/download/", "https://localhost/",
				"http://uploader.example/-/upgrade/", "http://uploader.example/-/formats/"), App.openedUrls().subList(opened, opened + 5));

		// group mode: two videos, the status line turns grouping on and asks for the group name
		File second = App.media("q2", ".mov", "-t", "1", "-c:v", "libx264");
		App.onEdt(() -> DesktopEncoder.getInstance().handleFile(second));
		QueueItemPanel other = App.waitFor("the second row", () -> App.rows().size() == 2 ? App.rows().get(1) : null);
		App.waitFor("the grouping notice", () -> status.getText().contains("Grouping is OFF"));
		App.mouseClick(status);
		JDialog group = App.dialog(GroupNamePanel.class);
		App.click(App.button(group, "Ok"));
		App.waitFor("the group name dialog to close", () -> !group.isVisible());
		assertTrue(status.getText().contains("Grouping is ON"));
		App.click(row.settingsButton);
		PopupFrame grouped = App.waitFor("the row's pop-up", () -> App.popup() != popup ? App.popup() : null);
		JSlider groupSlider = App.find(grouped, JSlider.class, s -> true);
		JLabel groupLabel = App.find(grouped, JLabel.class, l -> true);
		App.onEdt(() -> groupSlider.setValue(6));
		assertEquals("No Compression is replaced by the fallback", 0, groupSlider.getValue());
		assertEquals("Free (Stream Only)", groupLabel.getText());
		App.onEdt(() -> groupSlider.setValue(3));
		App.click(other.settingsButton);
		PopupFrame shared = App.waitFor("the other row's pop-up", () -> App.popup() != grouped ? App.popup() : null);
		assertEquals("the quality is shared by the rows", 3, App.find(shared, JSlider.class, s -> true).getValue());
		assertEquals("Fast (Best quality)", App.find(shared, JLabel.class, l -> true).getText());
	}
}
