/*
 * Finishes a login on the Swing event thread after LoginThread has authenticated. While the
 * encoder is not yet logged in, it either calls FirefoxPrefsFixer.fixProfiles or loads whichever
 * settings values are missing plus the videos, then opens files named on the command line. Every
 * run then enables the frame's controls, refreshes its title, job count and logo, hides the
 * progress display, starts status polling and marks the encoder logged in.
 */
package com.ellavex;

import com.ellavex.net.WebServiceRest;
import com.ellavex.net.WebTools;
import com.ellavex.util.FirefoxPrefsFixer;

final class LoginCompleteTask implements Runnable
{
    private LoginThread loginThread;
    private WebTools tools;

    LoginCompleteTask(LoginThread loginThread, WebTools tools)
    {
        this.loginThread = loginThread;
        this.tools = tools;
    }

    public final void run()
    {
        // set up the user interface
        if (!loginThread.encoder.loggedIn)
        {
            // isLoginRequired picks the branch: only the else side fetches settings and videos
            // from the server.
            if (tools.isLoginRequired())
            {
                FirefoxPrefsFixer.fixProfiles();
            }
            else
            {
                // Each loader runs only while its settings value is still null, so values already
                // held are not fetched again.
                if (loginThread.encoder.settings.getProfiles() == null)
                    DesktopEncoder.instance.loadQualitySettings();

                if (loginThread.encoder.settings.getCompanies() == null)
                    DesktopEncoder.instance.loadNetworkSettings();

                if (loginThread.encoder.settings.getDestinations() == null)
                    DesktopEncoder.instance.loadCustomFields();

                DesktopEncoder.instance.loadVideos();
            }

            // loggedIn is set at the end of this method, so command-line files are opened only on
            // the first completed login.
            DesktopEncoder.openCommandLineFiles();
        }

        DesktopEncoder.instance.frame.enableControls(true);

        DesktopEncoder.instance.frame.updateTitle(tools.getUserName(), loginThread.encoder.online, WebServiceRest.devMode);

        // false is passed for running, so the frame shows an idle state with the current
        // unfinished count.
        DesktopEncoder.instance.frame.setRunning(DesktopEncoder.instance.countUnfinished(), false);
        DesktopEncoder.instance.frame.loadLogo(DesktopEncoder.instance.settings.getLogoUrl());

        DesktopEncoder.instance.frame.setProgressVisible(false);

        // start polling the servers for status
        DesktopEncoder.instance.startStatusPoller();

        DesktopEncoder.instance.loggedIn = true;

        if (loginThread.encoder.optionsPanel != null)
            loginThread.encoder.optionsPanel.setLoggedIn(loginThread.encoder.online);
    }
}
