package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellavex.net.WebServiceRest;
import com.ellavex.ui.LoginPanel;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Issue 4, job 1: cancelling the login leaves the program offline; a file added later signs in,
 * and the row takes a quality the plan allows; cancelling the login an upload asks for fails the
 * row instead of asking again.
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

		WebServiceRest.setPassword("changed"); // the password no longer signs in when the upload starts
		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		App.click(App.button(App.dialog(LoginPanel.class), "Cancel"));
		assertEquals("Click here for more info", App.waitStatus(App.rows().get(0), 30, "Click here for more info", "Upload complete!"));
		Thread.sleep(3000);
		for (Window w : Window.getWindows()) {
			assertFalse("the login is not asked again", w.isVisible() && App.find((Container) w, LoginPanel.class, c -> true) != null);
		}
	}
}
