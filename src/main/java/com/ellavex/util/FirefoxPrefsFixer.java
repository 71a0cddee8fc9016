/*
 * On macOS, writes a user.js into each browser profile folder that lacks one, setting a single
 * protocol-handler preference to false. Folders that already have a user.js are left untouched.
 * Any failure is logged rather than thrown, so callers need no error handling.
 */
package com.ellavex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

import com.ellavex.platform.PlatformInfo;

public class FirefoxPrefsFixer {
	private static File profilesDir = new File(System.getProperty("user.home") + "/Library/Application Support/FireFox/Profiles/");
	private static Logger logger = Logger.getLogger(FirefoxPrefsFixer.class);

	public static void fixProfiles() {
		try {
			if ((PlatformInfo.isMac) && (profilesDir.exists())) {
				File[] profiles = profilesDir.listFiles();
				for (File profile : profiles) {
					if (profile.isDirectory()) {
						File userJsFile = new File(profile, "user.js");
						if (!userJsFile.exists()) {
							PrintWriter userJs = null;
							try {
								userJs =
									new PrintWriter(new BufferedWriter(new FileWriter(userJsFile, true)));
								userJs.println("user_pref(\"network.protocol-handler.expose.latakoofcp\", false);");
							} catch (Exception e) {
								FirefoxPrefsFixer.logger.error("FireFoxFix.writeFile() error!", e);
							} finally {
								try {
									userJs.close();
								} catch (Exception ignore) {
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors as well as exceptions are caught, so no failure here reaches the caller.
			logger.warn("FireFoxFix.fixIt() error!", e);
		} catch (Error e) {
			logger.warn("FireFoxFix.fixIt() error!", e);
		}
	}
}
