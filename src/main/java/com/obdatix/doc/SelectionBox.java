package com.obdatix.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * The rubber band of a container: the rectangle dragged to select or to draw a new element, and
 * the frame of the selected shapes while they are moved. It is drawn (dashed) only while showing.
 */
public class SelectionBox extends Rectangle {
	private JComponent owner;
	private boolean showing;

	public SelectionBox(JComponent owner, boolean showing) {
		this.owner = owner;
		this.showing = showing;
	}

	public void setShowing(boolean showing) {
		this.showing = showing;
		owner.repaint();
	}

	public boolean isShowing() {
		return showing;
	}

	public void draw(Graphics g) {
		if (!showing || (width == 0 && height == 0)) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.GRAY);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
		g2.drawRect(x, y, width, height);
		g2.dispose();
	}
}
