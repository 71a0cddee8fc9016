package com.ellavex.ui;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Shared by all queue rows. It holds the one open settings pop-up and the group-mode quality and
 * network choices.
 */
public interface QueueManager {
	void showPanel(JFrame parent, QueueItemPanel owner);
	void closePopup();
	QueueItemPanel getOpenPanel();
	boolean isGrouping();
	int getQualityIndex();
	void setQualityIndex(int i);
	Vector getSavedSelections();
	void setSavedSelections(Vector v);
}
