package com.ellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavex.model.Settings;
import com.ellavex.net.AuthenticationTools;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

/** Issue 4, jobs 1 and 6: the first launch, its sign-in, and the log files. */
public class StartTest {

	@Test
	public void firstLaunchSignsInLoadsTheAccountAndKeepsItsLog() throws Exception {
		File home = App.newHome();
		File logDir = new File(home, "ellavex");
		logDir.mkdirs();
		long day = 24L * 60 * 60 * 1000;
		File old = new File(logDir, DesktopEncoder.logStampFormat.format(new Date(System.currentTimeMillis() - 31 * day)) + ".log");
		File recent = new File(logDir, DesktopEncoder.logStampFormat.format(new Date(System.currentTimeMillis() - 29 * day)) + ".log");
		assertTrue(old.createNewFile() && recent.createNewFile());

		App.start();
		assertFalse("a log older than 30 days is purged at start", old.exists());
		assertTrue(recent.exists());

		App.signIn("user@example.com", "wrong");
		App.dialog("Either the email or password was incorrect.");
		App.signIn("user@example.com", "secret1");
		App.waitSignedIn("user@example.com");
		assertTrue(App.button(App.frame(), "Options...").isEnabled());

		Settings settings = DesktopEncoder.getInstance().getProfile();
		assertEquals(3, settings.getCompanies().length);
		assertEquals("the account's default network is selected", "40", settings.getCompanyFilter());
		assertEquals(7, settings.getProfiles().length);
		assertEquals("https://localhost/logo.png", settings.getDataPath());
		App.waitFor("the logo in the data folder", () -> new File(logDir, "logo.png").length() > 0);
		// the next launch signs in with the saved credentials
		assertArrayEquals(new String[] { "user@example.com", "secret1" }, java.util.Arrays.copyOf(AuthenticationTools.loadCredentials(), 2));

		File log = DesktopEncoder.getLogFile();
		assertEquals(logDir, log.getParentFile());
		DesktopEncoder.logStampFormat.parse(log.getName().substring(0, log.getName().indexOf('.')));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("*** Application Started"));
	}
}
