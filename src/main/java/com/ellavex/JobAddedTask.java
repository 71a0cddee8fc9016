package com.ellavex;

import com.ellavex.model.VideoJob;

/**
 * Opens the settings pop-up of a newly added local video job
 */
final class JobAddedTask implements Runnable
{
	private VideoJob job;
	private DesktopEncoder encoder = null;

	JobAddedTask(DesktopEncoder encoder, VideoJob job)
	{
		this.encoder = encoder;
		this.job     = job;
	}

	public final void run()
	{
		// Acts only on non-remote jobs whose media source is "V"; all other jobs are left
		// untouched.
		if (!job.isRemote() && "V".equals(job.getMediaSource()))
		{
			job.getProgressListener().showSettingsPopup();
			encoder.updateItemCount(true);
		}
	}
}
