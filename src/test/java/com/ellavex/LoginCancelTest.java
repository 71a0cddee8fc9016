package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellavex.ui.LoginPanel;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Issue 4, job 1: cancelling the login leaves the program offline; a file added later signs in,
 * and the row takes a quality the plan allows.
 */
public class LoginCancelTest {

	@Test
	public void cancelLeavesTheProgramOffline() throws Exception {
		App.newHome();
		App.writeSettings("BitRate", "3"); // "Fast (Best quality)", which the unpaid plan lacks
		App.start();
		JDialog login = App.dialog(LoginPanel.class);
		App.click(App.button(login, "Cancel"));
		App.waitFor("offline", () -> "Sample Uploader - logged out".equals(App.frame().getTitle()));
		assertFalse(DesktopEncoder.getInstance().isOnline());

		File video = App.media("cancel", ".mov", "-t", "1");
		SwingUtilities.invokeLater(() -> DesktopEncoder.getInstance().handleFile(video)); // asks for the sign-in
		App.signIn("user@example.com", "secret1");
		App.waitFor("the queued row", () -> App.rows().size() == 1);
		assertEquals("the free quality", 1000, DesktopEncoder.getInstance().nextTask(null).getHeight());
	}
}
