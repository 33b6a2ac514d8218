package com.obdatix.doc;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A range of grid cells: column x, row y, width columns and height rows.
 */
public class SelectionRange extends Rectangle {
	public SelectionRange(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public boolean contains(Point2 p) {
		return contains(p.x, p.y);
	}

	public Point getOrigin() {
		return new Point(x, y);
	}
}
