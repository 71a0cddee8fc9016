package com.ellavex.net;

import com.ellavex.platform.PlatformInfo;

import org.apache.log4j.Logger;

/**
 * Opens web pages in the system browser.
 */
public final class Browser {
	private static Logger log = Logger.getLogger(Browser.class);

	/**
	 * Hands the URL to "open" on Mac, the URL handler on Windows and "xdg-open" elsewhere. A
	 * failure to start the helper is only logged.
	 */
	public static void openUrl(String url) {
		String[] command;
		if (PlatformInfo.isMac) {
			command = new String[] { "open", url };
		} else if (PlatformInfo.isWindows) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		} else {
			command = new String[] { "xdg-open", url };
		}
		log.info("[Browser].open: " + url);
		try {
			new ProcessBuilder(command).start();
		} catch (Exception e) {
			log.error("Cannot open the browser!", e);
		}
	}
}
