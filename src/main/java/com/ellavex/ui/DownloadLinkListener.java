package com.ellavex.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.ellavex.util.RevealFile;

/**
 * DownloadLinkListener reveals the downloaded file of a remote queue item.
 */
final class DownloadLinkListener extends MouseAdapter {

	/*------ Members */

	private QueueItemPanel panel;
	
	/*------ Constructors */

	DownloadLinkListener(QueueItemPanel p) {
		super();
		panel = p;
	}

	/*-------- Methods */

	public final void mousePressed(MouseEvent e) {
		// Greys the label while pressed as click feedback.
		panel.statusLabel.setForeground(Color.GRAY);
	}

	/**
	 * Fires on the label where the press began, even if the pointer has left it.
	 */
	public final void mouseReleased(MouseEvent e) {
		// Reveal the resulting local file.
		panel.statusLabel.setForeground(QueueItemPanel.idleColor);
		RevealFile.revealSelected(panel.item.getOutputFile());
	}
}
