/*
 * Renders each list entry, which must be a ComboItem, as a new AlignLabel built from the item's
 * key and selection state.
 */
package com.obdatix.doc;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.hg.swing.ComboItem;

class ItemCellRenderer extends JComponent implements ListCellRenderer {
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		ComboItem item = (ComboItem) value;
		return new AlignLabel(item.key, isSelected);
	}
}
