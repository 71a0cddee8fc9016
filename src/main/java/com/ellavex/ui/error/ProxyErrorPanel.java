package com.ellavex.ui.error;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Message panel shown when the proxy cannot be reached, or when this computer cannot encode.
 */
public final class ProxyErrorPanel extends JPanel {

	public ProxyErrorPanel() {
		this("<html>The proxy server could not be reached.<br>Please check the proxy settings under Options...</html>");
	}

	/**
	 * @param problem "PowerPC" for a PowerPC computer, otherwise the message itself
	 */
	public ProxyErrorPanel(String problem) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (problem.equals("PowerPC")) {
			problem = "<html>Video encoding is not supported on PowerPC computers.</html>";
		}
		add(new JLabel(problem));
	}
}
