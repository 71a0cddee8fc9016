package com.ellavex.ui;

final class LayoutRefresher implements Runnable {
	private MainFrame frame;
	
	LayoutRefresher(MainFrame frame) { this.frame = frame; }
	
	/**
	 * Revalidates and repaints after a removal so the freed space is laid out again.
	 */
	public final void run() {
		frame.validate();
		frame.scrollPane.validate();
		frame.canvas.validate();
		frame.canvas.repaint();
		frame.repaint();
	}
}
