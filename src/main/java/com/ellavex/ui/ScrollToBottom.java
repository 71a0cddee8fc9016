package com.ellavex.ui;

final class ScrollToBottom implements Runnable {
	private MainFrame frame;
	
	ScrollToBottom(MainFrame frame) { this.frame = frame; }

	public final void run() {
		// The scroll bar model clamps this to maximum minus extent, which is the bottom.
		frame.scrollPane.getVerticalScrollBar().setValue(frame.scrollPane.getVerticalScrollBar().getMaximum());
	}
}
