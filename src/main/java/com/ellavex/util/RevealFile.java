/*
 * Shows a file in the desktop's file manager. On macOS, both methods run a Finder AppleScript
 * through osascript that reveals the file and brings Finder to the front. On Windows,
 * revealSelected opens Explorer with the file selected, while openFileLocation opens the path
 * itself. On other platforms nothing happens, and launch failures are logged, not thrown.
 */
package com.ellavex.util;

import java.io.File;

import org.apache.log4j.Logger;

import com.ellavex.platform.PlatformInfo;

public class RevealFile {
	private static Logger logger = Logger.getLogger(RevealFile.class);

	public static void revealSelected(File fileToSelect)
	{
		try
		{
			if (PlatformInfo.isMac) {
				// escape for use inside an AppleScript string literal
				String posixPath = fileToSelect.toString().replace("\\", "\\\\").replace("\"", "\\\"");
				String script = "tell application \"Finder\"" + "\r reveal POSIX file \"" + posixPath + "\"" +
					"\r activate" + "\r end tell" + "\r";

				logger.info(script);
				// Passing an argument array keeps the whole multi-line script as one argument,
				// with no splitting on spaces.
				Runtime.getRuntime().exec(new String[] { "osascript", "-e", script });
			} else if (PlatformInfo.isWindows) {
				Runtime.getRuntime().exec("explorer /select,\"" + fileToSelect.toString() + "\"");
			}
		}
		catch (Exception e)
		{
			logger.error("RevealFile.reveal() error!", e);
		}
	}

	public static void openFileLocation(File file)
	{
		try {
			if (PlatformInfo.isMac) {
				// escape for use inside an AppleScript string literal
				String posixPath = file.toString().replace("\\", "\\\\").replace("\"", "\\\"");
				String script = "tell application \"Finder\"" + "\r reveal POSIX file \"" + posixPath + "\"" +
					"\r activate" + "\r end tell" + "\r";

				logger.info(script);
				Runtime.getRuntime().exec(new String[] { "osascript", "-e", script });
			} else if (PlatformInfo.isWindows) {
				// Without /select, Explorer opens the given path itself rather than its containing
				// folder with the item selected.
				Runtime.getRuntime().exec("explorer \"" + file.toString() + "\"");
			}
		}
		catch (Exception e)
		{
			logger.error("RevealFile.reveal() error!", e);
		}
	}
}
