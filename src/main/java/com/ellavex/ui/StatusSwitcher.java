package com.ellavex.ui;

import java.awt.CardLayout;

/**
 * Switches a QueueItemPanel between its status and progress cards, resets the progress bar and
 * enables the settings button only while no progress is shown.
 * 
 * @see QueueItemPanel
 */
final class StatusSwitcher implements Runnable {
    private boolean showProgress;
    private QueueItemPanel owner;

    StatusSwitcher(QueueItemPanel owner, boolean showProgress) {
        this.owner = owner;
        this.showProgress = showProgress;
    }

    @Override
    public final void run() {
        // statusCards must use a CardLayout holding cards named "progress" and "status".
        CardLayout cards = (CardLayout) owner.statusCards.getLayout();
        if (showProgress) {
            cards.show(owner.statusCards, "progress");
        }
        else {
            cards.show(owner.statusCards, "status");
        }

        // Both directions leave the bar indeterminate with empty text.
        owner.progressBar.setIndeterminate(true);
        owner.progressBar.setString("");

        // Settings can be opened only while the status card is showing.
        owner.settingsButton.setEnabled(!showProgress);
    }
}
