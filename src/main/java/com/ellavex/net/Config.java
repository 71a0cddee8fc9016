package com.ellavex.net;

/**
 * Proxy settings shared by every connection: whether the proxy is used, its host and its port.
 */
public final class Config {
	public static boolean enabled;
	public static String host;
	public static String port;
}
