/*
 * Static helpers for file names, text cleanup, ffmpeg output parsing, duration formatting,
 * checksums, and copying or downloading files. The helpers are independent except that the ffmpeg
 * parsers share parseHmsToSeconds. Several methods log through the class logger, which the static
 * block sets at class load. Several also catch their own failures and return a fallback such as 0,
 * an empty string, false or null instead of throwing.
 */
package com.ellavex.util;

import com.ellavex.DesktopEncoder;
import com.ellavex.net.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;
import java.util.StringTokenizer;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Utilities {
	private static Logger logger;

	public static File desktopFileFor(String baseName, String extWithDot) {
		// The name is joined as given, so extWithDot must carry its leading dot; for example,
		// ("clip", ".mp4") gives clip.mp4 in the data directory.
		return new File(DesktopEncoder.getDataDir(), baseName + extWithDot);
	}

	public static String getFileName(String urlAsString, boolean leaveExt) {
		// Returns everything after the last slash; with no slash, lastIndexOf gives -1 and the
		// whole string is returned.
		return urlAsString.substring(urlAsString.lastIndexOf("/") + 1);
	}

	/**
	 * Decodes entities, drops characters outside 0x20-0x7E, re-escapes, then strips ? and ;. For
	 * example "a&b?" becomes "a&ampb".
	 */
	public static String sanitizeText(String val)
	{
		String ret = StringEscapeUtils.unescapeHtml(val);
		ret = ret.replaceAll("[^\\x20-\\x7e]", "");

		ret = StringEscapeUtils.escapeHtml(ret);

		// Stripping ? and ; after escaping also removes the semicolon that ends each entity, which
		// is how & ends up as &amp in the example above.
		ret = ret.replace("?", "");

		ret = ret.replace(";", "");

		return ret;
	}

	public static String getUrlFileName(URL url, boolean leaveExt) {
		String urlStr = url.toString();

		int startIdx = urlStr.lastIndexOf("/");
		// The dot is searched from the last slash onward, so dots in the host are ignored and the
		// first dot in the last segment ends the name; for example, .../a.b.mp4 gives "a".
		int endIdx = urlStr.indexOf(".", startIdx);
		String ret;
		// With no dot in the last segment, indexOf gives -1 and the whole segment is kept.
		if ((leaveExt) || (endIdx <= 0))
			ret = urlStr.substring(startIdx + 1);
		else {
			ret = urlStr.substring(startIdx + 1, endIdx);
		}
		return ret;
	}

	public static float parseFfmpegDuration(String output)
	{
		float duration = 0.0F;
		try
		{
			// Expects a line such as "Duration: 00:01:23.45, start: ...", where the text between
			// the first colon and the first comma is 00:01:23.45.
			String hmsStr = output.substring(output.indexOf(":") + 1, output.indexOf(","));
			hmsStr = hmsStr.trim();

			// The same start up to the first dot gives 00:01:23, which parseHmsToSeconds turns
			// into 83.
			String hmsSecStr = output.substring(output.indexOf(":") + 1, output.indexOf("."));
			hmsSecStr = hmsSecStr.trim();

			float hmsSec = parseHmsToSeconds(hmsSecStr);

			// The digits after the dot are added as a fraction, so .45 makes 83.45; a value
			// without a dot stays whole.
			if (hmsStr.indexOf(".") > 0) {
				String tenthSecStr = hmsStr.substring(hmsStr.indexOf(".") + 1);
				float tenthSec = Float.parseFloat("0." + tenthSecStr);
				duration = hmsSec + tenthSec;
			} else {
				duration = hmsSec;
			}
			logger.info("[Utilities].totalSeconds: " + duration);
		} catch (Exception e) {
			// Any parse failure leaves duration at 0.
			logger.error("Utilities.parseFFmpegDuration() error!", e);
		}

		return duration; 
	}

	public static int parseFfmpegSeconds(String output)
	{
		int duration = 0;
		try
		{
			// Uses the same slicing as parseFfmpegDuration but drops the fraction, so the example
			// line gives 83.
			String hmsSecStr = output.substring(output.indexOf(":") + 1, output.indexOf("."));
			hmsSecStr = hmsSecStr.trim();

			duration = parseHmsToSeconds(hmsSecStr);
		}
		catch (Exception e) {
			logger.error("Utilities.parseFFmpegDuration() error!", e);
		}

		return duration;
	}

	/**
	 * Reads up to three colon-separated fields as hours, minutes and seconds, in that order, and
	 * ignores any further fields. A shorter string is still read from hours first, so "5:30" means
	 * 5 hours 30 minutes, which is 19800 seconds.
	 */
	public static int parseHmsToSeconds(String hmsStr)
	{
		int duration = 0;
		try
		{
			StringTokenizer st = new StringTokenizer(hmsStr, ":");
			boolean hr = false; boolean min = false; boolean sec = false;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (!hr) {
					duration += Integer.parseInt(token) * 60 * 60;
					hr = true;
				}
				else if (!min) {
					duration += Integer.parseInt(token) * 60;
					min = true;
				}
				else if (!sec) {
					duration += Integer.parseInt(token);
					sec = true;
				}
			}
			return duration;
		}
		catch (Exception e) {
			// A non-numeric field stops parsing and returns the seconds summed so far; for
			// example, "01:xx" gives 3600.
			logger.error("Utilities.parseDuration() error!", e);
		}
		return duration;
	}

	public static String parseFfmpegTimecode(String output)
	{
		String timecode = null;
		try
		{
			// Takes everything after the first colon, so "timecode : 00:00:10:05" gives
			// 00:00:10:05. A null input is caught below and also yields an empty string.
			timecode = output.substring(output.indexOf(":") + 1);
			timecode = timecode.trim();
			logger.info("[utilities].timecode: " + timecode);
			// Anything shorter than 8 characters, the length of HH:MM:SS, counts as absent and
			// becomes empty.
			if (timecode.length() < 8)
				timecode = "";
		}
		catch (Exception e) {
			logger.error("Utilities.parseFfmpegTimecode() error!", e);
			timecode = "";
		}

		return timecode;
	}

	public static String getExtensionWithDot(String file)
	{
		String ret;
		// Uses the last dot, so a.tar.gz gives .gz; a name with no dot falls back to .mp4.
		if (file.lastIndexOf(".") != -1) {
			int loc = file.lastIndexOf(".");
			ret = "." + file.substring(loc + 1);
		} else {
			ret = ".mp4";
		}
		return ret;
	}

	public static String removeExtension(String filename) {
		logger.info("[Utilities].removeExtension.filename: " + filename);
		String ret;
		// Cuts at the last dot, so a.tar.gz becomes a.tar; a name with no dot is returned
		// unchanged.
		if (filename.lastIndexOf(".") != -1) {
			logger.info("[Utilities].removeExtension.removelastIndex");
			ret = filename.substring(0, filename.lastIndexOf("."));
		} else {
			ret = filename;
		}
		return ret;
	}

	public static String getMimeType(File file)
	{
		String mimetype = "";
		try {
			MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
			// The type is looked up from the file name's extension; if the lookup fails, the empty
			// string set above is returned.
			mimetype = mimetypesFileTypeMap.getContentType(file);
		} catch (Exception e) {
			logger.error("Utilities.getMimeType()!", e);
		} catch (Error e) {
			logger.error("Utilities.getMimeType.().err!", e);
		}

		return mimetype;
	}

	public static String describeDuration(int seconds)
	{
		String ret;
		// Rounds up to whole hours from 3570 s and to whole minutes from 55 s. For example, 3570
		// gives 1 hour, 3700 gives 2 hours, and 90 gives 2 minutes.
		if (seconds >= 3570) { int hours = (int)Math.ceil(seconds / 3600.0D);

			if (hours == 1)
				ret = "" + hours + " hour";
			else
				ret = "" + hours + " hours";
		}
		else {
			int minutes;
			if (seconds >= 55) {
				minutes = (int)Math.ceil(seconds / 60.0D);
				if (minutes == 1)
					ret = "" + minutes + " minute";
				else
					ret = "" + minutes + " minutes";
			}
			else {
				int secondsTen;
				if (seconds >= 5) {
					// Rounds to the nearest ten with halves going up, so 5 gives 10 seconds, 44
					// gives 40 and 54 gives 50; below 5, the text is "a few seconds".
					secondsTen = 10 * (int)Math.round(seconds / 10.0D);
					ret = "" + secondsTen + " seconds";
				}
				else {
					ret = "a few seconds";
				}
			}
		}
		return ret;
	}

	public static String formatTimecode(long duration)
	{
		// Splits seconds into zero-padded HH:MM:SS; for example, 3725 gives 01:02:05. Hours are
		// not capped and widen past two digits, so 360000 gives 100:00:00.
		long hours = duration / 3600L;
		long tempTime = duration % 3600L;
		long minutes = tempTime / 60L;
		tempTime = tempTime % 60L;
		long seconds = tempTime;
		String dHours;
		if (hours < 10L) {
			dHours = "0" + hours;
		} else {
			dHours = "" + hours;
		}
		String dMinutes;
		if (minutes < 10L) {
			dMinutes = "0" + minutes;
		} else {
			dMinutes = "" + minutes;
		}
		String dSeconds;
		if (seconds < 10L) {
			dSeconds = "0" + seconds;
		} else {
			dSeconds = "" + seconds;
		}

		return dHours + ":" + dMinutes + ":" + dSeconds;
	}

	/**
	 * MD5 of the file, read in 1 KB chunks, or null when the file cannot be read (logged). Before
	 * reading, logs diagnostics about the file, its directory and free space on /.
	 */
	public static byte[] createChecksum(String filename)
	{
		InputStream fis = null;
		MessageDigest complete = null;
		try {
			File theFile = new File(filename);
			logger.info("File string: " + filename);
			logger.info("File path: " + theFile.toString());
			logger.info("Canonical path: " + theFile.getCanonicalPath());
			logger.info("Absolute path: " + theFile.getAbsolutePath());

			logger.info("File exists: " + theFile.exists());
			logger.info("File length: " + theFile.length());

			logger.info("File permissions: " + theFile.canRead() + " " + theFile.canWrite());

			String spaceStr = "Free space: ";
			try {
				spaceStr = spaceStr + FileSystemUtils.freeSpaceKb("/") + " Kb";
			} catch (IOException e) {
				spaceStr = spaceStr + "(could not determine)";
			}
			logger.info("Free space: " + spaceStr);

			File[] files = null;
			// For a root path, the parent is null, which throws here and takes the null-return
			// path below.
			if ((files = theFile.getAbsoluteFile().getParentFile().listFiles()) != null) {
				for (File cFile : files) {
					logger.info(cFile.toString() + " " + cFile.length());
				}
			}

			fis = new FileInputStream(filename);

			byte[] buffer = new byte[1024];
			complete = MessageDigest.getInstance("MD5");
			int numRead;
			do
			{
				// A read of 0 bytes adds nothing, and the loop goes on until -1 marks end of file.
				numRead = fis.read(buffer);
				if (numRead > 0)
					complete.update(buffer, 0, numRead);
			} while (numRead != -1);

		} catch (Exception e) {
			// Clearing complete makes any failure, including one during the diagnostic logging,
			// return null instead of a partial digest.
			complete = null;
			logger.error("Utilities.createChecksum()!", e);
		} catch (Error e) {
			complete = null;
			logger.error("Utilities.createChecksum()!", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		// digest() yields the 16-byte MD5 value.
		return complete != null ? complete.digest() : null;
	}

	/**
	 * True when the path names an existing file, or, with mustExist false, when its folder exists.
	 * A path that fails the check is logged.
	 */
	public static boolean validatePath(String path, boolean mustExist)
	{
		File file = new File(path);
		// Resolving to an absolute path first means a bare name such as out.mp4 is checked against
		// the working directory instead of having a null parent.
		boolean valid = mustExist ? file.isFile() : (file.getAbsoluteFile().getParentFile() != null && file.getAbsoluteFile().getParentFile().isDirectory());
		if (!valid) {
			logger.warn("[Utilities].invalidPath: " + path);
		}
		return valid;
	}

	public static String removeLineBreaks(String str)
	{
		String ret;
		try
		{
			// Removes each CR and LF without inserting a space, so "a\r\nb" becomes "ab"; a null
			// input is caught and returned as null.
			ret = str.replaceAll("[\n\r]", "");
		} catch (Exception e) {
			logger.info("[Utilities].removedBadChars.error: " + e);
			ret = str;
		}
		return ret;
	}

	public static String removeSpaces(String str)
	{
		// Splits only on the space character and joins the tokens, so "a b  c" becomes "abc" while
		// tabs and other whitespace stay.
		StringTokenizer st = new StringTokenizer(str, " ", false);
		String withoutSpaces = "";

		while (st.hasMoreElements())
			withoutSpaces = withoutSpaces + st.nextElement();
		return withoutSpaces;
	}

	public static String centerText(String titleText, int length)
	{
		// Pads with spaces on both sides to a width of 25, so "abc" gets 11 spaces on each side;
		// longer text is returned as is.
		return StringUtils.center(titleText, 25);
	}

	public static boolean copyFile(String src, String target)
	{
		boolean ret = true;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			File sourceFile = new File(src);
			File dstFile = new File(target);

			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(dstFile);

			byte[] buf = new byte[1024];
			int len;
			// Copies while read returns a positive count. The streams are closed here on success
			// and closed again quietly in finally, which also covers the failure paths.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			System.out.println("File copied.");
			ret = true;
		}
		catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
			ret = false;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			ret = false;
		}
		finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		return ret;
	}

	public static void downloadFile(URL url, File saveFile)
			throws IOException
	{
		// These are JVM-wide system properties, so they also apply to other HTTPS connections
		// opened afterwards. Config.port supplies the port.
		if (Config.enabled) {
			System.setProperty("https.proxyHost", Config.host.trim());
			System.setProperty("https.proxyPort", Config.port.trim());
			logger.info("Proxy " + Config.host + ":" + Config.port);
		} else {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}

		// Unlike the other helpers, this method passes failures to the caller as IOException.
		InputStream in = url.openStream();
		OutputStream out = new FileOutputStream(saveFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public static String randomAlphanumeric(int length)
	{
		Random r = new Random();
		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

		char[] text = new char[15];

		for (int i = 0; i < 15; i++) {
			// Each character is picked uniformly from the 62 digits and upper- and lower-case
			// letters.
			text[i] = alphabet.charAt(r.nextInt(alphabet.length()));
		}

		return new String(text);
	}

	/**
	 * Sets the logger at class load, before any static method can run, so every method that logs
	 * has a logger.
	 */
	static
	{
		logger = Logger.getLogger(Utilities.class);
	}
}
