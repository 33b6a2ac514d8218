/*
 * Swing label that paints an alignment icon instead of its text: the icon is looked up by "align"
 * plus the label text and drawn 10 pixels in, vertically centred, over a selection-coloured fill
 * when highlighted.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.UIManager;

class AlignLabel extends JLabel {
	public boolean highlighted = false;

	public AlignLabel(String text, boolean isSelected) {
		setText(text);
		this.highlighted = isSelected;
	}

	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (highlighted) {
			g2.setColor(UIManager.getColor("ComboBox.selectionBackground"));
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setColor(Color.BLACK);
		}
		Image icon = Resource.getIcon("align" + getText()).getImage();
		g2.drawImage(icon, 10, (getHeight() - icon.getHeight(null)) / 2, null);
	}

}
