/*
 * Runnable that adds one job to the encoder's frame, handing context to addEntry separately, then
 * refreshes the unfinished count and running flag and raises the window.
 */
package com.ellavex;

import com.ellavex.model.VideoJob;

/**
 * Adds the job to the frame and refreshes the job count
 */
final class JobAddTask implements Runnable
{
	private VideoJob job;
	private DesktopEncoder encoder = null;
	private DesktopEncoder context = null;

	JobAddTask(DesktopEncoder encoder, VideoJob job, DesktopEncoder context)
	{
		this.encoder = encoder;
		this.job     = job;
        this.context = context;
	}

	public final void run()
	{
        encoder.frame.addEntry(job, context);
        encoder.frame.setRunning(encoder.countUnfinished(), encoder.running);
        encoder.bringToFront();
	}
}
