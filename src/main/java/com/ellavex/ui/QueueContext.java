package com.ellavex.ui;

import java.awt.Rectangle;

import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;

/**
 * Host of a queue row: supplies the profile and bounds, and takes the item to delete.
 */
public interface QueueContext {
	void removeQueueItem(VideoJob item);
	Settings getProfile();
	Rectangle getBounds();
}
