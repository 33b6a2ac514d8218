package com.obdatix.doc;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * One laid-out line of a box's text: its place, size and items (TextElement pieces and inline
 * Element2 objects), as Element2.layoutLines returns them.
 */
public class TextLine {
	public int x;
	public int y;
	public int width;
	public int height;
	/** Distance from the top of the line to the baseline. */
	public int ascent;
	/** Alignment of the paragraph the line belongs to. */
	public String align = "";
	public ArrayList items = new ArrayList();

	/** Draws the items from left to right, the line's top at (left, top). */
	public void paint(Graphics2D g, int left, int top) {
		float cx = left;
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			if (o instanceof TextElement) {
				TextElement t = (TextElement) o;
				Rectangle2D r = t.measure(g);
				// valign "top" (上标) puts the run's top at the line's top, "center" halfway, as the designer draws it
				float lift = t.valign.equals("top") ? ascent + (float) r.getY() : t.valign.equals("center") ? (ascent + (float) r.getY()) / 2 : 0;
				t.paint(g, cx, top + ascent - lift);
				cx += r.getWidth();
			} else if (o instanceof Control) {
				Control c = (Control) o;
				Graphics2D g2 = (Graphics2D) g.create();
				g2.translate(cx - c.x, top + ascent - c.height - c.y);
				c.paint(g2);
				g2.dispose();
				cx += c.width;
			}
		}
	}
}
