package com.ellavex.ui;

import javax.swing.JComboBox;

public final class SwitchablePanel extends NamedPanel {
	private JComboBox	comboBox;
	
	/**
	 * Only the combo box changes. The panel's own enabled state stays as it was.
	 */
	@Override
	public final void setEnabled(boolean enabled) { comboBox.setEnabled(enabled); }
}
