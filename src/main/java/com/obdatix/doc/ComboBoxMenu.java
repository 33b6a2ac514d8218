/*
 * Turns an EditableComboBox into a JMenu titled by the combo's tooltip, with one radio item per
 * combo entry. Each item's name holds its index, and a shared listener reads that name back to
 * select the matching combo entry. An editable combo also gets a trailing InputField whose typed
 * text becomes the selection.
 */
package com.obdatix.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import com.hg.swing.EditableComboBox;
import com.hg.swing.InputField;

class ComboBoxMenu extends JMenu {
	/**
	 * Creates a menu for the combo box.
	 * 
	 * @param combo
	 *          the combo box to be converted to menu.
	 */
	public ComboBoxMenu(EditableComboBox combo) {
		super(combo.getToolTipText());
		this.combo = combo;
		// A single listener serves every item, parsing the index from the item's name set below,
		// so that name must stay the plain decimal index.
		ActionListener menuListener = new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ComboBoxMenu.this.combo.setSelectedIndex(Integer.parseInt(((JMenuItem) ev.getSource()).getName()));
			}
		};
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < this.combo.getItemCount(); i++) {
			JMenuItem menuItem = this.add(new JRadioButtonMenuItem(this.combo.getItemAt(i).toString()));
			// Only the entry equal to the combo's current selection starts checked, and the
			// ButtonGroup then keeps at most one item checked.
			menuItem.setSelected(this.combo.getItemAt(i).equals(this.combo.getSelectedItem()));
			group.add(menuItem);
			menuItem.setName(String.valueOf(i));
			menuItem.addActionListener(menuListener);
		}
		if (this.combo.isEditable()) {
			InputField editField = new InputField();
			editField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					InputField field = (InputField) ev.getSource();
					ComboBoxMenu.this.combo.setSelectedItem(field.getText());
					// After the text is committed, the container holding the field is hidden.
					field.getParent().setVisible(false);
				}
			});
			this.add(editField);
		}
		// The menu starts with the same visibility as the combo.
		this.setVisible(combo.isVisible());
	}

	public EditableComboBox combo;
}
