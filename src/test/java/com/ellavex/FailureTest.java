package com.ellavex;

import static org.junit.Assert.assertEquals;

import com.ellavex.net.WebServiceRest;
import com.ellavex.ui.QueueItemPanel;

import java.io.File;
import java.nio.file.Files;


import org.junit.Test;

/**
 * Issue 5, job 7: a failure shows its message, and its link opens the error page. Issue 31: so does
 * an upload whose upload.http.begin the service refuses.
 */
public class FailureTest {

	@Test
	public void failuresShowTheirMessageAndLink() throws Exception {
		App.newHome();
		File broken = new File(App.MEDIA, "broken_" + System.currentTimeMillis() + ".mov");
		App.MEDIA.mkdirs();
		Files.write(broken.toPath(), new byte[20000]);
		File audio = App.media("unsent", ".wav", "-map", "1:a", "-t", "2");
		App.startSignedIn("user@example.com", "secret1", broken.getPath(), audio.getPath());
		App.waitFor("two rows", () -> App.rows().size() == 2);
		QueueItemPanel video = App.rows().get(0);
		QueueItemPanel sound = App.rows().get(1);
		String service = WebServiceRest.getApiHost();
		WebServiceRest.setBaseUrl("service.invalid/-/api2/"); // the service is unreachable from here on

		App.click(App.waitFor("Start", () -> App.button(App.frame(), "Start")));
		assertEquals("No connection found", App.waitStatus(sound, 120, "No connection found", "Upload complete!", "Click here for more info"));
		assertEquals("Click here for more info", App.waitStatus(video, 120, "Click here for more info", "Upload complete!", "No connection found"));

		App.mouseClick(App.label(video, "Click here for more info"));
		App.waitFor("the encoding error page", () -> App.openedUrls().contains("http://videoportal.example/-/encodingerror/"));

		// a failed run starts over with the next Start; the stand-in answers upload.http.begin with an
		// error while its transfers folder is a plain file
		WebServiceRest.setBaseUrl(service);
		File transfers = new File(App.SERVICE, "transfers");
		File aside = new File(App.SERVICE, "transfers.aside");
		transfers.renameTo(aside);
		Files.write(transfers.toPath(), new byte[0]);
		try {
			App.startAgain();
			assertEquals("Click here for more info", App.waitStatus(sound, 120, "Click here for more info", "Upload complete!"));
		} finally {
			transfers.delete();
			aside.renameTo(transfers);
		}
		App.mouseClick(App.label(sound, "Click here for more info"));
		App.waitFor("the post error page", () -> App.openedUrls().contains("http://videoportal.example/-/posterror/"));
	}
}
