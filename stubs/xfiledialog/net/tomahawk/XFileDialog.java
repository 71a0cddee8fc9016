/*
 * Stand-in for the Windows-only native file dialog library (net.tomahawk), which no registry
 * serves. It has only the members the program calls and hands them on to java.awt.FileDialog.
 */
package net.tomahawk;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

public class XFileDialog {
	private FileDialog dialog;
	private ExtensionsFilter[] filters = new ExtensionsFilter[0];

	public XFileDialog(Frame parent) {
		dialog = new FileDialog(parent, "", FileDialog.LOAD);
	}

	public static void setTraceLevel(int level) {
	}

	public void setDirectory(String directory) {
		dialog.setDirectory(directory);
	}

	public void addFilters(ExtensionsFilter[] extensionsFilters) {
		filters = extensionsFilters;
		dialog.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				for (int i = 0; i < filters.length; i++) {
					if (filters[i].accepts(name)) {
						return true;
					}
				}
				return filters.length == 0;
			}
		});
	}

	/** Shows the dialog and returns the chosen file name, or null when cancelled. */
	public String getFile() {
		dialog.setVisible(true);
		return dialog.getFile();
	}

	/** The folder of the file chosen last. */
	public String getDirectory() {
		return dialog.getDirectory();
	}

	/** Shows the dialog and returns the folder of the chosen entry, or null when cancelled. */
	public String getFolder() {
		return getFile() == null ? null : dialog.getDirectory();
	}

	public void dispose() {
		dialog.dispose();
	}
}
