package com.ellavex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class DialogCloser implements ActionListener {
	private JDialog dialog;
	
	DialogCloser(JDialog dialog) { this.dialog = dialog; }
	
	/**
	 * Hiding ends the modal setVisible call in showConnectionLost. dispose then frees the window.
	 */
	public final void actionPerformed(ActionEvent event) {
		dialog.setVisible(false);
		dialog.dispose();
	}
}
