package com.ellavex.ui;

final class ProgressVisibility implements Runnable {
	private boolean visible;
	private MainFrame frame;
	
	ProgressVisibility(MainFrame frame, boolean visible) {
		this.frame = frame;
		this.visible = visible;
	}
	
	/**
	 * Runs on the event thread and toggles only the bar, not its panel.
	 */
	public final void run() {
		frame.progressBar.setVisible(visible);
	}
}
