package com.ellavex.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.ellavex.net.Browser;

/**
 * UpgradeLinkListener opens the upgrade page from the upgrade panel of a queue item.
 */
final class UpgradeLinkListener extends MouseAdapter {

	private QueueItemPanel panel;

	UpgradeLinkListener(QueueItemPanel p) {
		super();
		panel = p;
	}

	public final void mousePressed(MouseEvent e) {
		// Greys the link while pressed as click feedback.
		e.getComponent().setForeground(Color.GRAY);
	}

	public final void mouseReleased(MouseEvent e) {
		e.getComponent().setForeground(Color.BLUE);
		Browser.openUrl("http://uploader.example/-/upgrade/");
	}
}
