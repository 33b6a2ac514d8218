package com.obdatix.doc;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A wrapping list of thumbnails (library items, shapes, images); the IconProvider draws the
 * thumbnail of each value and the value's text is its caption unless showNames is off.
 */
public class ImageList extends JList {
	/** Show each value's text under its thumbnail. */
	public boolean showNames = true;

	public ImageList(IconProvider provider) {
		this(false, provider);
	}

	/** oneSelect: single selection; otherwise several values can be selected and are marked. */
	public ImageList(boolean oneSelect, IconProvider provider) {
		final ThumbnailCellRenderer renderer = new ThumbnailCellRenderer(!oneSelect, provider);
		setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected,
					boolean focus) {
				Component c = renderer.getListCellRendererComponent(list, value, index, selected, focus);
				Component[] parts = ((Container) c).getComponents();
				for (int i = 0; i < parts.length; i++) {
					if (parts[i] instanceof JLabel && !(parts[i] instanceof ImageThumbnail)) {
						((JLabel) parts[i]).setVisible(showNames);
					}
				}
				return c;
			}
		});
		setSelectionMode(oneSelect ? ListSelectionModel.SINGLE_SELECTION
				: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
	}
}
