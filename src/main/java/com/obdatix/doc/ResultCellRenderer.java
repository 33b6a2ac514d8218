package com.obdatix.doc;

import com.hg.swing.ComboItem;
import com.hg.swing.Resource;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * Cell of the preset list of the data source dialog: a document icon over the item's label.
 */
public class ResultCellRenderer extends DefaultListCellRenderer {
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
			boolean focus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list,
				value instanceof ComboItem ? ((ComboItem) value).label : value, index, selected, focus);
		label.setIcon(Resource.getIcon("xdoc"));
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		return label;
	}
}
