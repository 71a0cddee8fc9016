package com.ellavex.ui;

import com.ellavex.DesktopEncoder;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class ConnectionLostNotifier {
	private static Icon warningIcon = UIManager.getIcon("OptionPane.warningIcon");
	private static ImageIcon appIcon = new ImageIcon(DesktopEncoder.class.getResource("streamami.png"));
	
    /**
     * Blocks the caller, because the dialog is modal, until a one-shot 3-second timer hides and
     * disposes it. The owner frame is never shown; it only carries the app icon.
     */
    public static void showConnectionLost() {
        JFrame frame = new JFrame();
        JLabel connectionLostLabel = new JLabel(warningIcon);
        JLabel noConnectionLabel = new JLabel("Connection has been lost...");
        
        JDialog dialog = new JDialog(frame, "Connection Lost", true);
        dialog.setSize(300, 130);
        // null centres the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        dialog.add(noConnectionLabel);
        dialog.add(connectionLostLabel);
        frame.setIconImage(appIcon.getImage());
        frame.setLocation(100*13, 100*13);
        Timer timer = new Timer(3000, new DialogCloser(dialog));
        timer.setRepeats(false);
        timer.start();
        dialog.setVisible(true);
        System.out.println("Dialog closed");
    }
}
