/*
 * Draws a horizontal header strip of column labels above a grid and turns mouse gestures on it
 * into column selection or column resizing. paintComponent and mouseMoved both walk the columns
 * left to right, summing widths from the owner's selectionHandler until the running edge passes
 * the visible right edge. mouseMoved stores the column left of a hovered border, with its width,
 * in hoverCell and switches to a resize cursor. mouseDragged reads that cursor to choose between
 * selecting a column range from pressPoint and resizing to the hovered width plus the drag
 * distance. mousePressed must run first so that pressPoint holds the drag origin.
 */
package com.obdatix.doc;

import com.hg.swing.SwingUtil;
import com.talvezo.util.TextUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class ColumnRuler extends JComponent implements MouseListener,
		MouseMotionListener {
	private GridScrollPane owner;
	private Point pressPoint = new Point(0, 0);
	// x: column left of the hovered border, y: its width when hovered
	private Point hoverCell = new Point(0, 0);
	public ColumnRuler(GridScrollPane owner) {
		this.owner = owner;
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	/**
	 * Converts 24.0 through the owner's design; the result is both the strip height and each label
	 * cell's height.
	 */
	public int getSelection() {
		return owner.getDesign().toPixels(24.0);
	}
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int startPos = 0;
		int col = 0;
		Rectangle visibleRect = this.getVisibleRect();
		Rectangle cellBounds;
		g2.setFont(new Font("Dialog", Font.PLAIN, owner.getDesign().toPixels(12.0)));
		while (true) {
			cellBounds = new Rectangle(startPos, 0,
					owner.selectionHandler.columnWidth(col), getSelection());
			if (visibleRect.intersects(cellBounds)) {
				// Drops one pixel of height so the bottom edge of the outline still falls inside
				// the strip.
				cellBounds.setSize(cellBounds.width, cellBounds.height - 1);
				g2.setColor(Color.LIGHT_GRAY);
				g2.draw(cellBounds);
				drawCenteredText(g2, cellBounds, TextUtils.columnLabel(col));
				if (owner.selectionHandler.inColumnRange(col)) {
					g2.setColor(SwingUtil.getSelectionColor());
					g2.fill(cellBounds);
				}
			}
			// Columns left of the visible area are still summed so that later columns get their
			// true x positions; they are only skipped when drawing.
			startPos = startPos + cellBounds.width;
			if (startPos > visibleRect.x + visibleRect.width) {
				break;
			}
			col++;
		}
	}
	public static void drawCenteredText(Graphics2D g2, Rectangle cellBounds,
			String text) {
		g2.setColor(Color.BLACK);
		Rectangle2D fm = g2.getFontMetrics().getStringBounds(text, g2);
		// Centres the text box in the cell, then adds its height because drawString takes the
		// baseline; a cell of height 23 and text height 15 gives y = 0 + 4 + 15 = 19.
		g2.drawString(text, cellBounds.x
				+ (cellBounds.width - (int) fm.getWidth()) / 2, cellBounds.y
				+ (cellBounds.height - (int) fm.getHeight()) / 2
				+ (int) fm.getHeight());
	}
	/**
	 * Returns the first column whose cumulative right edge exceeds pt.x; with widths 50 and 50 and
	 * x = 60, col 0 ends at 50 and col 1 ends at 100, so 1 is returned, and a point exactly on a
	 * border belongs to the right-hand column.
	 */
	private int columnAt(Point pt) {
		int startPos = 0;
		int col = 0;
		while (true) {
			startPos = startPos + owner.selectionHandler.columnWidth(col);
			if (startPos > pt.x) {
				break;
			}
			col++;
		}
		return col;
	}
	public void mouseClicked(MouseEvent e) {
		// A click with the resize cursor showing is ignored, so ending a border drag does not also
		// select a column.
		if (e.getButton() == MouseEvent.BUTTON1
				&& this.getCursor() == Cursor.getDefaultCursor()) {
			int col = columnAt(pressPoint);
			owner.selectionHandler.setSelection(CellGrid.SELECT_COLUMNS,
					new Point(col, col));
			owner.repaint();
		}
	}
	public void mousePressed(MouseEvent e) {
		pressPoint = e.getPoint();
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mouseDragged(MouseEvent e) {
		if (getCursor() == Cursor.getDefaultCursor()) {
			int col1 = columnAt(pressPoint);
			int col2 = columnAt(e.getPoint());
			// Ordering with min and max lets a drag toward the left select the same range as a
			// drag toward the right.
			owner.selectionHandler.setSelection(CellGrid.SELECT_COLUMNS,
					new Point(Math.min(col1, col2), Math.max(col1, col2)));
		} else {
			owner.canvas.closeEditor();
			if (owner.selectionHandler.selectionMode == CellGrid.SELECT_COLUMNS) {
				// The new width is the hovered width plus the horizontal drag; 80 + (150 - 120)
				// gives 110, passed to setSelectedColumnWidth in column mode and otherwise to the
				// single hovered column.
				owner.selectionHandler.setSelectedColumnWidth(hoverCell.y
						+ e.getPoint().x - pressPoint.x);
			} else {
				owner.selectionHandler.setColumnWidth(hoverCell.x, hoverCell.y
						+ e.getPoint().x - pressPoint.x);
			}
		}
		owner.repaint();
	}
	public void mouseMoved(MouseEvent e) {
		Point pt = e.getPoint();
		int startPos = 0;
		int col = 0;
		Rectangle visibleRect = this.getVisibleRect();
		Cursor cursor = Cursor.getDefaultCursor();
		Rectangle cellBounds;
		while (true) {
			cellBounds = new Rectangle(startPos, 0,
					owner.selectionHandler.columnWidth(col), getSelection());
			if (visibleRect.intersects(cellBounds)) {
				// The left edge of column 0 is skipped, so the first border never offers a resize.
				if (startPos > 0 || col > 0) {
					// Tolerance of 2.0 converted to pixels on each side of the border.
					if (pt.x >= startPos - owner.getDesign().toPixels(2.0)
							&& pt.x <= startPos + owner.getDesign().toPixels(2.0)) {
						hoverCell = new Point(col - 1,
								owner.selectionHandler.columnWidth(col - 1));
						cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
						break;
					}
				}
			}
			startPos = startPos + cellBounds.width;
			if (startPos > visibleRect.x + visibleRect.width) {
				break;
			}
			col++;
		}
		// The default cursor is kept unless a border matched; mouseClicked and mouseDragged rely
		// on this cursor to tell selecting from resizing.
		setCursor(cursor);
	}
}
