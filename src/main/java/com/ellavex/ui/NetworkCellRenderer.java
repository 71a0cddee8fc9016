package com.ellavex.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.ellavex.model.CompanySelection;

/**
 * A cell renderer that draws CompanySelection objects in JComboBoxes,
 * but which can also display selection count in the editor.
 * 
 * Used by NetworkComboBox instances.
 */
final class NetworkCellRenderer implements ListCellRenderer {

	/**
	 * One check box is reused to paint every drop-list row.
	 */
	private JCheckBox checkBox;
	private NetworkComboBox combo;

	public NetworkCellRenderer(NetworkComboBox c) {
		combo = c;
		checkBox = new JCheckBox();
	}

	public final Component getListCellRendererComponent(JList list, 
			Object value, 
			int index, 
			boolean isSelected, 
			boolean cellHasFocus) {
		// Index -1 is the closed combo's display area. It summarises all items instead of drawing
		// the value passed in.
		if (index == -1) {
			// it's in the 'editor'
			int selectionCount = 0;
			int items = combo.getItemCount();
			for (int i = 0; i < items; i++) {
				CompanySelection sel = (CompanySelection) combo.getItemAt(i);
				if (sel.getSelected()) {
					selectionCount++;
				}
			}
			String textString;
			// No selection shows the combo's default text and one shows that company's name. Two,
			// three or more show a fixed phrase.
			if (selectionCount == 0) {
				textString = combo.defaultValue;
			} else if (selectionCount == 1) {
				textString = "";
				for (int i = 0; i < items; i++) {
					CompanySelection sel = (CompanySelection) combo.getItemAt(i);
					if (sel.getSelected()) {
						textString = sel.getCompany().getName();
						break;
					}
				}
			} else if (selectionCount == 2) {
				textString = "<html><i>Two video networks selected</i></html>";
			} else if (selectionCount == 3) {
				textString = "<html><i>Three video networks selected</i></html>";
			} else {
				textString = "<html><i>Multiple video networks selected</i></html>";
			}
			return new JLabel(textString);
		} else {
			// ...in the drop list
			CompanySelection s = (CompanySelection) value;
			checkBox.setText(s.getCompany().getName());
			checkBox.setSelected(s.getSelected());
			// Row colours follow the list's highlight, not the check state.
			checkBox.setBackground(isSelected ? Color.lightGray : Color.white);
			checkBox.setForeground(isSelected ? Color.white : Color.black);
			return checkBox;
		}
	}
}
