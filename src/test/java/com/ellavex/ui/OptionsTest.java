package com.ellavex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellavex.App;
import com.ellavex.DesktopEncoder;
import com.ellavex.ui.error.ProxyErrorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Issue 7, job 4: the Options dialog shows the settings, saves them on OK, keeps them on Cancel, reports an unreachable proxy, and logs out and in. */
public class OptionsTest {

	@Test
	public void optionsShowSaveAndKeepTheSettings() throws Exception {
		File home = App.newHome();
		File folder = new File(home, "downloads");
		File other = new File(home, "elsewhere");
		assertTrue(folder.mkdir() && other.mkdir());
		App.writeSettings("OutputFolder", folder.getPath(), "AlwaysLogOut", "true", "Enhanced", "true", "Legacy", "true");
		App.startSignedIn("user@example.com", "secret1");

		// shown from the settings; changes are dropped on Cancel
		JDialog options = openOptions(false);
		assertNotNull(App.label(options, folder.getName()));
		assertTrue(box(options, "Always logout when application closes").isSelected());
		assertTrue(box(options, "Use Enhanced Upload (beta)").isSelected());
		assertFalse(box(options, "Maintain interlacing").isSelected());
		assertNull("the development panel needs Shift", box(options, "Use Legacy Encoding"));
		App.onEdt(() -> box(options, "Maintain interlacing").doClick());
		chooseFolder(options, other);
		App.click(App.button(options, "Cancel"));
		App.waitFor("the dialog to close", () -> !options.isVisible());
		assertFalse(DesktopEncoder.getInstance().getProfile().isInterlaced());
		assertEquals(folder.getPath(), DesktopEncoder.getInstance().getProfile().getOutputFolder());

		// saved on OK
		JDialog again = openOptions(false);
		assertNotNull(App.label(again, folder.getName()));
		assertFalse(box(again, "Maintain interlacing").isSelected());
		App.onEdt(() -> {
			box(again, "Maintain interlacing").doClick();
			box(again, "Always logout when application closes").doClick();
			box(again, "Use Enhanced Upload (beta)").doClick();
		});
		chooseFolder(again, other);
		App.click(App.button(again, "OK"));
		App.waitFor("the dialog to close", () -> !again.isVisible());
		Properties file = App.readSettings();
		assertEquals(other.getPath(), file.getProperty("OutputFolder"));
		assertEquals("true", file.getProperty("Interlaced"));
		assertEquals("false", file.getProperty("AlwaysLogOut"));
		assertEquals("false", file.getProperty("Enhanced"));

		// with Shift the development panel
		JDialog dev = openOptions(true);
		assertTrue(box(dev, "Use Legacy Encoding").isSelected());
		assertFalse(box(dev, "Dev server").isSelected());
		App.onEdt(() -> {
			box(dev, "Use Legacy Encoding").doClick();
			box(dev, "Maintain interlacing").doClick();
		});
		App.click(App.button(dev, "OK"));
		App.waitFor("the dialog to close", () -> !dev.isVisible());
		assertEquals("false", App.readSettings().getProperty("Legacy"));
		assertEquals("false", App.readSettings().getProperty("Interlaced"));

		// Logout, then Log in from the dialog, with an account that keeps interlacing
		JDialog auth = openOptions(false);
		App.click(App.button(auth, "Logout"));
		App.waitFor("the Log in button", () -> App.button(auth, "Log in"));
		App.waitFor("logged out", () -> App.frame().getTitle().endsWith("logged out"));
		App.click(App.button(auth, "Log in"));
		App.signIn("interlaced@example.com", "secret4");
		App.waitFor("the Logout button", () -> App.button(auth, "Logout"));
		App.waitSignedIn("interlaced@example.com");
		App.click(App.button(auth, "Cancel"));
		App.waitFor("the dialog to close", () -> !auth.isVisible());

		// a proxy that does not answer
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		JDialog proxy = openOptions(false);
		assertTrue("the account's interlacing", box(proxy, "Maintain interlacing").isSelected());
		SettingsPanel panel = App.find(proxy, SettingsPanel.class, p -> true);
		App.onEdt(() -> {
			box(proxy, "Enable Web Traffic Proxy").doClick();
			panel.serverField.setText("localhost");
			panel.portField.setText("" + closedPort);
		});
		App.click(App.button(proxy, "OK"));
		JDialog error = App.dialog(ProxyErrorPanel.class);
		assertEquals("localhost", App.readSettings().getProperty("ProxyHTTPSHost"));
		assertEquals("true", App.readSettings().getProperty("UseHTTPSProxy"));
		App.click(App.button(error, "OK"));
	}

	private static JDialog openOptions(boolean shift) throws Exception {
		SwingUtilities.invokeLater(() -> DesktopEncoder.getInstance().actionPerformed(
				new ActionEvent(App.button(App.frame(), "Options..."), ActionEvent.ACTION_PERFORMED, "Options...", shift ? ActionEvent.SHIFT_MASK : 0)));
		return App.dialog(SettingsPanel.class);
	}

	private static JCheckBox box(JDialog d, String text) {
		return App.find(d, JCheckBox.class, c -> text.equals(c.getText()));
	}

	private static void chooseFolder(JDialog d, File folder) throws Exception {
		App.click(App.button(d, "Select Folder..."));
		JDialog chooser = App.dialog(JFileChooser.class);
		App.onEdt(() -> {
			JFileChooser fc = App.find(chooser, JFileChooser.class, c -> true);
			fc.setSelectedFile(folder);
			fc.approveSelection();
		});
		App.waitFor("the chooser to close", () -> !chooser.isVisible());
		App.waitFor("the folder label", () -> App.label(d, folder.getName()));
	}
}
