package com.ellavex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;

import org.apache.log4j.Logger;

import com.ellavex.model.Company;
import com.ellavex.model.CompanySelection;

/**
 * Combo box whose items are CompanySelection wrappers. Each pick toggles that item's flag, so
 * several networks can be chosen from one drop list.
 */
public class NetworkComboBox extends JComboBox 
implements ActionListener {

	private SelectionListener selectionListener;
	String defaultValue;
	private static Logger LOG =
		Logger.getLogger(NetworkComboBox.class);   

	public NetworkComboBox(String defaultValue) {
		super();
		this.defaultValue = defaultValue;
		LOG.info("[MultiCombo].defaultCompany: " + defaultValue);
		this.setRenderer(new NetworkCellRenderer(this));
		this.addActionListener(this);
	}

	/**
	 * Callers pass a Company. Each one is stored wrapped and unselected, so every item read back
	 * is a CompanySelection.
	 */
	@Override
	public void addItem(Object anObject) {
		super.addItem(new CompanySelection((Company)anObject, false));
	}

	/**
	 * Copies each given selected flag onto the item holding an equal company. Companies not in the
	 * list are ignored, and a null vector changes nothing. Items must be added first.
	 */
	public final void applySelections(Vector selections) {

		if (selections != null) {
			for (CompanySelection sel : (Vector<CompanySelection>)selections) {
				Company c = sel.getCompany();
				// Find the item in this list that holds the same company.
				CompanySelection companySelection = null;
				int itemCount = getItemCount();
				for (int i = 0; i < itemCount; i++) {
					CompanySelection cSel = (CompanySelection) getItemAt(i);
					if (cSel.getCompany().equals(c)) {
						companySelection = cSel;
						break;
					}
				}
				if (companySelection != null) {
					companySelection.setSelected(sel.getSelected().booleanValue());
				}
			}
		}
	}

	/**
	 * The vector is new, but it holds the combo's own item objects, so later toggles show through
	 * it.
	 */
	public final Vector getSelections() {
		int count = getItemCount();
		Vector selections = new Vector();
		for (int i = 0; i < count; i++) {
			selections.add(getItemAt(i));
		}
		return selections;
	}

	public void actionPerformed(ActionEvent ae) {
		JComboBox cb = (JComboBox) ae.getSource();
		//...Get the selected item and cast it to CompanySelection.
		CompanySelection sel = (CompanySelection) cb.getSelectedItem();
		// The listener is only notified when the item already had a selection state before this click.
		boolean company_selected_yet = sel.isOverridden() != null;
		// Every action event flips the current item, so picking the same item again unselects it.
		// A listener must be set before a click that notifies.
		sel.setSelected(!sel.getSelected());
		if (company_selected_yet) {
			selectionListener.onSelectionChanged();
		}
		// Repaint so the closed display recounts the selections.
		repaint();
	}

	public final void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}
}
