/*
 * Each clip starts queued with status 1 and with its output file set to the input file itself;
 * callers then change status, the finished flag and elapsed time.
 */
package com.ellavex.model;

import com.ellavex.util.Utilities;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A video file belonging to a job, with its output file, status and
 * elapsed time.
 */
public class Clip implements Serializable
{
    private File file;
    private File outputFile;

    private long elapsed;

    private int status;

    private boolean finished;

    private VideoJob job;

    @SuppressWarnings("unused")
    private static Logger log = Logger.getLogger(Clip.class);

    public Clip(String videoFilePath, VideoJob job)
    {
        file = new File(videoFilePath);
        // Status 1 is the value isQueued tests for, so every new clip starts queued.
        status = 1;
        this.job = job;

        Utilities.validatePath(videoFilePath, true);

        String outName = job.getFileName();

        file.length();
        // The output file is the same File object as the input, not a separate path.
        outputFile = file;
    }

    /**
     * finished is kept apart from status; setStatus never changes it.
     */
    public final void markFinished()
    {
        finished = true;
    }


    public final boolean isFinished()
    {
        return finished;
    }


    public final String toString()
    {
        return "Video {" + file.getName() + " status=" + status + "}";
    }


    /**
     * Any value other than 1 makes isQueued return false.
     */
    public final void setStatus(int status)
    {
        this.status = status;
    }


    public final boolean isQueued()
    {
        return (status == 1) ? true : false;
    }


    public final File getOutputFile()
    {
        return outputFile;
    }

    /**
     * Audio is extracted into .wav clips; every other clip is a video segment.
     */
    public final boolean isAudio()
    {
        return file.getName().toLowerCase().endsWith(".wav");
    }

    public final long getElapsed()
    {
        return elapsed;
    }


    public final void setElapsed(long elapsed)
    {
        this.elapsed = elapsed;
    }
}
