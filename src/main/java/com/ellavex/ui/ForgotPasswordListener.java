package com.ellavex.ui;

import com.ellavex.net.Browser;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

/**
 * Listens for a click on the "Forget Password" link in the login panel.
 * 
 */
final class ForgotPasswordListener implements MouseListener {
	private JLabel label;

	ForgotPasswordListener(LoginPanel loginPanel, JLabel label) {
		this.label = label;
	}

	public final void mousePressed(MouseEvent e) {
		label.setForeground(Color.GRAY);
	}
	/**
	 * Restores the colour, then opens the page on release. It fires even if the press was dragged
	 * off the label.
	 */
	public final void mouseReleased(MouseEvent e) {
		label.setForeground(Color.BLUE);
		Browser.openUrl("http://uploader.example/-/passwordRequest");
	}
	
	public final void mouseClicked(MouseEvent e) {}
	public final void mouseEntered(MouseEvent e) {}
	public final void mouseExited(MouseEvent e) {}
}
