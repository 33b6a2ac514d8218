package com.obdatix.doc;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * The thumbnail label of a list cell. With mark set it frames the thumbnail so that the cells of
 * a multiple-selection list stand apart.
 */
public class ImageThumbnail extends JLabel {
	private boolean mark;

	public ImageThumbnail(boolean mark) {
		this.mark = mark;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (mark) {
			g.setColor(Color.LIGHT_GRAY);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}
}
