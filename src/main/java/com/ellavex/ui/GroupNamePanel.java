package com.ellavex.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class GroupNamePanel extends JPanel {
	private JTextField nameField;
	private JCheckBox timecodeBox;
	private JLabel timecodeLabel;

 	/**
 	 * autoname pre-fills the field. The user may edit it before getGroupName reads it.
 	 */
 	public GroupNamePanel(String autoname) {
 		JLabel nameLabel = new JLabel("Group Name: ");
		nameField = new JTextField(autoname, 15);
		nameField.setMinimumSize(new Dimension(20, 20));
		nameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		nameField.requestFocusInWindow();
	
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		namePanel.add(nameLabel);
		namePanel.add(nameField);
		
		timecodeBox = new JCheckBox("Use video Timecode for group ordering");
		// The label starts empty and sits between glue to the right of the checkbox.
		timecodeLabel = new JLabel();
		JPanel timecodePanel = new JPanel();
		timecodePanel.setLayout(new BoxLayout(timecodePanel, BoxLayout.X_AXIS));
		Box.createGlue();
		timecodePanel.add(timecodeBox, Float.valueOf(0.0F), 0);
		timecodePanel.add(timecodeBox);
		timecodePanel.add(Box.createGlue());
		timecodePanel.add(timecodeLabel);
		timecodePanel.add(Box.createGlue());
		timecodePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Timecode"));
		
		// Stacks the name row above the timecode box, each followed by an 8-pixel gap.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(namePanel);
		add(Box.createVerticalStrut(8));
		add(timecodePanel);
		add(Box.createVerticalStrut(8));
 	}
 	
 	public final String getGroupName() { return nameField.getText(); }
 	/**
 	 * True only if the user ticked the box. It starts unticked.
 	 */
 	public final boolean isTimecodeSelected() { return timecodeBox.isSelected(); }
}
