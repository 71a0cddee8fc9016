/*
 * Enables the Preferences menu item on the Mac application object and attaches a
 * MacApplicationListener that calls back into the encoder held here. Any Exception or Error raised
 * while doing so, such as one from a missing eawt class, is logged as a warning rather than
 * thrown.
 */
package com.ellavex.platform;

import com.apple.eawt.Application;
import com.ellavex.DesktopEncoder;

import org.apache.log4j.Logger;

/**
 * Class to set up the application for Mac
 * 
 */
public class MacAppSetup {
  /**
   * Package-private because MacApplicationListener reaches the encoder through this setup object.
   */
  DesktopEncoder encoder;
  private static Logger logger = Logger.getLogger(MacAppSetup.class);

  @SuppressWarnings({"deprecation"})
  public MacAppSetup(DesktopEncoder app) {
    try {
      this.encoder = app;

      Application application = Application.getApplication();
      application.setEnabledPreferencesMenu(true);
      application.addApplicationListener(new MacApplicationListener(this));
    } catch (Exception e) {
      logger.warn("Cannot create Mac actions!", e);
    } catch (Error err) {
      logger.warn("Cannot create Mac actions!", err);
    }
  }
}
