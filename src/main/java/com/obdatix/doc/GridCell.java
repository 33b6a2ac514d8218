package com.obdatix.doc;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * One square of the table-size picker of the palette; the palette sets its size, tooltip
 * ("rowsXcols") and border (the preview of the chosen size).
 */
public class GridCell extends JComponent {
	protected void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
	}
}
