/*
 * Background login sequence: logs the start, initializes, applies any command-line proxy and
 * checks that it is reachable, then authenticates through WebTools and WebServiceRest and sets the
 * encoder's online flag. A first WebTools result of 1 tries one service login, and only when
 * connected; any other result logs in with stored settings and prompts again until the service
 * accepts or a result of 2 comes back. Unless the latest result is 2, the license is checked, the
 * logo fetched and settings saved. It always ends by queuing LoginCompleteTask on the Swing event
 * thread.
 */
package com.ellavex;

import com.ellavex.net.AuthenticationTools;
import com.ellavex.net.WebServiceRest;
import com.ellavex.net.WebTools;

import java.util.Date;

import javax.swing.SwingUtilities;

final class LoginThread implements Runnable
{
    private boolean clearPending;
    final DesktopEncoder encoder;

    LoginThread(DesktopEncoder encoder, boolean clearPending)
    {
        this.encoder = encoder;
        this.clearPending = clearPending;
    }

    public final void run()
    {
        DesktopEncoder.logger.info("*** Application Started (" +
                DesktopEncoder.fileStampFormat.format(new Date()) + ") ***");

        DesktopEncoder.initialize();

        boolean baseProxyReachable = true;

        WebTools webTools = new WebTools();
        WebServiceRest wsr = new WebServiceRest();

        // if proxy args were passed in, store them
        if (DesktopEncoder.proxyArgsSet)
        {
            DesktopEncoder.logger.info("updateProxyinfo. proxy: " +
                    DesktopEncoder.proxyHost + ", port: " + DesktopEncoder.proxyPort);

            DesktopEncoder.instance.applyProxyArgs();
        }

        baseProxyReachable = webTools.isProxyReachable();
        if (!baseProxyReachable)
            DesktopEncoder.instance.frame.showProxyError();

        // Log proxy settings
        WebTools.logProxySettings();

        // check connection for the initial authentication
        boolean conn = WebTools.checkConnection();

        boolean authRequired      = false;

        // Clearing here means the first authenticate call is told no add is pending.
        if (clearPending)
            encoder.pendingAdd = false;

        int authResult = webTools.authenticate(true, false, conn, encoder.pendingAdd);

        if (authResult == 1)
            authRequired = true;
        else if (authResult == 2)
        {
            // A result of 2 marks an add as pending, which skips the stored-credential check below
            // and leaves online false.
            encoder.pendingAdd = true;
            authRequired = false;
        }

        if (authRequired)
        {
            // only check if online
            if (conn)
            {
                // A failed service login sets online false; with no connection, online is left as
                // it was.
                if (wsr.authenticate(encoder.settings))
                {
                    encoder.checkVersion();
                    encoder.online = true;
                }
                else
                    encoder.online = false;
            }
        }
        else
        {
            encoder.online = false;

            boolean bLoggedIn = false;

            if (!encoder.pendingAdd)
            {
                // see if username and password are still active
                bLoggedIn = wsr.authenticate(encoder.settings);

                // Repeats until the service accepts the settings; each pass rechecks the
                // connection and prompts again, and a result of 2 ends the loop with bLoggedIn
                // still false.
                while (bLoggedIn == false)
                {
                    conn = WebTools.checkConnection();
                    authResult = webTools.authenticate(false, true, conn, false);

                    if (authResult == 2)
                    {
                        encoder.online = false;
                        break;
                    }
                    bLoggedIn = wsr.authenticate(encoder.settings);
                }
            }

            // Replaces the false set above with the actual outcome of the login attempts.
            encoder.online = bLoggedIn;

            if (encoder.online)
            {
                encoder.checkVersion();

                // save the credentials
                AuthenticationTools.saveCredentials(webTools.getUserName(), webTools.getPassword());
            }
        }

        // Check license unless the login was cancelled
        if (authResult != 2)
        {
            // Reached only when the latest result is not 2, including a result replaced inside the
            // retry loop; an unlicensed result logs out and drops online.
            encoder.licensed = WebTools.promptIfNull(encoder.settings, conn);
            if (!encoder.licensed)
            {
                DesktopEncoder.logout();
                encoder.online = false;
            }

            // fetch remote settings
            wsr.fetchLogo(DesktopEncoder.instance.settings);

            encoder.pendingAdd = false;
            
            DesktopEncoder.instance.persistSettings();
        }

        // Swing tasks should be performed on the EventDispatchThread
        SwingUtilities.invokeLater(new LoginCompleteTask(this, webTools));
    }
}
