/*
 * Cancels the encoder's encode and transfer tasks and their timers, kills the running conversion
 * and clears the processing and running flags. Each job with a progress listener then has its
 * status mapped, its attempts and progress reset, and the frame is redrawn as idle. In enhanced
 * mode the encoder process is killed as well, and segments are purged last.
 */
package com.ellavex;

import com.ellavex.model.VideoJob;
import com.ellavex.ui.ProgressCallback;

/**
 * Stops all running tasks and resets the jobs in progress
 */
final class StopTask implements Runnable
{
    private DesktopEncoder encoder = null;

    StopTask(DesktopEncoder encoder)
    {
        this.encoder = encoder;
    }

    public final void run()
    {
        // cancel previous tasks
        if (encoder.encodeTask != null)
        {
            encoder.encodeTask.cancel();
            DesktopEncoder.logger.info("[Desktop].processTaskCancelled.");
            encoder.encodeTask = null;
        }
        if (encoder.transferTask != null)
        {
            encoder.transferTask.cancel();
            encoder.transferTask = null;        
        }

        // purge previous threads
        if (encoder.encodeTimer != null)
        {
            // A cancelled Timer cannot schedule again, so after cancel and purge the field is
            // cleared rather than kept.
            encoder.encodeTimer.cancel();
            encoder.encodeTimer.purge();
            encoder.encodeTimer = null;
            DesktopEncoder.logger.info("[Desktop].processThreadPurged.");
        }
        if (encoder.transferTimer != null)
        {
            encoder.transferTimer.cancel();
            encoder.transferTimer.purge();
            encoder.transferTimer = null;
        }

        // cancel the video being converted
        encoder.killCupProcess();
        encoder.processing = false;
        encoder.running = false;

        // reset the cancelled job
        VideoJob j;
        ProgressCallback progress;
        // Jobs without a progress listener are left untouched. The status checks are exclusive in
        // order: a sending job gets 0 even if other flags are set, and a job in none of the three
        // states keeps its status but still has attempts and progress reset.
        for (Object vidObj : encoder.jobs)
        {
            j = (VideoJob) vidObj;
            if ((progress = j.getProgressListener()) != null)
            {
                if (j.isSending())
                    j.setStatus(0);
                else if (j.isTranscoding())
                    j.setStatus(1);
                else if (j.isCancelled())
                    j.setStatus(6);
                j.resetAttempts();
                progress.reset();
            }
        }

        // running was cleared above, so the frame is told nothing is running.
        encoder.frame.setRunning(DesktopEncoder.instance.countUnfinished(), encoder.running);

        if (encoder.settings.isEnhanced())
            encoder.killEncoderProcess();

        encoder.purgeSegments();
    }
}
