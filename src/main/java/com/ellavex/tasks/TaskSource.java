/*
 * Job queue for EncodeTask: nextTask(null) starts it, and nextTask(job) moves on from job.
 */
package com.ellavex.tasks;

import com.ellavex.model.VideoJob;

public interface TaskSource {
    
	VideoJob nextTask(VideoJob job);
    void abort();
    void setStatus(int status);
    
}
