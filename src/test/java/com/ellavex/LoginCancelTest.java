package com.ellavex;

import static org.junit.Assert.assertFalse;

import com.ellavex.ui.LoginPanel;

import javax.swing.JDialog;

import org.junit.Test;

/** Issue 4, job 1: cancelling the login leaves the program offline. */
public class LoginCancelTest {

	@Test
	public void cancelLeavesTheProgramOffline() throws Exception {
		App.newHome();
		App.start();
		JDialog login = App.dialog(LoginPanel.class);
		App.click(App.button(login, "Cancel"));
		App.waitFor("offline", () -> "Sample Uploader - logged out".equals(App.frame().getTitle()));
		assertFalse(DesktopEncoder.getInstance().isOnline());
	}
}
