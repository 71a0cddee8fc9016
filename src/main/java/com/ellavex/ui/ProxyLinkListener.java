package com.ellavex.ui;

import com.ellavex.DesktopEncoder;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

/**
 * Listens for a user clicking on the "Edit Proxy Settings" link in the login panel.
 * 
 */
final class ProxyLinkListener implements MouseListener {
	private JLabel label;

	ProxyLinkListener(LoginPanel loginPanel, JLabel label) {
		this.label = label;
	}

	/**
	 * The link turns grey while pressed and blue again on release.
	 */
	public final void mousePressed(MouseEvent e) {
		label.setForeground(Color.GRAY);
	}
	public final void mouseReleased(MouseEvent e) {
		label.setForeground(Color.BLUE);
		// The action runs on release, not click, so it fires even if the pointer left the label
		// after the press. Holding Shift passes true as the first argument.
		boolean isAdvancedMode = ((e.getModifiers() & MouseEvent.SHIFT_MASK) != 0);
		DesktopEncoder.getInstance().showOptions(isAdvancedMode, true);
	}
	
	public final void mouseClicked(MouseEvent e) {}
	public final void mouseEntered(MouseEvent e) {}
	public final void mouseExited(MouseEvent e) {}
}
