/*
 * Shutdown hook registered by StartupTask: saves the profile's settings first, then stops the
 * current video encode and the converter instance.
 */
package com.ellavex;

import com.ellavex.convert.Converter;
import com.ellavex.convert.VideoEncoder;

final class ShutdownThread extends Thread
{
    ShutdownThread(StartupTask startup) { }

    @Override
    public final void run()
    {
        DesktopEncoder.instance.getProfile().saveSettings();

        VideoEncoder.stopCurrent();
        Converter.stopInstance();
    }
}
