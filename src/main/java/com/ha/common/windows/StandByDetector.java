package com.ha.common.windows;

import com.ellavex.DesktopEncoder;
import com.ellavex.platform.PlatformInfo;

import org.apache.log4j.Logger;

/**
 * Specialized class for communicating with native windows code to detect when
 * the computer asks to standby or resume from standby. This class communicates
 * with a dll located in the resources directory. Instantiating this class will
 * load the native library and initiate the capture of standby events.
 */

public class StandByDetector {

	private static Logger log = Logger.getLogger(StandByDetector.class);


	/**
	 * The library is chosen by PlatformInfo.isArch64. A load failure is only logged, so init()
	 * below still runs, and a native call with no library loaded throws UnsatisfiedLinkError.
	 */
	public StandByDetector(StandByCallback callback) {

		try {
			// load the dll or log a warning !!!
			if (PlatformInfo.isArch64)
				System.load(DesktopEncoder.getResourcesDir()+"\\StandByDetector64.dll");
			else
				System.load(DesktopEncoder.getResourcesDir()+"\\StandByDetector32.dll");
		}
		catch (Exception e) { log.warn("StandByDetector: Could not load library!", e); }
		catch (Error err) { log.warn("StandByDetector: Could not load library!", err); }

		init();

	}

	// set this bool to false to keep the system from going to standby
	public native void setAllowStandby(boolean allowStandby);
	// should be called to free resources before application ends!
	public native void destroy();
	// called to initiate capture of standby events
	private native boolean init();

}
