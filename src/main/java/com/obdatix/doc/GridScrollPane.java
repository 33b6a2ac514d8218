/*
 * Provides a scroll pane that shows a cell-grid canvas with row and column rulers and keeps
 * extending its scroll range, so the grid seems to have no end. A CellGrid holds the selection
 * state; the corner label changes it, and getSelection rebuilds the QueryItem from it. Whenever a
 * scroll bar reaches its maximum, the maximum grows by five default cells and updateSize resizes
 * the canvas and rulers to match.
 */
package com.obdatix.doc;

import com.hg.swing.PopupMenuManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class GridScrollPane extends JScrollPane {
	private RowRuler rowHeader;
	private ColumnRuler columnHeader;
	protected DocumentCanvas canvas;
	private JScrollBar verticalBar;
	private JScrollBar horizontalBar;
	public CellGrid selectionHandler;
	protected TableEditor design;

	public DocEditor getDesign() {
		return this.design.frame;
	}

	public GridScrollPane(TableEditor design, QueryItem cells) {
		this.design = design;
		this.selectionHandler = new CellGrid(design.frame, cells);
		JLabel jLabel = new JLabel();
		jLabel.setToolTipText("全选");
		// corner label toggles between selecting everything and a single cell
		jLabel.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// Only the left button acts. The click clears the property view, then switches
				// between selecting all and selecting the single top-left cell, and the tooltip
				// names the next action.
				if (e.getButton() == 1) {
					GridScrollPane.this.design.frame.propertyView.refreshProperties(null);
					if (GridScrollPane.this.selectionHandler.selectionMode == CellGrid.SELECT_ALL) {
						GridScrollPane.this.selectionHandler.setSelection(CellGrid.SELECT_CELLS, new SelectionRange(0, 0, 1, 1));
						((JLabel) e.getSource()).setToolTipText("全选");
					} else {
						GridScrollPane.this.selectionHandler.setSelection(CellGrid.SELECT_ALL, null);
						((JLabel) e.getSource()).setToolTipText("取消全选");
					}
					GridScrollPane.this.repaint();
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});
		setCorner("UPPER_LEFT_CORNER", jLabel);
		this.rowHeader = new RowRuler(this);
		this.columnHeader = new ColumnRuler(this);
		this.canvas = new DocumentCanvas(this);
		(new PopupMenuManager()).registerPopupMenu(this.rowHeader, getDesign().getPopupMenu());
		(new PopupMenuManager()).registerPopupMenu(this.columnHeader, getDesign().getPopupMenu());
		(new PopupMenuManager()).registerPopupMenu(this.canvas, getDesign().getPopupMenu());
		// 22 and 32 are the Swing "always" policies for the vertical and horizontal scroll bars,
		// so both bars stay visible.
		setVerticalScrollBarPolicy(22);
		setHorizontalScrollBarPolicy(32);
		this.verticalBar = new JScrollBar();
		// An arrow click scrolls 24 pixels vertically and 80 pixels horizontally; the 0 passed to
		// the horizontal bar is the HORIZONTAL orientation.
		this.verticalBar.setUnitIncrement(24);
		this.horizontalBar = new JScrollBar(0);
		this.horizontalBar.setUnitIncrement(80);
		this.verticalBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				GridScrollPane.this.onVerticalScroll();
			}
		});
		this.horizontalBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				GridScrollPane.this.onHorizontalScroll();
			}
		});
		setRowHeaderView(this.rowHeader);
		setColumnHeaderView(this.columnHeader);
		setViewportView(this.canvas);
		setHorizontalScrollBar(this.horizontalBar);
		setVerticalScrollBar(this.verticalBar);
		updateSize();
	}

	// keeps room for five more cells beyond the visible area
	protected void updateSize() {
		Rectangle rect = this.canvas.getVisibleRect();
		// The canvas extends five default column widths past the right edge of the visible area
		// and five default row heights past its bottom. The same size becomes the preferred size,
		// so the viewport lays out with it.
		this.canvas.setSize(new Dimension(rect.x + rect.width
				+ getDesign().toPixels(CellGrid.defaultColumnWidth) * 5, rect.y + rect.height
				+ getDesign().toPixels(CellGrid.defaultRowHeight) * 5));
		this.canvas.setPreferredSize(this.canvas.getSize());
		// The rulers take the canvas's height and width, so they scroll in step with the grid.
		this.rowHeader.setPreferredSize(
				new Dimension(this.rowHeader.getRulerWidth(), this.canvas.getSize().height));
		this.columnHeader.setPreferredSize(
				new Dimension(this.canvas.getSize().width, this.columnHeader.getSelection()));
		this.rowHeader.setSize(this.rowHeader.getPreferredSize());
		this.columnHeader.setSize(this.columnHeader.getPreferredSize());
	}

	// grows the scroll range once the bar reaches its end
	protected void onHorizontalScroll() {
		// The end is detected when the value plus the bar's width equals the maximum exactly. The
		// maximum then grows by five default column widths, converted to pixels.
		if (this.horizontalBar.getValue() + this.horizontalBar.getWidth() == this.horizontalBar.getMaximum()) {
			this.horizontalBar.setMaximum(this.horizontalBar.getMaximum()
					+ getDesign().toPixels(CellGrid.defaultColumnWidth) * 5);
			updateSize();
		}
	}

	protected void onVerticalScroll() {
		if (this.verticalBar.getValue() + this.verticalBar.getHeight() == this.verticalBar.getMaximum()) {
			this.verticalBar.setMaximum(this.verticalBar.getMaximum()
					+ getDesign().toPixels(CellGrid.defaultRowHeight) * 5);
			updateSize();
		}
	}

	public QueryItem getSelection() {
		return this.selectionHandler.rebuildElement();
	}
}
