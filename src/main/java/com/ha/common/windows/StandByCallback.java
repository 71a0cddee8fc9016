/*
 * Marker interface with no methods, passed to StandByDetector's constructor.
 */
package com.ha.common.windows;

public interface StandByCallback {
}
