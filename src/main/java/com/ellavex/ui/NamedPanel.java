package com.ellavex.ui;

import com.ellavex.model.CustomField;

import javax.swing.JPanel;

public abstract class NamedPanel extends JPanel {
	private CustomField	customField;

	/**
	 * Name is read and written through customField, so it must be set before either call.
	 */
	@Override
	public String getName() { return customField.getName(); }
	
	@Override
	public void setName(String name) { customField.setName(name); }
}
