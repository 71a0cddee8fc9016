/*
 * Keeps the machine from sleeping while work runs and lets it sleep again afterwards. On macOS,
 * preventStandby starts "pmset noidle"; on Windows, it creates a StandByDetector. Either way, it
 * keeps the handle in a static field. allowStandby releases whichever handle is set and clears it,
 * so the two calls belong in pairs.
 */
package com.ellavex.util;

import com.ha.common.windows.StandByDetector;

import org.apache.log4j.Logger;

import com.ellavex.platform.PlatformInfo;

public class PowerManager {
	private static Process pmsetProcess = null;
	private static StandByDetector standByDetector = null;
	private static Logger logger = Logger.getLogger(PowerManager.class);

	public static void preventStandby()
	{
		if (PlatformInfo.isMac)
			try {
				pmsetProcess = Runtime.getRuntime().exec("pmset noidle");
			}
			catch (Exception e) {
				logger.warn("Problem with power management!", e);
			} catch (Error e) {
				logger.warn("Problem with power management!", e);
			}
		else if (PlatformInfo.isWindows) {
			standByDetector = new StandByDetector(new IdleCallback());
			standByDetector.setAllowStandby(false);
		}
	}

	public static void allowStandby() {
		if (PlatformInfo.isMac) {
			if (pmsetProcess != null) {
				pmsetProcess.destroy();
				pmsetProcess = null;
			}
		}
		else if (PlatformInfo.isWindows)
			if (standByDetector != null) {
				standByDetector.setAllowStandby(true);
				standByDetector.destroy();
				standByDetector = null;
			}
	}
}
