package com.ellavex.ui;

import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A PopupFrame displays an undecorated JFrame with the supplied JPanel embedded, placed at the
 * given location. The PopupFrame stays on top of all other Frames.
 */

public final class PopupFrame extends JFrame {

    public PopupFrame(JPanel popupContent, Point location) {
        setUndecorated(true);
        setAlwaysOnTop(true);

        getContentPane().add(popupContent);
        // pack sizes the frame to its content before it is placed. The location is the frame's
        // top-left corner.
        pack();
        setLocation(location);
    }
}
