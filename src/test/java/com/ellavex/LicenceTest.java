package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JDialog;

import org.junit.Test;

/** Issue 4, job 1: an account without networks is refused by the licence check and stays offline. */
public class LicenceTest {

	@Test
	public void accountWithoutNetworksIsRefused() throws Exception {
		App.newHome();
		App.start();
		App.signIn("nonetwork@example.com", "secret2");
		JDialog notice = App.dialog("not an active account");
		App.click(App.button(notice, "Continue"));
		App.waitFor("offline", () -> "Sample Uploader - logged out".equals(App.frame().getTitle()));
		assertEquals(false, DesktopEncoder.getInstance().isOnline());
		assertNull("no credentials are kept", com.ellavex.net.AuthenticationTools.loadCredentials());
	}
}
