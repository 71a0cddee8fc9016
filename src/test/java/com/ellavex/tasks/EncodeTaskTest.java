package com.ellavex.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ellavex.model.VideoJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A run of the encode task while an enhanced upload is still sending its segments. */
public class EncodeTaskTest {

	@Test
	public void aRunWaitingForASendingJobEndsBusy() throws Exception {
		VideoJob sending = new VideoJob("sending.mov", false);
		sending.setRetryable(true);
		sending.setStatus(2);
		List<Integer> reported = new ArrayList<Integer>();
		EncodeTask task = new EncodeTask(new TaskSource() {
			public VideoJob nextTask(VideoJob job) {
				return job == null ? sending : null;
			}

			public void abort() {
			}

			public void setStatus(int status) {
				reported.add(status);
			}
		}, null);
		Thread run = new Thread(task::run);
		run.setDaemon(true);
		run.start();
		run.join(5000);
		assertFalse("the run ends while the job is sent", run.isAlive());
		assertEquals("and reports busy, so the upload is not stopped", Arrays.asList(0), reported);
		assertEquals(2, sending.getStatus());
	}
}
