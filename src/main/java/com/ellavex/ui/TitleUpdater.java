package com.ellavex.ui;

final class TitleUpdater implements Runnable {
	private String title;
	private boolean loggedIn;
	private boolean devBuild;
	private MainFrame frame;
	
	TitleUpdater(MainFrame frame, String title, boolean loggedIn, boolean devBuild) {
		this.frame = frame;
		this.title = title;
		this.loggedIn = loggedIn;
		this.devBuild = devBuild;
	}
	
	/**
	 * A null title or a logged-out state shows "logged out". Dev builds append " (DEV)", giving
	 * e.g. "Sample Uploader - logged out (DEV)".
	 */
	public final void run() {
		String name = title;
		if (!loggedIn || title == null) { name = "logged out"; }
		if (devBuild) { name += " (DEV)"; }
		frame.setTitle("Sample Uploader" + " - " + name);
	}
}
