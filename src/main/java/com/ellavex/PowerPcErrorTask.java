/*
 * Runnable that shows a caller-supplied panel in a plain message dialog, with no icon, over the
 * application frame; the call blocks until the dialog closes.
 */
package com.ellavex;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class PowerPcErrorTask implements Runnable
{
    private JPanel panel;
    private String title;

    PowerPcErrorTask(JPanel panel, String title)
    {
        this.panel = panel;
        this.title = title;
    }

    public final void run()
    {
        JOptionPane.showMessageDialog(DesktopEncoder.getFrame(),
                panel,
                title,
                JOptionPane.PLAIN_MESSAGE, null);
    }
}
