package com.ellavex.ui.error;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Message panel shown when a file that is not a video or audio file is added.
 */
public final class UnsupportedFormatPanel extends JPanel {

	public UnsupportedFormatPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new JLabel("<html>This file is not a supported video or audio format.<br>It was not added to the queue.</html>"));
	}
}
