/*
 * Matches file names against a glob turned into a regex: * becomes .* and ? becomes any one
 * character.
 */
package com.ellavex.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class GlobFileFilter implements FileFilter {
	private String pattern;

	public GlobFileFilter(String pattern) {
	  this.pattern = pattern.replace("*", ".*").replace("?", ".");
	}

	public final boolean accept(File pathname) {
	  // find() is unanchored, so "*.mp4" also matches "a.mp4.bak".
	  return Pattern.compile(this.pattern).matcher(pathname.getName()).find();
	}
}
