package com.ellavex.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Login form with email and password fields, status messages and links.
 * 
 */
public final class LoginPanel extends JPanel {
	private JTextField emailField;
	private JTextField passwordField;

	/**
	 * Builds one of three layouts from the flags: the full form when online and active, an offline
	 * notice with links when not online, or an account notice alone when online but not active.
	 * showError only matters in the first case. devmode adds a heading above any of them.
	 */
	public LoginPanel(boolean showError, boolean online, boolean active, boolean devmode) {
		JLabel emailLabel = new JLabel("Email: ");
		emailField = new JTextField("", 15);
		emailField.setMinimumSize(new Dimension(20, 20));
		// Width may stretch but height stays at 20, so the vertical BoxLayout never makes the
		// field taller when the panel has spare height.
		emailField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		
		emailField.requestFocusInWindow();
		
		JPanel emailPanel = new JPanel();
		emailPanel.setLayout(new BoxLayout(emailPanel, BoxLayout.X_AXIS));
		emailPanel.add(emailLabel);
		emailPanel.add(emailField);

		JLabel passwordLabel = new JLabel("Password: ");
		passwordField = new JPasswordField("", 15);
		passwordField.setMinimumSize(new Dimension(20, 20));
		passwordField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

		JPanel passwordPanel = new JPanel();
		passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.X_AXIS));
		passwordPanel.add(passwordLabel);
		passwordPanel.add(passwordField);

		
		// The error lines are always built but are only added when the full form is shown and
		// showError is set.
		JLabel wrongLine1 = new JLabel("Either the email or password was incorrect.");
		wrongLine1.setForeground(Color.RED);
		JLabel wrongLine2 = new JLabel("Please try again...");
		wrongLine2.setForeground(Color.RED);
		JPanel wrongLine1Panel = new JPanel();
		wrongLine1Panel.setLayout(new BoxLayout(wrongLine1Panel, BoxLayout.X_AXIS));
		wrongLine1Panel.add(wrongLine1);
		JPanel wrongLine2Panel = new JPanel();
		wrongLine2Panel.setLayout(new BoxLayout(wrongLine2Panel, BoxLayout.X_AXIS));
		wrongLine2Panel.add(wrongLine2);
		
		JLabel noInternet = new JLabel("No internet connection found.");
		noInternet.setForeground(Color.RED);
		JPanel noInternetPanel = new JPanel();
		noInternetPanel.setLayout(new BoxLayout(noInternetPanel, BoxLayout.X_AXIS));
		noInternetPanel.add(noInternet);
		
		JLabel accountMessage = new JLabel("Not logged in or not an active account. You may download only.");
		accountMessage.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		accountMessage.setForeground(Color.BLACK);
		JPanel accountMessagePanel = new JPanel();
		accountMessagePanel.setLayout(new BoxLayout(accountMessagePanel, BoxLayout.X_AXIS));
		accountMessagePanel.add(accountMessage);

		JLabel devmodeLabel = new JLabel("Development Server");
		devmodeLabel.setForeground(Color.darkGray);
		final JPanel devmodeLabelPanel = new JPanel();
		devmodeLabelPanel.setLayout(new BoxLayout(devmodeLabelPanel, BoxLayout.X_AXIS));
		devmodeLabelPanel.add(devmodeLabel);

		final JLabel proxySettingsLabel = new JLabel("<HTML><U>Edit Proxy Settings<U><HTML>");
		Font font = proxySettingsLabel.getFont();
		// Link text is drawn 2 points smaller than the label's default font; for example, 12
		// becomes 10.
		font = font.deriveFont(font.getSize2D() - 2);
		proxySettingsLabel.setFont(font);
		proxySettingsLabel.setForeground(Color.BLUE);
		proxySettingsLabel.addMouseListener(new ProxyLinkListener(this, proxySettingsLabel));
		proxySettingsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		final JLabel forgotPasswordLabel = new JLabel("<HTML><U>Forget Password<U><HTML>");
		Font font2 = forgotPasswordLabel.getFont();
		font2 = font2.deriveFont(font2.getSize2D() - 2);
		forgotPasswordLabel.setFont(font2);
		forgotPasswordLabel.setForeground(Color.BLUE);
		forgotPasswordLabel.addMouseListener(new ForgotPasswordListener(this, forgotPasswordLabel));
		forgotPasswordLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		JPanel linksPanel = new JPanel();
		linksPanel.setLayout(new BoxLayout(linksPanel, BoxLayout.X_AXIS));
		// Leading glue pushes both links to the right edge.
		linksPanel.add(Box.createHorizontalGlue());
		linksPanel.add(forgotPasswordLabel);
		linksPanel.add(proxySettingsLabel);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (devmode) {
			add(devmodeLabelPanel);
			add(Box.createVerticalStrut(15));
		}

		if (online && active) {
			if (showError) {
				add(wrongLine1Panel);
				add(wrongLine2Panel);
				add(Box.createVerticalStrut(25));
			}
			add(emailPanel);
			add(Box.createVerticalStrut(8));
			add(passwordPanel);
			add(Box.createVerticalStrut(8));
			add(linksPanel);
		} else if (!online) {
			add(noInternetPanel);
			add(Box.createVerticalStrut(8));
			add(linksPanel);
		} else if (online && !active) {
			add(accountMessagePanel);
		}
	}

	public final String getEmail() {
		return emailField.getText();
	}

	public final String getPassword() {
		return passwordField.getText();
	}
}
