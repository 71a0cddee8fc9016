package com.ellavex.platform;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.ellavex.DesktopEncoder;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Event handler for Mac application events
 * 
 */
public class MacEventHandler implements OpenFilesHandler, OpenURIHandler, PreferencesHandler, QuitHandler {
  /**
   * Package-private-free field; set once in the constructor and read by every callback below.
   */
  private DesktopEncoder encoder;
  private static Logger logger = Logger.getLogger(MacEventHandler.class);

  /**
   * Catching Error as well keeps construction from failing when the com.apple.eawt classes are
   * missing at run time, which raises NoClassDefFoundError rather than an Exception.
   */
  @SuppressWarnings({"deprecation"})
  public MacEventHandler(DesktopEncoder app) {
    try {
      this.encoder = app;

      Application application = Application.getApplication();
      application.setOpenFileHandler(this);
      application.setPreferencesHandler(this);
      application.setQuitHandler(this);
      application.setOpenURIHandler(this);
      
    } catch (Exception e) {
      logger.warn("Cannot create Mac actions!", e);
    } catch (Error err) {
      logger.warn("Cannot create Mac actions!", err);
    }
  }

  @Override
  public void openFiles(AppEvent.OpenFilesEvent efe) {
    //files that were opened
    List<File> files = efe.getFiles();
    //vector to hold the file paths passed as arguments
    Vector<String> cmdLinePaths;

    // An empty file list does nothing when ready and otherwise calls setArgs with an empty
    // array.
    Iterator<File> iter = files.iterator();
    if (encoder.isLoggedIn()) //encoder ready - handle the files one by one
      while (iter.hasNext()) {
        File next = iter.next();
        encoder.handleFile(next);
      }
    else { //otherwise pass the file paths as arguments to be handled together
      cmdLinePaths = new Vector<String>();
      while (iter.hasNext()) {
        File next = iter.next();
        cmdLinePaths.add(next.toString());
      }
      DesktopEncoder.setArgs(cmdLinePaths.toArray(new String[cmdLinePaths.size()]));
    }
  }

  @Override
  public void handlePreferences(AppEvent.PreferencesEvent pe) {
    encoder.showOptions(false, false);
  }

  @Override
  public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) {
    // The QuitResponse is not used here.
    encoder.onClose();
  }

  @Override
  public void openURI(AppEvent.OpenURIEvent aev) {
    try {
      //open a URL
      String uriStr = aev.getURI().toString();
      logger.info("[MacSpecific].uriStr: " + uriStr);
      // Any URI containing "?open" only raises the window; every other URI is passed whole to
      // addUrl.
      if(!(uriStr.indexOf("?open") == -1)){//bring the application to the front
        encoder.bringToFront();
      }else
      encoder.addUrl(uriStr);
    } catch (Exception e) {
      // Failures are logged and never propagate back to the event dispatcher.
      logger.error("Problem reading download URL!", e);
    }
  }
}
