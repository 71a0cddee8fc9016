/*
 * Accepts files whose name ends with a given suffix; with the no-argument constructor or an empty
 * suffix, every file is accepted.
 */
package com.ellavex.util;

import java.io.File;
import java.io.FileFilter;

public final class ExtensionFileFilter implements FileFilter {
	private String suffix = "";

	public ExtensionFileFilter() {

	}

	public ExtensionFileFilter(String suffix) {
		this.suffix = suffix;
	}

	public final boolean accept(File file) {
		if ("".equals(this.suffix))
			return true;
		return file.getName().endsWith(this.suffix);
	}
}
