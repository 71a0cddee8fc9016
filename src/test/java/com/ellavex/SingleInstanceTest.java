package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Issue 4, job 3: a second start hands its file to the running program over the loopback port and exits. */
public class SingleInstanceTest {

	@Test
	public void secondStartHandsItsFileOver() throws Exception {
		App.newHome();
		App.startSignedIn("user@example.com", "secret1");
		File video = App.media("handed", ".mov", "-t", "1");

		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + App.home, "com.ellavex.DesktopEncoder", video.getPath()).inheritIO().start();
		assertTrue("the second start exits", second.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		App.waitFor("the handed file's row", () -> App.rows().size() == 1);
		assertEquals("Ready to process", App.status(App.rows().get(0)));
	}
}
