package com.ellavex.net;

import com.ellavex.DesktopEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stores the sign-in credentials and signs web service requests.
 */
public final class AuthenticationTools {
	private static Logger log = Logger.getLogger(AuthenticationTools.class);

	/**
	 * Reads the "data" file of the data directory. Returns {user, password, build date}, where the
	 * date is that of the build that saved them (null if the file has none), or null when there is
	 * no readable file.
	 */
	public static String[] loadCredentials() {
		File file = new File(DesktopEncoder.getDataDir(), "data");
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties props = new Properties();
			props.load(in);
			return new String[] { props.getProperty("user", ""), props.getProperty("password", ""), props.getProperty("date") };
		} catch (Exception e) {
			log.error("Problem reading credentials!", e);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Writes user, password and the build date into the "data" file; null values are stored empty.
	 */
	public static void saveCredentials(String user, String password) {
		File file = new File(DesktopEncoder.getDataDir(), "data");
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			Properties props = new Properties();
			props.setProperty("user", user == null ? "" : user);
			props.setProperty("password", password == null ? "" : password);
			props.setProperty("date", DesktopEncoder.getBuildDate());
			out = new FileOutputStream(file);
			props.store(out, "");
		} catch (Exception e) {
			log.error("Problem saving credentials!", e);
		} finally {
			try {
				out.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Lowercase hex of the MD5 of the UTF-8 bytes.
	 */
	public static String hashMD5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				hex.append(String.format("%02x", digest[i] & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The X_PFTP_API_TOKEN of a request: "email:authToken:time:signature". The time is in seconds
	 * on the server's clock (local time plus serverTimeOffset ms); the signature is the MD5 of the
	 * email, the MD5 of the password, the query and the time, joined by ':'.
	 */
	public static String createToken(String email, String password, String authToken, String query, long serverTimeOffset) {
		long time = (System.currentTimeMillis() + serverTimeOffset) / 1000;
		String signature = hashMD5(email + ":" + hashMD5(password) + ":" + query + ":" + time);
		return email + ":" + authToken + ":" + time + ":" + signature;
	}
}
