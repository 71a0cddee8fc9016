/*
 * Sets the progress bar text and value of a QueueItemPanel from a done and total byte count. A
 * done of -1, or below 5% of total, counts as not started. That case shows a phase message chosen
 * from the item's sending, transcoding and remote state. Otherwise the bar is determinate and
 * shows the percentage with the remaining time from the panel's transferTracker, or a fallback
 * phase message. It also sets the bar value to the rounded percentage.
 */
package com.ellavex.ui;

import com.ellavex.util.Utilities;

/**
 * Updates the progress bar text and value of a QueueItemPanel from the transferred and total byte
 * counts.
 * 
 * @see QueueItemPanel
 */
final class ProgressUpdater implements Runnable {
    private QueueItemPanel panel;
    private long total;
    private long done;

    ProgressUpdater(QueueItemPanel panel, long total, long done) {
        this.panel = panel;
        this.total = total;
        this.done = done;
    }

    @Override
    public final void run() {
        // Example: a total of 2000 gives a threshold of 100, so a done of 99 still takes the
        // phase-message branch.
        double threshold = .05 * total;
        if (done == -1 || done < threshold) {
            if (panel.item.isSending()) {
                // A priority above 35 is read as a duration and bucketed: 36 to 71 gives " 1 hr.",
                // 72 to 107 gives " 2 hrs.", and 108 or more gives " 3+ hrs.".
                if (panel.item.getPriority() > 35) {
                    int duration = panel.item.getPriority();
                    String hours;
                    if (duration > 35 && duration < 72) {
                        hours = " 1 hr.";
                    }
                    else if (duration >= 72 && duration < 108) {
                        hours = " 2 hrs.";
                    }
                    else {
                        hours = " 3+ hrs.";
                    }
                    String msg = "(Est. time is over " + hours + ")";
                    panel.progressBar.setString(msg);
                    QueueItemPanel.LOG.info("video encode time: " + duration);
                }
                else {
                    panel.progressBar.setIndeterminate(false);
                    panel.progressBar.setString("Processing...");
                }
            }
            else if (panel.item.isTranscoding()) {
                panel.progressBar.setIndeterminate(false);
                // Remote items are described as downloads and local ones as uploads, with the bar
                // value reset to 0.
                if (panel.item.isRemote()) {
                    panel.progressBar.setString("Download Starting...");
                }
                else {
                    panel.progressBar.setString("Upload Starting...");
                }
                panel.progressBar.setValue(0);
            }
            else {
                // With neither sending nor transcoding set, the bar just animates with no text.
                panel.progressBar.setIndeterminate(true);
                panel.progressBar.setString("");
            }
        }
        else {
            panel.progressBar.setIndeterminate(false);

            double done_d = done;
            double total_d = total;
            double percentDone = done_d / total_d;
            // Example: a done of 500 and a total of 2000 give 0.25. With a positive remaining time
            // this shows "25%" followed by the described duration and "remaining".
            int duration = panel.transferTracker.remainingTime(done, total);

            if (percentDone > .05 && duration > 0) {
                // show percent done and remaining duration
                String msg = "";
                msg = msg + (int) Math.round(percentDone * 100) + "% ";
                String time = Utilities.describeDuration(duration);
                msg += " (" + time + " remaining)";
                panel.progressBar.setString(msg);
            }
            else if (percentDone >= .1 && duration == 0 && panel.item.isSending()) {
                String msg = "";
                msg = msg + (int) Math.round(percentDone * 100) + "% complete.";
                panel.progressBar.setString(msg);
            } // show estimated upload time
            else if (panel.item.getFps() > 1 && panel.item.isTranscoding() && percentDone <= .05) {
                String msg = "";
                int estDuration = panel.item.getFps();
                msg = msg + "(Est. time to upload ";
                msg = msg + Utilities.describeDuration(estDuration);
                msg += " )";
                panel.progressBar.setString(msg);
                QueueItemPanel.LOG.info("[queItem].Esttime.: " + msg);
            }
            else if (percentDone > .05 && duration > 0) {
                panel.progressBar.setIndeterminate(false);
            }
            else if (panel.item.isSending()) {
                panel.progressBar.setString("Processing...");
            }
            else if (panel.item.isTranscoding()) {
                if (panel.item.isRemote()) {
                    panel.progressBar.setString("Downloading...");
                }
                else {
                    panel.progressBar.setString("Uploading...");
                }
            }

            // The value is the rounded percentage in the 0 to 100 range. For example, 500 of 2000
            // gives 25. A zero total with zero done divides to NaN, and Math.round turns that into
            // 0.
            int progress = (int) Math.round(100.0 * (done_d / total_d));
            panel.progressBar.setValue(progress);
        }
    }
}
