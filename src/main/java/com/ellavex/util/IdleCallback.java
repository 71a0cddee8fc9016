/*
 * Has no members of its own; PowerManager passes it to StandByDetector.
 */
package com.ellavex.util;

final class IdleCallback implements com.ha.common.windows.StandByCallback {
}
