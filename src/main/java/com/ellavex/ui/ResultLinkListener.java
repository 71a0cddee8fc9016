package com.ellavex.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.ellavex.net.Browser;

/**
 * ResultLinkListener opens the error link of a queue item.
 */
final class ResultLinkListener extends MouseAdapter {

	/*------ Members */

	private String url;
	private QueueItemPanel panel;

	/*------ Constructors */

	ResultLinkListener(QueueItemPanel p, String result) {
		super();
		panel = p;
		url = result;
	}

	/*-------- Methods */

	public final void mousePressed(MouseEvent e) {
		// Greys the label while pressed as click feedback.
		panel.statusLabel.setForeground(Color.GRAY);
	}

	/**
	 * Restores the error red, because this link is attached only to failed items. It fires even if
	 * the pointer has left the label.
	 */
	public final void mouseReleased(MouseEvent e) {
		// Open browser.
		panel.statusLabel.setForeground(QueueItemPanel.errorColor);
		Browser.openUrl(url);
	}
}
