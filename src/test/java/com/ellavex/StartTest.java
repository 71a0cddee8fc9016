package com.ellavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellavex.model.Settings;
import com.ellavex.net.AuthenticationTools;
import com.ellavex.ui.QueuePanel;

import java.awt.image.BufferedImage;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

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
		assertEquals("https://localhost/logo.png", settings.getLogoUrl());
		App.waitFor("the logo in the data folder", () -> new File(logDir, "logo.png").length() > 0);
		// a wide banner logo is drawn 75 px wide and keeps its shape
		BufferedImage banner = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(banner, "png", new File(logDir, "logo.png"));
		App.onEdt(() -> App.frame().loadLogo(settings.getLogoUrl()));
		QueuePanel queue = App.find(App.frame().getContentPane(), QueuePanel.class, q -> true);
		BufferedImage drawn = new BufferedImage(queue.getWidth(), queue.getHeight(), BufferedImage.TYPE_INT_ARGB);
		App.onEdt(() -> queue.paintComponent(drawn.getGraphics()));
		int left = drawn.getWidth(), right = -1, top = drawn.getHeight(), bottom = -1;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				if (drawn.getRGB(x, y) == 0xff000000) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		assertEquals("75x28", (right - left + 1) + "x" + (bottom - top + 1));
		// the next launch signs in with the saved credentials
		assertArrayEquals(new String[] { "user@example.com", "secret1" }, java.util.Arrays.copyOf(AuthenticationTools.loadCredentials(), 2));

		File log = DesktopEncoder.getLogFile();
		assertEquals(logDir, log.getParentFile());
		DesktopEncoder.logStampFormat.parse(log.getName().substring(0, log.getName().indexOf('.')));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("*** Application Started"));
	}
}
