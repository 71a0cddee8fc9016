/*
 * Gives the proxy host field of SettingsPanel placeholder behaviour. Gaining focus clears the
 * exact grey text "Host" and switches to black. Losing focus with an empty field puts the grey
 * "Host" back.
 */
package com.ellavex.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class HostFieldFocusListener implements FocusListener {

    private SettingsPanel panel;

    HostFieldFocusListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void focusGained(FocusEvent e) {
        // Only the exact placeholder is cleared, so text the user typed stays when the field gains
        // focus again.
        if (panel.serverField.getText().equals("Host")) {
            panel.serverField.setText("");
            panel.serverField.setForeground(Color.BLACK);
        }
    }

    @Override
    public final void focusLost(FocusEvent e) {
        if (panel.serverField.getText().length() == 0) {
            panel.serverField.setText("Host");
            panel.serverField.setForeground(Color.LIGHT_GRAY);
        }
    }

}
