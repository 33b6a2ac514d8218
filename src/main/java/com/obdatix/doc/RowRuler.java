package com.obdatix.doc;

import com.hg.swing.SwingUtil;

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

import javax.swing.JComponent;

/**
 * Header strip left of the grid rows (the twin of ColumnRuler): paints row numbers, selects rows
 * by click or drag, and resizes a row when dragged from near its top border.
 */
public class RowRuler extends JComponent implements MouseListener, MouseMotionListener {
	private GridScrollPane owner;
	private Point pressPoint = new Point(0, 0);
	// x: row above the hovered border, y: its height when hovered
	private Point hoverCell = new Point(0, 0);

	public RowRuler(GridScrollPane owner) {
		this.owner = owner;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/** Ruler width, 40 units at the design scale. */
	public int getRulerWidth() {
		return owner.getDesign().toPixels(40.0);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int startPos = 0;
		int row = 0;
		Rectangle visibleRect = getVisibleRect();
		g2.setFont(new Font("Dialog", Font.PLAIN, owner.getDesign().toPixels(12.0)));
		while (true) {
			Rectangle cellBounds = new Rectangle(0, startPos, getRulerWidth(), owner.selectionHandler.rowHeight(row));
			if (visibleRect.intersects(cellBounds)) {
				cellBounds.setSize(cellBounds.width - 1, cellBounds.height);
				g2.setColor(Color.LIGHT_GRAY);
				g2.draw(cellBounds);
				ColumnRuler.drawCenteredText(g2, cellBounds, String.valueOf(row + 1));
				if (owner.selectionHandler.inRowRange(row)) {
					g2.setColor(SwingUtil.getSelectionColor());
					g2.fill(cellBounds);
				}
			}
			startPos += owner.selectionHandler.rowHeight(row);
			if (startPos > visibleRect.y + visibleRect.height) {
				break;
			}
			row++;
		}
	}

	/** The first row whose bottom edge lies past pt.y. */
	private int rowAt(Point pt) {
		int startPos = 0;
		int row = 0;
		while (true) {
			startPos += owner.selectionHandler.rowHeight(row);
			if (startPos > pt.y) {
				return row;
			}
			row++;
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && getCursor() == Cursor.getDefaultCursor()) {
			int row = rowAt(pressPoint);
			owner.selectionHandler.setSelection(CellGrid.SELECT_ROWS, new Point(row, row));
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
			int row1 = rowAt(pressPoint);
			int row2 = rowAt(e.getPoint());
			owner.selectionHandler.setSelection(CellGrid.SELECT_ROWS, new Point(Math.min(row1, row2), Math.max(row1, row2)));
		} else if (owner.selectionHandler.selectionMode == CellGrid.SELECT_ROWS) {
			owner.selectionHandler.setSelectedRowHeight(hoverCell.y + e.getPoint().y - pressPoint.y);
		} else {
			owner.selectionHandler.setRowHeight(hoverCell.x, hoverCell.y + e.getPoint().y - pressPoint.y);
		}
		owner.repaint();
	}

	/** Within 2 units of a row's top edge, that edge is the bottom border of the row above. */
	public void mouseMoved(MouseEvent e) {
		Point pt = e.getPoint();
		int startPos = 0;
		int row = 0;
		Rectangle visibleRect = getVisibleRect();
		Cursor cursor = Cursor.getDefaultCursor();
		while (startPos <= visibleRect.y + visibleRect.height) {
			int margin = owner.getDesign().toPixels(2.0);
			if (row > 0 && pt.y >= startPos - margin && pt.y <= startPos + margin) {
				hoverCell = new Point(row - 1, owner.selectionHandler.rowHeight(row - 1));
				cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
				break;
			}
			startPos += owner.selectionHandler.rowHeight(row);
			row++;
		}
		setCursor(cursor);
	}
}
