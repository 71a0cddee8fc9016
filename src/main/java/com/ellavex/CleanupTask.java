/*
 * Timer task whose run calls System.exit(0), firing the shutdown hooks.
 */
package com.ellavex;

import java.util.TimerTask;

final class CleanupTask extends TimerTask
{
    CleanupTask(DesktopEncoder encoder) { }

    @Override
    public final void run()
    {
        System.exit(0);
    }
}
