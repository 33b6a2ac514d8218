/*
 * Turns each page into a grid for subclasses, which override the empty hooks. Per page it collects
 * every element with its scaled edges, from top-level text lines, the page box's tables and its
 * other children, recursing into non-plain blocks and table cells; the distinct edges become grid
 * lines, and each element's edges are matched to grid indices. Hooks fire per page as onPageStart,
 * onGridSize, onRowStep per column, onColStep per row, then per element onCell (or onCell per
 * covered cell plus onGridCell), onCellText and onBlockSpan as they apply, and onPageEnd;
 * onLayoutDone closes the run.
 */
package com.obdatix.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class PageLayouter extends PrintState {
	public PageLayouter(XDoc doc) {
		super(doc, false, false);
	}

	/**
	 * All text measuring in this class goes through this one shared Graphics2D.
	 */
	private Graphics2D graphics() {
		return DocConstants.measureGraphics;
	}

	protected void onPageStart(int pageNo) {
	}

	/**
	 * The counts are the grid's rows and columns: the steps between its lines, from 0 on.
	 */
	protected void onGridSize(int rowCount, int colCount) {
	}

	/**
	 * Called once per grid column with its index and its width, the gap between neighbouring
	 * vertical grid lines.
	 */
	protected void onRowStep(int col, int width) {
	}

	protected void onColStep(int row, int height) {
	}

	/**
	 * Receives the merged range of one element with inclusive ends: the last covered row and
	 * column, not one past them.
	 */
	protected void onGridCell(int rowFrom, int colFrom, int rowTo, int colTo) {
	}

	protected void onCell(Element2 elem, int row, int col) {
	}

	protected void onCellText(Element2 elem, int row, int col, String text) {
	}

	/**
	 * bounds holds grid indices: x and y are the first column and row, width and height one past
	 * the last. The same Rectangle is reused for every element, so an override that keeps it must
	 * copy it.
	 */
	protected void onBlockSpan(Element2 box, Rectangle bounds) throws Exception {
	}

	protected void onPageEnd(int pageNo) {
	}

	protected void onLayoutDone() {
	}

	public void layoutPages() throws Exception {
		HashSet stepsX = new HashSet();
		HashSet stepsY = new HashSet();
		ArrayList stepsXList = new ArrayList();
		ArrayList stepsYList = new ArrayList();
		// pairs of element and its bounds; width and height of the bounds hold the right and bottom edges
		ArrayList list = new ArrayList();
		// doc.viewPageNo is 1-based, while the hooks get the 0-based index.
		for (int i = 0; i < doc.pageCount; i++) {
			doc.viewPageNo = i + 1;
			onPageStart(i);

			stepsX.clear();
			stepsY.clear();
			stepsXList.clear();
			stepsYList.clear();
			list.clear();

			Element2 box = (Element2) pages.get(i);
			ArrayList lines = getPageLines(i);
			int top = 0;
			for (int j = 0; j < lines.size(); j++) {
				TextLine line = (TextLine) lines.get(j);
				// A centred or right-aligned line starts where Element2.paintShape draws it.
				String align = line.align.length() > 0 ? line.align : box.align;
				// Example: box width 600, line width 400 and align center give room 200, so the
				// line starts at line.x + 100; right gives line.x + 200.
				int room = box.getBoxBounds().width - line.width;
				int left = line.x + (align.equals("center") ? room / 2 : align.equals("right") ? room : 0);

				for (int k = 0; k < line.items.size(); k++) {
					Object child = line.items.get(k);
					if (child instanceof TextElement) {
						Rectangle2D text = ((TextElement) child).measure(graphics());

						// Each text run is wrapped in a temporary Element2 holding a Paragraph2
						// with just that run, which makes it a plain block, so it becomes one cell
						// whose text reaches onCellText.
						Element2 tmpElem = new Element2(doc);
						tmpElem.x = left;
						tmpElem.y = line.y;
						// Top-level text cells are 20% wider than measured, and the cursor
						// advances by the cell's width. A 100-wide run gives a 120-wide cell,
						// and the next run starts at +120.
						tmpElem.width = (int) (text.getWidth() * 1.2);
						tmpElem.height = (int) text.getHeight() ;
						tmpElem.lineColor = null;
						tmpElem.href = ((TextElement) child).href;
						Paragraph2 tmpPara = new Paragraph2(doc);
						tmpPara.children.add(child);
						tmpElem.children.add(tmpPara);

						left += tmpElem.width;
						collectBlock(list, stepsX, stepsY, tmpElem);
					} else if (child instanceof Element2) {
						// An inline element is placed by overwriting its own x and y, so the
						// document element itself is moved.
						Element2 tmpElem = (Element2) child;
						tmpElem.x = left;
						tmpElem.y = line.y;
						left += tmpElem.width;

						collectBlock(list, stepsX, stepsY, tmpElem);
					}
				}
			}

			// Tables keep only rows inside a window that runs from the page top to the printable
			// height, expressed in the table's own coordinates; other children are collected with
			// their subtree.
			for (int j = 0; j < box.children.size(); j++) {
				if (box.children.get(j) instanceof QueryItem) {
					Element2 ele = (Element2) box.children.get(j);
					int printHeight = doc.getPaper().getPrintHeight();
					collectTable(list, stepsX, stepsY, ele, 0, 0, -doc.intScale(ele.y), printHeight);
				} else if (box.children.get(j) instanceof Element2) {
					collectFlow(list, stepsX, stepsY, (Element2) box.children.get(j), 0, 0);
				}
			}

			stepsXList.addAll(stepsX);
			stepsYList.addAll(stepsY);
			Collections.sort(stepsXList);
			Collections.sort(stepsYList);

			int xx = 0;
			// A grid always starts at 0 so the first column and row begin at the page origin:
			// steps {10, 50} become [0, 10, 50], two columns. With no elements both lists stay
			// empty and onGridSize gets 0, 0.
			if (stepsXList.size() > 0 && !stepsXList.get(0).equals(new Integer(0))) {
				stepsXList.add(0, new Integer(0));
			}
			if (stepsYList.size() > 0 && !stepsYList.get(0).equals(new Integer(0))) {
				stepsYList.add(0, new Integer(0));
			}
			onGridSize(Math.max(stepsYList.size() - 1, 0), Math.max(stepsXList.size() - 1, 0));
			// Example: steps [0, 10, 50] give onRowStep(0, 10) and onRowStep(1, 40).
			for (int j = 0; j < stepsXList.size(); j++) {
				if (j > 0) {
					onRowStep(j - 1, ((Integer) stepsXList.get(j)).intValue() - xx);
				}
				xx = ((Integer) stepsXList.get(j)).intValue();
			}
			int yy = 0;
			for (int j = 0; j < stepsYList.size(); j++) {
				if (j > 0) {
					onColStep(j - 1, ((Integer) stepsYList.get(j)).intValue() - yy);
				}
				yy = ((Integer) stepsYList.get(j)).intValue();
			}

			Rectangle block = new Rectangle();
			for (int j = 0; j < list.size(); j += 2) {
				Element2 tmpElem = (Element2) list.get(j);
				Rectangle bounds = (Rectangle) list.get(j + 1);

				// Because the steps are sorted, the start edge is matched before the end edge,
				// where the loop stops. Bounds from 10 to 50 against steps [0, 10, 30, 50] give
				// block.x 1 and block.width 3, covering columns 1 and 2.
				for (int k = 0; k < stepsXList.size(); k++) {
					if (bounds.x == ((Integer) stepsXList.get(k)).intValue()) {
						block.x = k;
					}
					if (bounds.width == ((Integer) stepsXList.get(k)).intValue()) {
						block.width = k;
						break;
					}
				}

				for (int k = 0; k < stepsYList.size(); k++) {
					if (bounds.y == ((Integer) stepsYList.get(k)).intValue()) {
						block.y = k;
					}
					if (bounds.height == ((Integer) stepsYList.get(k)).intValue()) {
						block.height = k;
						break;
					}
				}

				// An element is merged over several cells only if it covers more than one step in
				// a direction, has no Control child and is a plain block; otherwise it is reported
				// at its top-left cell alone.
				boolean span = false;
				if (block.width - block.x > 1 || block.height - block.y > 1) {
					span = true;
					for (int k = 0; k < tmpElem.children.size(); k++) {
						if (tmpElem.children.get(k) instanceof Control) {
							span = false;
							break;
						}
					}
				}
				if (span && ! isPlainBlock(tmpElem)) {
					span = false;
				}

				if (span) {
					// Every covered cell gets onCell before onGridCell reports the range with
					// inclusive ends, so block.x 1 and block.width 3 pass columns 1 to 2.
					for (int r = block.y; r < block.height; r++) {
						for (int c = block.x; c < block.width; c++) {
							onCell(tmpElem, r, c);
						}
					}
					onGridCell(block.y, (short) block.x, block.height - 1, (short) (block.width - 1));
				} else {
					onCell(tmpElem, block.y, block.x);
				}

				if (isPlainBlock(tmpElem)) {
					String text = DocEngine.expandPageTokens(tmpElem.getText(), doc);
					onCellText(tmpElem, block.y, block.x, text);
				}

				// Besides its cell, each graphic element kind and any element with a fill image, a
				// gradient fill, a link or a tooltip is also reported through onBlockSpan with its
				// grid rectangle.
				if (tmpElem instanceof ImageElement 
						|| tmpElem instanceof ChartElement
						|| tmpElem instanceof EllipseElement 
						|| (tmpElem instanceof ExtEleElement)
						|| tmpElem instanceof ForData
						|| tmpElem instanceof PolygonModel
						|| tmpElem instanceof PathElement2 
						|| tmpElem instanceof EleBarcode 
						|| tmpElem.fillImage.length() > 0
						|| (tmpElem.fillColor != null && tmpElem.gradient != 0)
						|| tmpElem.href.length() > 0
						|| tmpElem.tooltip.length() > 0) 
						{
					onBlockSpan(tmpElem, block);
				} 
			}

			onPageEnd(i);
		}

		onLayoutDone();
	}

	private void collectBlock(ArrayList list, HashSet stepsX, HashSet stepsY, Element2 block) {
		collectFlow(list, stepsX, stepsY, block, 0, 0);
	}

	/**
	 * Gives a cell's rectangle in unscaled table units: the origin sums the rows and columns
	 * before it, the size sums those it spans, clipped at the table's edge. With row heights [20,
	 * 30, 40], a cell in row 1 with rowSpan 3 gets y 20 and height 70.
	 */
	private Rectangle cellRect(int[] rowHeight, int[] colWidth, TableCell2[][] cells, int i, int j) {
		Rectangle rect = new Rectangle();
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		for (int r = 0; r < i; r++) {
			y += rowHeight[r];
		}
		for (int c = 0; c < j; c++) {
			x += colWidth[c];
		}
		for (int k = 0; k < cells[i][j].rowSpan; k++) {
			if (i + k < rowHeight.length)
				h += rowHeight[i + k];
		}
		for (int k = 0; k < cells[i][j].colSpan; k++) {
			if (j + k < colWidth.length)
				w += colWidth[j + k];
		}
		rect.setFrame(x, y, w, h);
		return rect;
	}

	/**
	 * Like the table branch of collectFlow, but keeps only rows inside a vertical window. Row
	 * heights and column widths are comma-separated integers; any other entry makes
	 * Integer.parseInt throw, which ends layoutPages.
	 */
	private void collectTable(ArrayList list, HashSet stepsX, HashSet stepsY, Element2 table, int offX, int offY, int top, int bottom) {
		QueryItem tab = (QueryItem) table;
		int tabLeft = offX + doc.intScale(tab.x);
		int tabTop = offY + doc.intScale(tab.y);
		String[] rowHeightStr = tab.rowHeights.split(",");
		String[] colWidthStr = tab.columnWidths.split(",");
		int[] rowHeight = new int[rowHeightStr.length];
		int[] colWidth = new int[colWidthStr.length];
		for (int i = 0; i < rowHeight.length; i++) {
			rowHeight[i] = Integer.parseInt(rowHeightStr[i]);
		}
		for (int j = 0; j < colWidth.length; j++) {
			colWidth[j] = Integer.parseInt(colWidthStr[j]);
		}

		TableCell2[][] cells = new TableCell2[rowHeight.length][colWidth.length];
		for (int i = 0; i < tab.children.size(); i++) {
			TableCell2 cell = (TableCell2) tab.children.get(i);
			// Cells whose row or column lies past the declared sizes are dropped; positions with
			// no cell, such as those under a span, stay null and are skipped.
			if (cell.row < rowHeight.length && cell.col < colWidth.length) {
				cells[cell.row][cell.col] = cell;
			}
		}

		int y = 0;
		// Row tops are scaled and measured from the table's top. With top -50 and bottom 1000, the
		// window is -50 to 950, so rows of scaled height 400 keep row 0 (0 to 400) and row 1 (400
		// to 800) but drop row 2 (800 to 1200).
		for (int i = 0; i < rowHeight.length; i++) {
			// only rows that lie wholly inside the visible range are collected
			if (y < top || y + doc.intScale(rowHeight[i]) > top + bottom) {
				y += doc.intScale(rowHeight[i]);
				continue;
			}
			for (int j = 0; j < colWidth.length; j++) {
				if (cells[i][j] == null)
					continue;

				Rectangle cellRect = cellRect(rowHeight, colWidth, cells, i, j);
				// Right and bottom edges scale the summed unscaled edge, not the scaled width, so
				// neighbouring cells land on exactly the same grid line.
				Rectangle bounds = new Rectangle( doc.intScale(cellRect.x) + tabLeft, doc.intScale(cellRect.y) + tabTop, doc.intScale(cellRect.x + cellRect.width) + tabLeft, doc.intScale(cellRect.y+ cellRect.height) + tabTop);

				stepsX.add(new Integer(bounds.x));
				stepsX.add(new Integer(bounds.width));
				stepsY.add(new Integer(bounds.y));
				stepsY.add(new Integer(bounds.height));

				list.add(cells[i][j]);
				list.add(bounds);
			}
			y += doc.intScale(rowHeight[i]);
		}
	}

	/**
	 * Tables add one entry per cell across all rows. Any other element with positive width and
	 * height adds itself, then, unless plain, its laid-out lines, then its Element2 children,
	 * nested ones offset by its scaled top-left; a zero-sized element is skipped with its whole
	 * subtree.
	 */
	private void collectFlow(ArrayList list, HashSet stepsX, HashSet stepsY, Element2 flow, int offX, int offY) {
		if (flow instanceof QueryItem) {
			QueryItem tab = (QueryItem) flow;
			int tabLeft = offX + doc.intScale(tab.x);
			int tabTop = offY + doc.intScale(tab.y);
			String[] rowHeightStr = tab.rowHeights.split(",");
			String[] colWidthStr = tab.columnWidths.split(",");
			int[] rowHeight = new int[rowHeightStr.length];
			int[] colWidth = new int[colWidthStr.length];
			for (int i = 0; i < rowHeight.length; i++) {
				rowHeight[i] = Integer.parseInt(rowHeightStr[i]);
			}
			for (int j = 0; j < colWidth.length; j++) {
				colWidth[j] = Integer.parseInt(colWidthStr[j]);
			}

			TableCell2[][] cells = new TableCell2[rowHeight.length][colWidth.length];

			for (int i = 0; i < tab.children.size(); i++) {
				TableCell2 cell = (TableCell2) tab.children.get(i);
				if (cell.row < rowHeight.length && cell.col < colWidth.length) {
					cells[cell.row][cell.col] = cell;
				}
			}

			for (int i = 0; i < rowHeight.length; i++) {
				for (int j = 0; j < colWidth.length; j++) {
					if (cells[i][j] == null)
						continue;

					Rectangle cellRect = cellRect(rowHeight, colWidth, cells, i, j);
					Rectangle bounds = new Rectangle( doc.intScale(cellRect.x) + tabLeft, doc.intScale(cellRect.y) + tabTop, doc.intScale(cellRect.x + cellRect.width) + tabLeft, doc.intScale(cellRect.y+ cellRect.height) + tabTop);

					stepsX.add(new Integer(bounds.x));
					stepsX.add(new Integer(bounds.width));
					stepsY.add(new Integer(bounds.y));
					stepsY.add(new Integer(bounds.height));

					list.add(cells[i][j]);
					list.add(bounds);
				}
			}

		} else {
			if (flow.width > 0 && flow.height > 0) {

				Rectangle bounds = new Rectangle(doc.intScale(flow.x) + offX, doc.intScale(flow.y) + offY, doc.intScale(flow.x + flow.width) + offX, doc.intScale(flow.y+ flow.height) + offY);

				stepsX.add(new Integer(bounds.x));
				stepsX.add(new Integer(bounds.width));
				stepsY.add(new Integer(bounds.y));
				stepsY.add(new Integer(bounds.height));

				int beginLeft = bounds.x;
				int beginTop = bounds.y;

				list.add(flow);
				list.add(bounds);

				if (!isPlainBlock(flow)) {
					// Text runs here become temporary elements as on the page, but at their
					// measured width, without the 20% widening.
					ArrayList lines = flow.layoutLines(graphics());
					int top = 0;

					for (int j = 0; j < lines.size(); j++) {
						TextLine line = (TextLine) lines.get(j);
						int left = line.x;

						for (int k = 0; k < line.items.size(); k++) {
							Object child = line.items.get(k);
							if (child instanceof TextElement) {
								Rectangle2D text = ((TextElement) child).measure(graphics());

								Element2 tmpElem = new Element2(doc);
								tmpElem.x = left;
								tmpElem.y = line.y;
								tmpElem.width = (int) (text.getWidth() );
								tmpElem.height = (int) text.getHeight() ;
								tmpElem.lineColor = null;
								tmpElem.href = ((TextElement) child).href;
								Paragraph2 tmpPara = new Paragraph2(doc);
								tmpPara.children.add(child);
								tmpElem.children.add(tmpPara);
								left += text.getWidth();

								collectFlow(list, stepsX, stepsY, tmpElem, beginLeft, beginTop);
							} else if (child instanceof Element2) {
								Element2 tmpElem = (Element2) child;
								tmpElem.x = left;
								tmpElem.y = line.y;
								left += tmpElem.width;

								collectFlow(list, stepsX, stepsY, tmpElem, beginLeft, beginTop);
							}
						}
					}
				}

				for (int i = 0; i < flow.children.size(); i++) {
					if (flow.children.get(i) instanceof Element2) {
						collectFlow(list, stepsX, stepsY, (Element2) flow.children.get(i), beginLeft, beginTop);
					}
				}
			}
		}
	}

	/**
	 * True only when the element has at least one child and every child is a Paragraph2 holding
	 * nothing but TextElements; an empty paragraph passes, and any other child kind fails the
	 * whole block.
	 */
	protected boolean isPlainBlock(Element2 blockElem) {
		for (int i = 0; i < blockElem.children.size(); i++) {
			if (blockElem.children.get(i) instanceof Paragraph2) {
				Paragraph2 par = (Paragraph2) blockElem.children.get(i);
				for (int j = 0; j < par.children.size(); j++) {
					if (!(par.children.get(j) instanceof TextElement)) {
						return false;
					}
				}
			} else {
				return false;
			}
		}

		if (blockElem.children.size() != 0) {
			return true;
		}
		return false;
	}

}
