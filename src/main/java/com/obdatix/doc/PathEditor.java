/*
 * Keeps a drawing as a list of sub-paths of nodes and edits it with the mouse. Press, drag and
 * release events share pressPoint, dragPoint, movingNodes and polygon, so a drag relies on the
 * press having set pressPoint first. Edits change the node lists in place. toShape turns them into
 * a GeneralPath that is both painted and returned as path text by toPathData, and addShape turns
 * any Shape back into nodes.
 */
package com.obdatix.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * The drawing area of the shape editor: a vector path (path text as read and written by
 * ImageUtil.parseShape/toPath) shown with its nodes. Mode 0 selects and drags nodes (shift adds
 * to the selection, a drag on empty space selects by rectangle); modes 1 to 4 draw a line,
 * ellipse, rectangle or polygon (clicks add points, a double click ends it) as new sub-paths;
 * mode 5 fills the dragged rectangle with the outline of a text (FontTextDialog). A curved node
 * is reached by a cubic segment.
 */
public class PathEditor extends JComponent {
	/** Shows the pointer position and the node count. */
	public JTextComponent statusLabel;

	/**
	 * Pixel spacing of the snapping grid and of the grid lines painted while snapping is on.
	 */
	private static final int GRID = 10;
	/**
	 * Half the side of a node square (squares are 7 px wide); nodeAt accepts a point within HANDLE
	 * + 1 = 4 px on both axes.
	 */
	private static final int HANDLE = 3;

	/** One point of a sub-path; c1 and c2 are the control points of the segment ending here. */
	private static class Node {
		Point2D.Double p;
		/**
		 * c1 and c2 are set by setCurved or addShape and are not cleared when the node turns
		 * straight again, so a later curve reuses them.
		 */
		Point2D.Double c1;
		Point2D.Double c2;
		boolean curved;
		boolean selected;

		Node(double x, double y) {
			p = new Point2D.Double(x, y);
		}
	}

	/** Sub-paths: lists of Node; the closed ones (by identity) are in closedPaths. */
	private ArrayList paths = new ArrayList();
	/**
	 * Identity matters because an ArrayList's hashCode changes as nodes are added; the polygon
	 * list enters this set while still empty and then grows, which a hash set keyed on content
	 * would lose track of.
	 */
	private java.util.Set closedPaths = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap());
	private int mode = 0;
	private boolean snap = true;
	private Point2D.Double pressPoint;
	private Point2D.Double dragPoint;
	private boolean movingNodes;
	/**
	 * The polygon being drawn in mode 4, already stored in paths and closedPaths; null when none
	 * is in progress.
	 */
	private ArrayList polygon;

	public PathEditor() {
		setPreferredSize(new Dimension(600, 400));
		setBackground(Color.WHITE);
		setOpaque(true);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				onPress(e);
			}

			public void mouseDragged(MouseEvent e) {
				dragPoint = snapped(e.getX(), e.getY());
				if (mode == 0 && movingNodes) {
					// Moving by the step since the last event and then resetting pressPoint
					// applies each delta once: pressing at 10,10 and dragging to 30,10 then 40,10
					// moves the nodes by 20 and then by 10.
					moveSelected(dragPoint.x - pressPoint.x, dragPoint.y - pressPoint.y);
					pressPoint = dragPoint;
				}
				showStatus(e);
				repaint();
			}

			public void mouseReleased(MouseEvent e) {
				onRelease(e);
			}

			public void mouseMoved(MouseEvent e) {
				showStatus(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** Tool: 0 select, 1 line, 2 ellipse, 3 rectangle, 4 polygon, 5 text. */
	public void setMode(int mode) {
		this.mode = mode;
		// Dropping the reference ends any polygon in progress; the nodes it already has stay in
		// the drawing.
		polygon = null;
		repaint();
	}

	public void setSnapToGrid(boolean snap) {
		this.snap = snap;
		repaint();
	}

	/** Replaces the drawing with the path text. */
	public void setPathData(String text) {
		paths.clear();
		closedPaths.clear();
		addShape(ImageUtil.parseShape(text));
		repaint();
	}

	/** The drawing as path text. */
	public String toPathData() {
		return ImageUtil.toPath(toShape());
	}

	/** Removes the selected nodes; sub-paths left with fewer than two nodes are removed. */
	public void deleteSelection() {
		// Walks backwards so removing a node or sub-path does not shift entries not yet visited.
		for (int i = paths.size() - 1; i >= 0; i--) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = nodes.size() - 1; k >= 0; k--) {
				if (((Node) nodes.get(k)).selected) {
					nodes.remove(k);
				}
			}
			if (nodes.size() < 2) {
				// Removal from the set is by identity, so this must use the same list object
				// before it leaves paths.
				closedPaths.remove(nodes);
				paths.remove(i);
			}
		}
		repaint();
	}

	/** Makes the segments ending at the selected nodes curves (true) or straight lines. */
	public void setSelectedPointsCurved(boolean curved) {
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			// Starts at 1 because the first node has no incoming segment; a selected first node is
			// left unchanged.
			for (int k = 1; k < nodes.size(); k++) {
				if (((Node) nodes.get(k)).selected) {
					setCurved(nodes, k, curved);
				}
			}
		}
		repaint();
	}

	/** Makes every segment a curve (true) or a straight line. */
	public void setPathCurved(boolean curved) {
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = 1; k < nodes.size(); k++) {
				setCurved(nodes, k, curved);
			}
		}
		repaint();
	}

	/** Closes every sub-path (true) or opens it. */
	public void setPathClosed(boolean closed) {
		for (int i = 0; i < paths.size(); i++) {
			if (closed) {
				closedPaths.add(paths.get(i));
			} else {
				closedPaths.remove(paths.get(i));
			}
		}
		repaint();
	}

	/** Reverses the direction of every sub-path. */
	public void reversePath() {
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			ArrayList reversed = new ArrayList();
			for (int k = nodes.size() - 1; k >= 0; k--) {
				Node n = (Node) nodes.get(k);
				Node r = new Node(n.p.x, n.p.y);
				r.selected = n.selected;
				if (k + 1 < nodes.size()) {
					// the segment from node k+1 to k is the old segment k to k+1, run backwards
					Node next = (Node) nodes.get(k + 1);
					r.curved = next.curved;
					r.c1 = next.c2;
					r.c2 = next.c1;
				}
				reversed.add(r);
			}
			// The closed mark belongs to the old list object, so it is moved to the new reversed
			// list.
			boolean closed = closedPaths.remove(nodes);
			paths.set(i, reversed);
			if (closed) {
				closedPaths.add(reversed);
			}
		}
		repaint();
	}

	private void setCurved(ArrayList nodes, int k, boolean curved) {
		Node a = (Node) nodes.get(k - 1);
		Node b = (Node) nodes.get(k);
		b.curved = curved;
		if (curved && b.c1 == null) {
			// Control points at one and two thirds of the straight segment make the new curve look
			// like the line at first: from 0,0 to 30,60 they are 10,20 and 20,40.
			b.c1 = new Point2D.Double(a.p.x + (b.p.x - a.p.x) / 3, a.p.y + (b.p.y - a.p.y) / 3);
			b.c2 = new Point2D.Double(a.p.x + (b.p.x - a.p.x) * 2 / 3, a.p.y + (b.p.y - a.p.y) * 2 / 3);
		}
	}

	private Shape toShape() {
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = 0; k < nodes.size(); k++) {
				Node n = (Node) nodes.get(k);
				if (k == 0) {
					// The first node of each sub-path only moves the pen; its curved flag and
					// control points are never drawn.
					path.moveTo((float) n.p.x, (float) n.p.y);
				} else if (n.curved) {
					path.curveTo((float) n.c1.x, (float) n.c1.y, (float) n.c2.x, (float) n.c2.y, (float) n.p.x,
							(float) n.p.y);
				} else {
					path.lineTo((float) n.p.x, (float) n.p.y);
				}
			}
			if (closedPaths.contains(nodes)) {
				path.closePath();
			}
		}
		return path;
	}

	/** Adds the sub-paths of a shape (quadratic segments become cubic ones). */
	private void addShape(Shape shape) {
		PathIterator it = shape.getPathIterator(null);
		double[] v = new double[6];
		ArrayList nodes = null;
		while (!it.isDone()) {
			int type = it.currentSegment(v);
			// A null list also starts a sub-path, so a shape whose iterator does not begin with a
			// move still gets nodes.
			if (type == PathIterator.SEG_MOVETO || nodes == null) {
				nodes = new ArrayList();
				paths.add(nodes);
				nodes.add(new Node(v[0], v[1]));
			} else if (type == PathIterator.SEG_LINETO) {
				nodes.add(new Node(v[0], v[1]));
			} else if (type == PathIterator.SEG_CUBICTO || type == PathIterator.SEG_QUADTO) {
				Node last = (Node) nodes.get(nodes.size() - 1);
				Node n;
				if (type == PathIterator.SEG_CUBICTO) {
					n = new Node(v[4], v[5]);
					n.c1 = new Point2D.Double(v[0], v[1]);
					n.c2 = new Point2D.Double(v[2], v[3]);
				} else {
					n = new Node(v[2], v[3]);
					// A quadratic segment is raised to a cubic one with the same curve: each
					// control point is two thirds of the way from an end point toward the
					// quadratic control. Start 0,0, control 30,0, end 30,30 give c1 20,0 and c2
					// 30,10.
					n.c1 = new Point2D.Double(last.p.x + 2 * (v[0] - last.p.x) / 3, last.p.y + 2 * (v[1] - last.p.y) / 3);
					n.c2 = new Point2D.Double(v[2] + 2 * (v[0] - v[2]) / 3, v[3] + 2 * (v[1] - v[3]) / 3);
				}
				n.curved = true;
				nodes.add(n);
			} else if (type == PathIterator.SEG_CLOSE && !closedPaths.contains(nodes)) {
				closedPaths.add(nodes);
			}
			it.next();
		}
	}

	private Point2D.Double snapped(double x, double y) {
		if (snap) {
			// Rounds to the nearest multiple of GRID, halves up: 14 becomes 10 and 15 becomes 20.
			x = Math.round(x / GRID) * GRID;
			y = Math.round(y / GRID) * GRID;
		}
		return new Point2D.Double(x, y);
	}

	private Node nodeAt(double x, double y) {
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = 0; k < nodes.size(); k++) {
				Node n = (Node) nodes.get(k);
				// Tests the raw pointer position, so nodes off the grid can still be grabbed; the
				// first match in path order wins.
				if (Math.abs(n.p.x - x) <= HANDLE + 1 && Math.abs(n.p.y - y) <= HANDLE + 1) {
					return n;
				}
			}
		}
		return null;
	}

	private void moveSelected(double dx, double dy) {
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = 0; k < nodes.size(); k++) {
				Node n = (Node) nodes.get(k);
				if (n.selected) {
					n.p.setLocation(n.p.x + dx, n.p.y + dy);
					// Moves the node's own second control point and the next node's first control
					// point, so the control points on both sides of the node follow it.
					if (n.c2 != null) {
						n.c2.setLocation(n.c2.x + dx, n.c2.y + dy);
					}
					if (k + 1 < nodes.size() && ((Node) nodes.get(k + 1)).c1 != null) {
						Point2D.Double c = ((Node) nodes.get(k + 1)).c1;
						c.setLocation(c.x + dx, c.y + dy);
					}
				}
			}
		}
	}

	private void selectAll(boolean selected, Rectangle area) {
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = 0; k < nodes.size(); k++) {
				Node n = (Node) nodes.get(k);
				if (area == null) {
					n.selected = selected;
				} else if (area.contains(n.p)) {
					n.selected = true;
				}
			}
		}
	}

	private void onPress(MouseEvent e) {
		requestFocus();
		pressPoint = snapped(e.getX(), e.getY());
		dragPoint = pressPoint;
		movingNodes = false;
		if (mode == 0) {
			Node n = nodeAt(e.getX(), e.getY());
			if (n != null) {
				// Without shift, pressing a node that is already selected keeps the other selected
				// nodes, so the whole group can be dragged.
				if (!e.isShiftDown() && !n.selected) {
					selectAll(false, null);
				}
				n.selected = e.isShiftDown() ? !n.selected : true;
				movingNodes = true;
			} else if (!e.isShiftDown()) {
				selectAll(false, null);
			}
		} else if (mode == 4) {
			if (polygon == null) {
				polygon = new ArrayList();
				paths.add(polygon);
				closedPaths.add(polygon);
			}
			// The first press of a double click has already added a point, so the second press
			// only ends the polygon without adding a duplicate.
			if (e.getClickCount() == 2) {
				polygon = null;
			} else {
				polygon.add(new Node(pressPoint.x, pressPoint.y));
			}
		}
		repaint();
	}

	private void onRelease(MouseEvent e) {
		Point2D.Double end = snapped(e.getX(), e.getY());
		double x = Math.min(pressPoint.x, end.x);
		double y = Math.min(pressPoint.y, end.y);
		double w = Math.abs(end.x - pressPoint.x);
		double h = Math.abs(end.y - pressPoint.y);
		// A rectangle selection needs the press to have missed every node and the pointer to have
		// moved.
		if (mode == 0 && !movingNodes && (w > 0 || h > 0)) {
			selectAll(true, new Rectangle((int) x, (int) y, (int) w, (int) h));
		} else if (mode == 1 && (w > 0 || h > 0)) {
			ArrayList nodes = new ArrayList();
			// A line is an open two-node sub-path; it is not added to closedPaths.
			nodes.add(new Node(pressPoint.x, pressPoint.y));
			nodes.add(new Node(end.x, end.y));
			paths.add(nodes);
		} else if (mode == 2 && w > 0 && h > 0) {
			addShape(new Ellipse2D.Double(x, y, w, h));
		} else if (mode == 3 && w > 0 && h > 0) {
			// The int casts truncate; with snapping on, the values are already whole multiples of
			// GRID.
			addShape(new Rectangle((int) x, (int) y, (int) w, (int) h));
		} else if (mode == 5 && w > 0 && h > 0) {
			FontTextDialog d = new FontTextDialog();
			d.setVisible(true);
			Shape text = d.accepted ? d.createTextShape(new Rectangle((int) x, (int) y, (int) w, (int) h)) : null;
			if (text != null) {
				addShape(text);
			}
		}
		movingNodes = false;
		dragPoint = null;
		repaint();
	}

	private void showStatus(MouseEvent e) {
		if (statusLabel != null) {
			int count = 0;
			for (int i = 0; i < paths.size(); i++) {
				count += ((ArrayList) paths.get(i)).size();
			}
			// The number in brackets is the total node count over all sub-paths.
			statusLabel.setText(e.getX() + "," + e.getY() + "  (" + count + ")");
		}
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (snap) {
			g2.setColor(new Color(230, 230, 230));
			for (int x = 0; x < getWidth(); x += GRID) {
				g2.drawLine(x, 0, x, getHeight());
			}
			for (int y = 0; y < getHeight(); y += GRID) {
				g2.drawLine(0, y, getWidth(), y);
			}
		}
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(1));
		g2.draw(toShape());
		for (int i = 0; i < paths.size(); i++) {
			ArrayList nodes = (ArrayList) paths.get(i);
			for (int k = 0; k < nodes.size(); k++) {
				Node n = (Node) nodes.get(k);
				g2.setColor(n.selected ? Color.RED : Color.BLUE);
				g2.fillRect((int) n.p.x - HANDLE, (int) n.p.y - HANDLE, HANDLE * 2 + 1, HANDLE * 2 + 1);
				// Control points are only shown for selected curved nodes; others keep them
				// hidden.
				if (n.curved && n.selected) {
					g2.setColor(Color.GRAY);
					g2.drawOval((int) n.c1.x - HANDLE, (int) n.c1.y - HANDLE, HANDLE * 2, HANDLE * 2);
					g2.drawOval((int) n.c2.x - HANDLE, (int) n.c2.y - HANDLE, HANDLE * 2, HANDLE * 2);
				}
			}
		}
		// Modes 1, 2, 3 and 5 preview the dragged rectangle; onRelease sets dragPoint to null,
		// which removes it.
		if (mode != 0 && mode != 4 && pressPoint != null && dragPoint != null) {
			g2.setColor(Color.GRAY);
			g2.drawRect((int) Math.min(pressPoint.x, dragPoint.x), (int) Math.min(pressPoint.y, dragPoint.y),
					(int) Math.abs(dragPoint.x - pressPoint.x), (int) Math.abs(dragPoint.y - pressPoint.y));
		}
	}
}
