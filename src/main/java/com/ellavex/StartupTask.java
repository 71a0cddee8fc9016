/*
 * Builds the application in a fixed order: system look and feel, a shutdown hook, the
 * DesktopEncoder singleton with its params and settings, the frame, a global mouse-event listener,
 * Mac event wiring, then the background login and standby prevention. The proxy flag is read from
 * settings only after loadParams has run, and settings are refreshed and applied before the frame
 * is initialized.
 */
package com.ellavex;

import com.ellavex.platform.MacAppSetup;
import com.ellavex.platform.MacEventHandler;
import com.ellavex.platform.PlatformInfo;
import com.ellavex.util.PowerManager;

import java.awt.AWTEvent;
import java.awt.Toolkit;

import javax.swing.UIManager;

final class StartupTask implements Runnable
{

    public final void run()
    {
        try
        {
            // Any failure here is ignored, leaving the default look and feel in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("Slider.paintValue", Boolean.FALSE);
        }
        catch (Exception ex)
        { }

        Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));

        DesktopEncoder.instance = new DesktopEncoder();
        DesktopEncoder.instance.loadParams();

        DesktopEncoder.proxyEnabled = DesktopEncoder.instance.settings.isUseHttpsProxy();

        DesktopEncoder.instance.refreshSettings();
        DesktopEncoder.instance.applySettings(false);
        // The one instance fills all four parameters.
        DesktopEncoder.instance.frame.initialize(
                DesktopEncoder.instance, DesktopEncoder.instance,
                DesktopEncoder.instance, DesktopEncoder.instance);

        Toolkit.getDefaultToolkit().addAWTEventListener(
                DesktopEncoder.instance, AWTEvent.MOUSE_EVENT_MASK);

        if (PlatformInfo.isMac)
        {
            try
            {
                // use the newer event handler on recent Java builds
                if (PlatformInfo.javaBuildRecent)
                    new MacEventHandler(DesktopEncoder.instance);
                // Perform application setup for earlier versions of Java
                else
                    new MacAppSetup(DesktopEncoder.instance);
            }
            catch (Exception ex)
            {
                DesktopEncoder.logger.warn("Cannot create Mac actions!", ex);
            }
            catch (Error err)
            {
                DesktopEncoder.logger.warn("Cannot create Mac actions!", err);
            }
        }

        // false is passed as clearPending, so a pending add flag carries into the first
        // authentication.
        DesktopEncoder.instance.startLoginThread(false);

        // prevent standby / power saving
        PowerManager.preventStandby();
    }
}
