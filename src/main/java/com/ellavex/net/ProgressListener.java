package com.ellavex.net;

/**
 * Told how far a download has come.
 */
public interface ProgressListener {
	/**
	 * @param progress 0 - 1f, fraction complete
	 */
	public void onProgress(float progress);
}
