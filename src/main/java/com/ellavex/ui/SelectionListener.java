package com.ellavex.ui;

/**
 * SelectionListener is notified when the network selection changes.
 */
public interface SelectionListener {
	/**
	 * Called after a user toggles a network item that already had a selection state.
	 */
	void onSelectionChanged();
}
