package com.ellavex.ui;

/**
 * Progress callback used to update the ui of a queued item.
 */
public interface ProgressCallback {

    /**
     * Resets the progress display.
     */
    public abstract void reset();

    /**
     * Updates the progress with the given byte counts.
     * 
     * @param done the bytes done
     * @param total the total work size in bytes
     * @param indeterminate whether the progress is indeterminate
     */
    public abstract void setProgressIndeterminate(long done, long total, boolean indeterminate);

    /**
     * Called to update the bytes done.
     * 
     * @param done bytes done
     * @param total total byte size
     */
    public abstract void setProgress(long done, long total);

    /**
     * Starts a new time estimate.
     */
    public abstract void restartEstimate();

    /**
     * Opens the settings pop-up.
     */
    public abstract void showSettingsPopup();

}
