package com.ellavex.platform;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.ellavex.DesktopEncoder;

import java.io.File;

/**
 * Class to receive application callbacks on Mac
 * 
 */
final class MacApplicationListener extends ApplicationAdapter {
  private MacAppSetup setup;

  MacApplicationListener(MacAppSetup setup) {
    this.setup = setup;
  }

  @Override
  public final void handleOpenFile(ApplicationEvent event) {
    File f = new File(event.getFilename());
    // Same rule as MacEventHandler.openFiles: handle directly once ready, otherwise queue through
    // setArgs.
    if (setup.encoder.isLoggedIn()) //encoder ready - handle the file directly
      setup.encoder.handleFile(f);
    else { //otherwise pass the path as an argument
      String[] args = new String[1];
      args[0] = event.getFilename();
      DesktopEncoder.setArgs(args);
    }
  }

  @Override
  public final void handlePreferences(ApplicationEvent event) {
    setup.encoder.showOptions(false, false);
  }

  @Override
  public final void handleQuit(ApplicationEvent event) {
    setup.encoder.onClose();
  }
}
