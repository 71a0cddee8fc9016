/*
 * Gives the proxy port field of SettingsPanel placeholder behaviour. Gaining focus clears the
 * exact grey text "Port" and switches to black. Losing focus with an empty field puts the grey
 * "Port" back.
 */
package com.ellavex.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class PortFieldFocusListener implements FocusListener {

    private SettingsPanel panel;

    PortFieldFocusListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void focusGained(FocusEvent event) {
        // A typed port is never cleared, because only the exact placeholder text matches here.
        if (panel.portField.getText().equals("Port")) {
            panel.portField.setText("");
            panel.portField.setForeground(Color.BLACK);
        }

    }

    @Override
    public final void focusLost(FocusEvent event) {
        if (panel.portField.getText().length() == 0) {
            panel.portField.setText("Port");
            panel.portField.setForeground(Color.LIGHT_GRAY);
        }

    }

}
