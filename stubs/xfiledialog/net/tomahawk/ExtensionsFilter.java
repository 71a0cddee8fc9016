/*
 * Stand-in for the Windows-only native file dialog library (net.tomahawk): a named list of file
 * extensions, "*" matching every file.
 */
package net.tomahawk;

import java.util.ArrayList;

public class ExtensionsFilter {
	private ArrayList extensions;

	public ExtensionsFilter(String description, ArrayList extensions) {
		this.extensions = extensions;
	}

	boolean accepts(String name) {
		for (Object extension : extensions) {
			if (extension.equals("*") || name.toLowerCase().endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}
}
