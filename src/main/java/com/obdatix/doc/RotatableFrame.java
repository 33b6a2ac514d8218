/*
 * Keeps a LineElement in step with the CanvasElement's bounding box. The orientation field records
 * which corner of the box holds the first end point (x1,y1). Construction and refresh derive
 * orientation from the end points, setBounds rebuilds the end points from the box unless
 * suppressUpdate is set, and rotate mirrors the orientation.
 */
package com.obdatix.doc;

public class RotatableFrame extends CanvasElement {
	public RotatableFrame(DocEditor frame, XDoc doc) {
		this(frame, new LineElement(doc));
	}

	protected CanvasElement createCopy() {
		return new RotatableFrame(frame, (LineElement) element.clone());
	}

	public RotatableFrame(DocEditor frame, LineElement element) {
		super(frame, element);
		orientFromEnds();
	}

	/** A property edit may set one end past the other: the orientation follows the end points. */
	public void refresh() {
		orientFromEnds();
		super.refresh();
	}

	private void orientFromEnds() {
		LineElement element = (LineElement) this.element;
		// Because each axis compares with <= or >=, one branch always matches, and ties take the
		// first branch that fits: x1<=x2 with y1==y2 gives TOP_LEFT.
		if (element.x1 <= element.x2 && element.y1 <= element.y2) {
			orientation = ORIENT_TOP_LEFT;
		} else if (element.x1 >= element.x2 && element.y1 >= element.y2) {
			orientation = ORIENT_BOTTOM_RIGHT;
		} else if (element.x1 <= element.x2 && element.y1 >= element.y2) {
			orientation = ORIENT_BOTTOM_LEFT;
		} else if (element.x1 >= element.x2 && element.y1 <= element.y2) {
			orientation = ORIENT_TOP_RIGHT;
		}
	}

	protected void applyOrientation() {
		LineElement element = (LineElement) this.element;
		// For a box of (10,20,30,40), BOTTOM_LEFT gives a line from (10,60) to (40,20).
		if (orientation == ORIENT_TOP_LEFT) {
			element.x1 = this.element.x;
			element.y1 = this.element.y;
			element.x2 = this.element.x + this.element.width;
			element.y2 = this.element.y + this.element.height;
		} else if (orientation == ORIENT_BOTTOM_RIGHT) {
			element.x1 = this.element.x + this.element.width;
			element.y1 = this.element.y + this.element.height;
			element.x2 = this.element.x;
			element.y2 = this.element.y;
		} else if (orientation == ORIENT_BOTTOM_LEFT) {
			element.x1 = this.element.x;
			element.y1 = this.element.y + this.element.height;
			element.x2 = this.element.x + this.element.width;
			element.y2 = this.element.y;
		} else {
			element.x1 = this.element.x + this.element.width;
			element.y1 = this.element.y;
			element.x2 = this.element.x;
			element.y2 = this.element.y + this.element.height;
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (!suppressUpdate)
			applyOrientation();
	}

	public void rotate(int deltaX, int deltaY) {
		// A negative deltaX mirrors left and right, a negative deltaY mirrors top and bottom, and
		// both together swap to the opposite corner. Deltas that are zero or positive leave
		// orientation unchanged.
		if (deltaX < 0 && deltaY < 0) {
			if (orientation == ORIENT_TOP_LEFT) {
				orientation = ORIENT_BOTTOM_RIGHT;
			} else if (orientation == ORIENT_BOTTOM_RIGHT) {
				orientation = ORIENT_TOP_LEFT;
			} else if (orientation == ORIENT_BOTTOM_LEFT) {
				orientation = ORIENT_TOP_RIGHT;
			} else {
				orientation = ORIENT_BOTTOM_LEFT;
			}
		} else if (deltaX < 0) {
			if (orientation == ORIENT_TOP_LEFT) {
				orientation = ORIENT_TOP_RIGHT;
			} else if (orientation == ORIENT_BOTTOM_RIGHT) {
				orientation = ORIENT_BOTTOM_LEFT;
			} else if (orientation == ORIENT_BOTTOM_LEFT) {
				orientation = ORIENT_BOTTOM_RIGHT;
			} else {
				orientation = ORIENT_TOP_LEFT;
			}
		} else if (deltaY < 0) {
			if (orientation == ORIENT_TOP_LEFT) {
				orientation = ORIENT_BOTTOM_LEFT;
			} else if (orientation == ORIENT_BOTTOM_RIGHT) {
				orientation = ORIENT_TOP_RIGHT;
			} else if (orientation == ORIENT_BOTTOM_LEFT) {
				orientation = ORIENT_TOP_LEFT;
			} else {
				orientation = ORIENT_BOTTOM_RIGHT;
			}
		}
	}

	private static final int ORIENT_TOP_LEFT = 0;
	private static final int ORIENT_BOTTOM_RIGHT = 1;
	private static final int ORIENT_BOTTOM_LEFT = 2;
	private static final int ORIENT_TOP_RIGHT = 3;
	/**
	 * Holds one of the four ORIENT constants.
	 */
	public int orientation = ORIENT_TOP_LEFT;
}
