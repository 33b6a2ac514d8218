/*
 * Edits a grid-shaped document element on a canvas: it turns the model's comma-separated row
 * heights and column widths into pixel arrays, keeps a cell matrix parallel to them, and writes
 * both back in toElement. Mouse and key listeners maintain a rectangular selection, held as
 * selectionStart and selectionEnd with x as column and y as row, and most commands (merge, insert,
 * delete, style, paste) act on that range. One cell at a time is edited by a child component that
 * startEditing creates and commitEditor folds back into the cell, which can resize its row and
 * column. Component resizes go through resizeInternal and recalcLayout, which rescale the tracks
 * to fill the component and then refresh each cell's index and frame.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.Resource;
import com.talvezo.util.ColorParser;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * 表格编辑器
 */
public class TableEditor2 extends CanvasElement {

	/**
	 * Pixel sizes, one per row; cells.length always matches this length because every insert and
	 * delete rebuilds both together.
	 */
	public int[] rowHeights;//每行的高度
	/**
	 * Pixel sizes, one per column, kept the same length as each row array in cells.
	 */
	public int[] columnWidths;//每列的宽度
	/**
	 * Indexed [row][col]; every slot is filled, including slots covered by a merge, whose
	 * mergedInto then points at the spanning top-left cell.
	 */
	public TableCell2[][] cells;//单元格数组
	/**
	 * Child component open over editingCell; null whenever editingCell is null.
	 */
	private CanvasElement editor;//单元格编辑器
	/**
	 * Document scale at the last load; paintComponent reloads the model when the document scale no
	 * longer matches it, so pixel sizes follow zoom.
	 */
	private double zoomScale = 1.0;//缩放比例
	/**
	 * Set by updateCursorForMouse when the pointer sits on an inner row or column border; drag and
	 * release then resize tracks instead of selecting cells.
	 */
	private boolean resizing = false;//是否正在调整单元格大小

	/**
	 * Top-left corner of the selection as (column, row); it is also the insertion point for rows,
	 * columns, pasted text and dropped elements.
	 */
	public Point selectionStart = new Point(0, 0);
	/**
	 * Inclusive bottom-right corner of the selection as (column, row).
	 */
	private Point selectionEnd = new Point(0, 0);

	private TableCell2 editingCell = null;//正在编辑的单元格
	/**
	 * Last count accepted by promptInsertRows, offered as the default next time.
	 */
	private int insertRowCount = 2;
	private int insertColumnCount = 2;

	/**
	 * The model is loaded after the superclass constructor, so frame and element setup from the
	 * superclass are already in place.
	 */
	public TableEditor2(DocEditor design, QueryItem item) {
		super(design, item);
		this.loadModel(item);
	}

	/**
	 * 从模型中加载
	 * 
	 * @param model
	 */
	private void loadModel(QueryItem model) {

		// A model taller than the paper is cut to half the paper height and the component resized
		// to match before the tracks are read.
		if (model.height > model.doc.getPaper().height) {//限制高度最大值
			model.height = model.doc.getPaper().height / 2;
			setSize(frame.toPixels(model.width), frame.toPixels(model.height));
		}

		// The model's layout runs before its size strings are read, and zoomScale records the
		// scale these pixel sizes are computed at.
		model.layout();
		this.element = model;
		zoomScale = getDoc().scale;
		String[] rh = model.rowHeights.split(",");
		String[] cw = model.columnWidths.split(",");
		rowHeights = new int[rh.length];
		columnWidths = new int[cw.length];
		for (int i = 0; i < rowHeights.length; i++) {
			// Entries that fail to parse fall back to 20 units for rows and 60 for columns, then
			// are converted to pixels at the current scale.
			rowHeights[i] = frame.toPixels(NumberParser.parseInt(rh[i], 20));
		}
		for (int i = 0; i < columnWidths.length; i++) {
			columnWidths[i] = frame.toPixels(NumberParser.parseInt(cw[i], 60));
		}
		cells = new TableCell2[rowHeights.length][columnWidths.length];
		// Each stored child is placed by its own row and col; a child whose position lies outside
		// the grid is dropped and its slot is filled below.
		for (int i = 0; i < model.children.size(); i++) {//载入单元格

			TableCell2 cell = (TableCell2) model.children.get(i);
			if (cell.row >= 0 && cell.row < cells.length && cell.col >= 0
					&& cell.col < cells[cell.row].length) {
				cells[cell.row][cell.col] = cell;
			}

		}
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				if (cells[i][j] == null) {
					// Slots with no stored child get an empty cell sized to its row and column in
					// pixels.
					cells[i][j] = this.createCell(columnWidths[j],
							rowHeights[i]);
				}
			}
		}
		// Track sizes are rescaled to the component size before merges are marked, and each cell
		// gets its row, col and frame.
		recalcLayout();
		//标记被合并的单元格
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				TableCell2 cell = cells[i][j];
				// Merges are derived from spans: a spanning cell marks every slot it covers,
				// itself included, then clears its own mark, so only the owner has mergedInto
				// null. Example: rowSpan 2, colSpan 2 at (1,1) marks (1,1),(1,2),(2,1),(2,2) and
				// resets (1,1).
				if (cell.mergedInto == null
						&& (cell.rowSpan > 1 || cell.colSpan > 1)) {
					for (int k = 0; k < cell.rowSpan; k++) {
						for (int g = 0; g < cell.colSpan; g++) {
							// Spans reaching past the last row or column are clipped rather than
							// indexing out of the array.
							if (i + k < rowHeights.length && j + g < columnWidths.length) {
								cells[i + k][j + g].mergedInto = cell;
							}
						}
					}
					cell.mergedInto = null;
				}
			}
		}
	}

	private TableCell2 createCell(int width, int height) {
		// Width and height are the pixel sizes passed by the caller; callers pass the track sizes
		// of the slot being filled.
		TableCell2 cell = new TableCell2(element.doc);
		cell.width = width;
		cell.height = height;
		return cell;
	}

	public void dragOver(DropTargetDragEvent arg0) {
		// While something is dragged over the table, the cell under the pointer becomes the
		// selection, and placeElement later uses that selection as the drop target.
		TableCell2 cell = this.cellAt(arg0.getLocation());
		if (cell != null) {
			this.selectCell(new Point(cell.col, cell.row));
			this.repaint();
		}
	}

	protected String getTypeName() {
		return "table2";
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;

		//Translate to 2D system coordinates
		Graphics2D dg = (Graphics2D) g.create(frame.getMargin(),
				frame.getMargin(), getWidth() - frame.getMargin() * 2 + 1,
				getHeight() - frame.getMargin() * 2 + 1);

		prepareGraphics(dg, new Rectangle(0, 0, getWidth() - frame.getMargin()
				* 2, getHeight() - frame.getMargin() * 2), frame
				.getMargin());
		dg.scale(frame.getScale(), frame.getScale());
		Shape defaultShape = element.beginPaint(dg);

		// A zoom change is detected here at paint time, and the whole grid is rebuilt from the
		// model at the new scale.
		if (getDoc().scale != zoomScale) {
			loadModel((QueryItem) element);
		}

		Color selColor = UIManager
				.getColor("Table.selectionBackground");
		if (selColor == null)
			selColor = Color.LIGHT_GRAY;

		// Same hue as the look-and-feel selection colour at alpha 128, so selected cells stay
		// readable under the overlay.
		Color bkSelColor = new Color(selColor.getRed(), selColor
				.getGreen(), selColor.getBlue(), 128);

		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				Rectangle cb = this.getCellBounds(i, j);
				cb.setLocation(cb.x + frame.getMargin(), cb.y
						+ frame.getMargin());
				// The cell being edited is drawn by the editor component below, and merged-away
				// cells are covered by their owner's larger bounds.
				if (cells[i][j].equals(editingCell)||cells[i][j].mergedInto!=null) {
					continue;
				}

				//update cell width and height
				if (cells[i][j].colSpan > 1
						&& cells[i][j].width == columnWidths[j]) {
					cells[i][j].updateBounds(this.getCellBounds(i, j));
				} else if (cells[i][j].rowSpan > 1
						&& cells[i][j].height == rowHeights[i]) {
					cells[i][j].updateBounds(this.getCellBounds(i, j));
				}

				cells[i][j].layoutContent();
				// The cell's document scale follows the frame scale before rendering, so the cell
				// content draws at the current zoom.
				cells[i][j].doc.scale = frame
						.getScale();
				if (cells[i][j].getContent() instanceof LabelElement) {
					((LabelElement) cells[i][j].getContent()).focused = false;
				}

				//渲染单元格
				if (cells[i][j].rotate == 0) {
					Graphics2D g2 = (Graphics2D) graphics.create(cb.x, cb.y,
							cb.width + 1, cb.height + 1);
					prepareGraphics(g2, cb, frame.getMargin());

					g2.scale(frame.getScale(), frame
							.getScale());
					cells[i][j].render(g2);
					g2.dispose();
				} else {
					// For a rotated cell a square with side equal to the cell's diagonal, rounded
					// up, is used so the turned cell is not clipped. Example: a 30x40 cell gives
					// side 50, origin offset by (10,5), and the rotation pivots on the square's
					// centre (25,25).
					int ic = (int) Math.ceil(Math.pow(Math
							.pow(cb.width, 2)
							+ Math.pow(cb.height, 2), 0.5));
					Graphics2D rg2 = (Graphics2D) graphics.create(cb.x
							- (ic - cb.width) / 2, cb.y
							- (ic - cb.height) / 2, ic, ic);

					AffineTransform at = AffineTransform
							.getRotateInstance(Math.toRadians(cells[i][j].rotate), ic / 2, ic / 2);

					rg2.transform(at);
					// After rotating, this shift puts the cell's own top-left at the position that
					// centres it within the square.
					rg2.translate((ic - cb.width) / 2, (ic - cb.height) / 2);

					rg2.scale(frame.getScale(),
							frame.getScale());
					cells[i][j].render(rg2);
					rg2.dispose();
				}

				// Cells bound to a data set get a direction icon at their corner, "down" for
				// direction 0 and "right" otherwise.
				if (cells[i][j].dataSet.length() > 0) {
					graphics
							.drawImage(
									Resource
											.getIcon(cells[i][j].direction == 0 ? "down"
													: "right")
											.getImage(), cb.x
											- frame.getMargin(), cb.y
											- frame.getMargin(), null);
				}
				// Label content is drawn as its input-type icon with its name beside it rather
				// than its rendered value.
				if (cells[i][j].getContent() instanceof LabelElement) {
					LabelElement fi = (LabelElement) cells[i][j].getContent();
					graphics.drawImage(Resource.getIcon(
							InputTypes.iconName(fi.type)).getImage(),
							cb.x, cb.y, null);
					graphics.setColor(Color.BLACK);
					graphics.setFont(new Font("", 0, 14));
					graphics.drawString(fi.name,
							cb.x + frame.getMargin() + 16, cb.y
									+ frame.getMargin() + 14);
				}
				if (cells[i][j].selected) {
					graphics.setColor(bkSelColor);
					graphics.fillRect(cb.x, cb.y, cb.width, cb.height);
				}

			}
		}

		// The editor is painted explicitly through a context clipped to its own bounds.
		if (editor != null) {
			if (editingCell != null) {
				Rectangle eb = editor.getBounds();
				Graphics eg = graphics.create(eb.x, eb.y, eb.width,
						eb.height);
				editor.paint(eg);
				eg.dispose();
			}
		}

		element.endPaint(dg, defaultShape);
		dg.dispose();
		// The rubber band, the table icon at the origin and the selection outline are drawn last
		// so they sit on top of the cells.
		rubberBand.draw(graphics);
		graphics.drawImage(Resource.getIcon("table2").getImage(), 0,
				0, null);

		if (selected || highlighted) {
			paintSelection(g);
		}
	}

	/**
	 * The bounds are relative to the content origin, inside the border and padding but without the
	 * frame margin. Spans are clipped at the grid edge. Example: border 1, padding 2 and a
	 * first row of 20 put row 1 at top = 23.
	 */
	public Rectangle getCellBounds(int r, int c) {
		// Spans are read from the cell stored at (r,c); for a merged-away slot that is its own
		// span, not the owner's.
		Rectangle rect = new Rectangle();
		int left = (int) element.lineWidth + element.padding;
		int top = (int) element.lineWidth + element.padding;
		int width = 0;
		int height = 0;
		for (int i = 0; i < r; i++) {
			top += rowHeights[i];
		}
		for (int i = 0; i < c; i++) {
			left += columnWidths[i];
		}

		for (int i = 0; i < cells[r][c].rowSpan; i++) {
			if (r + i < rowHeights.length) {
				height += rowHeights[r + i];
			}

		}
		for (int i = 0; i < cells[r][c].colSpan; i++) {
			if (c + i < columnWidths.length) {
				width += columnWidths[c + i];
			}
		}
		rect.setFrame(left, top, width, height);
		return rect;
	}

	protected void initListeners() {
		setLayout(null);
		setFocusable(true);
		addFocusListener(new FocusListener() {

			// The source is cast to ContainerItem, so the focused component must be one for this
			// listener to work.
			public void focusGained(FocusEvent arg0) {
				frame
						.setActiveTarget((ContainerItem) arg0.getSource());
			}

			public void focusLost(FocusEvent arg0) {

			}
		});
		rubberBand = new SelectionBox(
				this, false);//添加多组件选择框
		addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

				// A single click first takes focus if the table is not selected; right-click then
				// opens the table menu instead of selecting a cell, and a double click goes to
				// cell editing.
				if (e.getClickCount() == 1) {
					if (!selected) {
						focusOnClick(e);
					}
					if (e.getButton() == MouseEvent.BUTTON3) {//右击
						showContextMenu(e);
						return;
					} else {
						onMouseClickedAt(e.getX(), e.getY(), e);
					}
				} else if (e.getClickCount() == 2) {
					onDoubleClick(e);
				}
			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				// The right button is ignored on press and release so the context menu does not
				// disturb the selection or an open editor.
				if (e.getButton() != MouseEvent.BUTTON3) {
					onMousePressedAt(e.getX(), e.getY(), e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3) {
					onMouseReleasedAt(e.getX(), e.getY(), e);
				}
			}

		});
		addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent e) {
				onMouseDragged(e.getX(), e.getY(), e);
			}

			public void mouseMoved(MouseEvent e) {
				updateCursorForMouse(e);
			}
		});
		addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				onKeyPressed(e);

			}

			public void keyReleased(KeyEvent e) {

			}

			public void keyTyped(KeyEvent e) {
				onKeyTyped(e);
			}
		});
		// Registering this table as both drop target and drag gesture listener lets it receive
		// drops and start drags of its contents.
		new DropTarget(this, this);
		DragSource.getDefaultDragSource()
				.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	protected void showContextMenu(MouseEvent e) {
		new TableMenu(frame).show(this, e.getX(), e.getY());
	}

	protected void onKeyTyped(KeyEvent e) {

		char ch = e.getKeyChar();

		// Enter opens the selected cell for editing without passing the key on.
		if (ch == '\n') {
			this.startEditing(this.cells[selectionStart.y][selectionStart.x]);
		} else if (ch!='\t'&&!e.isControlDown()&&!e.isAltDown()&&ch!='\u001b'&&ch!='\b'&&ch!='\u007f') {
			this.startEditing(this.cells[selectionStart.y][selectionStart.x]);
			editor.onKeyTyped(e);
		}

	}

	protected void updateCursorForMouse(MouseEvent e) {
		mousePoint = new Point(e.getX(), e.getY());
		super.updateCursorForMouse(e);

		// The resize flag is recomputed on every move and stays set only while the pointer is on a
		// border found below.
		this.resizing = false;
		// Border hits are only looked for while the inherited cursor logic has chosen the text
		// cursor, which marks the pointer as inside the table content.
		if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {

			TableCell2 cell = this.cellAt(mousePoint);
			if (cell != null) {
				this.setToolTipText(cell.name);
			}

			// Borders are measured from the content origin, frame margin plus line width plus
			// padding, the same origin cellAt uses.
			int p_x = frame.getMargin() + (int) element.lineWidth
					+ element.padding;
			boolean brk = false;
			// Only inner borders are tested, stopping before the last column; a hit is within one
			// frame margin either side of the border. Example: margin 4, border at 100 means x
			// from 96 to 103.
			for (int x = 0; x < columnWidths.length - 1; x++) {
				p_x += columnWidths[x];
				if (e.getX() >= p_x - frame.getMargin()
						&& e.getX() < p_x + frame.getMargin()) {
					this.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					resizing = true;
					brk = true;
					break;
				}
			}

			// Row borders are tested only when no column border matched, so a crossing point
			// resizes the column.
			if (!brk) {
				int p_y = frame.getMargin() + (int) element.lineWidth
						+ element.padding;
				for (int y = 0; y < rowHeights.length - 1; y++) {
					p_y += rowHeights[y];
					if (e.getY() >= p_y - frame.getMargin()
							&& e.getY() < p_y + frame.getMargin()) {
						this
								.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
						resizing = true;
						return;
					}
				}
			}
		}

	}

	protected void onMouseDragged(int x, int y, MouseEvent e) {
		dragPoint = new Point(x, y);
		if (this.resizing) {

			// While resizing, the rubber band shows a preview line at the pointer; the real track
			// sizes change only on release.
			if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))) {//改变大小

				rubberBand.setShowing(true);
				rubberBand.setBounds(frame.getMargin(), frame
						.getMargin(), x - frame.getMargin(), y
						- frame.getMargin());

			} else if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {

				rubberBand.setShowing(true);
				rubberBand.setBounds(x, frame.getMargin(), 0, getHeight()
						- frame.getMargin() * 2);
			} else if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {

				rubberBand.setShowing(true);
				rubberBand.setBounds(frame.getMargin(), y, getWidth()
						- frame.getMargin() * 2, 0);
			}
		} else if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)) ||this.getCursor().equals(frame.formatPainter.brushCursor)) {

			Point start = new Point(
					mousePoint.x < x ? mousePoint.x : x,
					mousePoint.y < y ? mousePoint.y : y);
			Point end = new Point(start.x
					+ Math.abs(mousePoint.x - x), start.y
					+ Math.abs(mousePoint.y - y));
			TableCell2 startCell = this.cellAt(start);
			TableCell2 endCell = this.cellAt(end);
			// If either corner lies outside the cells, for example in the frame margin, the
			// selection is left as it was.
			if (startCell != null && endCell != null) {
				this.selectRange(
						new Point(startCell.col, startCell.row),
						new Point(endCell.col, endCell.row));
			}

		} else {

			// Any other cursor means the whole table is being moved or selected as a shape,
			// handled by the inherited selection logic.
			this.updateSelection(true, e.isControlDown());

		}
		this.repaint();
	}

	/**
	 * Every cell's selected flag is rewritten, so cells outside the new range are always cleared;
	 * the range is inclusive on both ends.
	 */
	private void selectRange(Point start, Point end) {
		this.selectionStart = start;
		this.selectionEnd = end;
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				cells[i][j].selected = (i >= start.y
						&& i <= end.y && j >= start.x && j <= end.x);
			}
		}
	}

	private void selectCell(Point pos) {
		this.selectRange(pos, new Point(pos.x, pos.y));
	}

	public boolean isTable() {

		return true;
	}

	protected void onMousePressedAt(int x, int y, MouseEvent e) {
		mousePoint = new Point(x, y);

		requestFocus();
		// An embedded table makes itself the active target on press so commands reach it rather
		// than its container.
		if (isEmbedded()) {
			frame.setActiveTarget(this);
		}
		if (!selected) {
			focusOnClick(e);
		}
		// Pressing anywhere while a cell is being edited commits that edit first, then focus comes
		// back to the table because the editor has just been removed.
		if (editingCell != null) {
			commitEditor();

			requestFocus();
		}

	}

	/**
	 * Callers must ensure a cell is being edited; editingCell and editor are both read without a
	 * null check and are both cleared at the end.
	 */
	protected void commitEditor() {
		Element2 fobj;
		// Unless the cell's body text is "cell", the editor's element replaces the cell content,
		// with its owner cleared so the cell adopts it.
		if (!editingCell.bodyText.equals("cell")) {
			fobj = (Element2) editor.toElement();
			fobj.owner = null;
			cells[editingCell.row][editingCell.col]
					.setContent(fobj);
		} else {
			editor.toElement();
		}
		// The editor leaves the component tree, and from then on paint draws the cell itself
		// again.
		remove(editor);
		floatingShapes.add(editor);
		boolean recalc = false;
		// Only an unmerged cell writes the editor size back; the editor is the cell bounds plus
		// one margin on each side, so subtracting two margins recovers the track size. Example:
		// margin 4 and an editor grown to 68x36 give column 60 and row 28.
		if (editingCell.rowSpan <= 1 && editingCell.colSpan <= 1) {
			if (rowHeights[editingCell.row] != editor.getHeight() - frame.getMargin() * 2) {
				rowHeights[editingCell.row] = editor.getHeight() - frame.getMargin() * 2;
				recalc = true;
			}
			if (columnWidths[editingCell.col] != editor.getWidth()- frame.getMargin() * 2) {
				columnWidths[editingCell.col] = editor.getWidth()- frame.getMargin() * 2;
				recalc = true;
			}
		}
		
		// recalcLayout then rescales all tracks to fill the component, so the other rows and
		// columns adjust around the new size.
		if (recalc) {
			this.recalcLayout();
		}
		editor = null;

		editingCell = null;

	}

	private void startEditing(TableCell2 cell) {
		// Re-editing the same cell only moves the existing editor; switching cells commits the
		// previous one first.
		if (this.editingCell != cell) {
			if (this.editingCell != null) {
				this.commitEditor();
			}
			this.editingCell = cell;
			this.editor = CanvasElement
					.create(frame, this.editingCell.getContent());
			// While editing, the editor is the only floating shape.
			this.floatingShapes.clear();
			this.floatingShapes.add(editor);
			this.add(editor);
			
		}
		// The editor covers the cell grown by one frame margin on each side, and commitEditor
		// relies on that padding when it reads the size back.
		Rectangle eb = this.getCellBounds(cell.row, cell.col);
		eb.width += frame.getMargin() * 2;
		eb.height += frame.getMargin() * 2;
		this.editor.setBounds(eb);
		this.editor.requestFocus();
		this.selectCell(new Point(cell.col, cell.row));
	}

	public TableCell2 cellAt(Point p) {
		// Points within two frame margins of any component edge never hit a cell, which leaves
		// room for the border and resize handles.
		if (p.x<=frame.getMargin()*2||p.y<=frame.getMargin()*2||p.x>=getWidth()-frame.getMargin()*2||p.y>=getHeight()-frame.getMargin()*2)
		{
			return null;
		}
		int x = -1;
		int y = -1;
		int curY = frame.getMargin() + (int) element.lineWidth + element.padding;

		for (int i = 0; i < rowHeights.length; i++) {
			// Rows are walked from the content origin; a point past the last row leaves y at -1
			// and the method returns null.
			if (curY + rowHeights[i] > p.y) {
				y = i;
				break;

			} else {
				curY += rowHeights[i];
			}
		}

		int curX = frame.getMargin() + (int) element.lineWidth + element.padding;
		for (int i = 0; i < columnWidths.length; i++) {
			if (curX + columnWidths[i] > p.x) {
				x = i;
				break;

			} else {
				curX += columnWidths[i];
			}
		}
		if (x >= 0 && y >= 0) {
			// A merged-away slot resolves to its owner, so callers always get the cell that spans
			// the point.
			return cells[y][x].mergedInto == null ? cells[y][x] : cells[y][x].mergedInto;
		}
		return null;
	}

	protected void onDoubleClick(MouseEvent e) {

		// Double clicks on a resize border are ignored because the cursor is not the text cursor
		// there.
		if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
			Point p = new Point(e.getX(), e.getY());
			TableCell2 cell = this.cellAt(p);
			if (cell != null) {

				this.startEditing(cell);
			}
		}

	}

	protected void onMouseReleasedAt(int x, int y, MouseEvent e) {

		dragPoint = new Point(x, y);

		// Insert state 0 means no drawing tool is armed; otherwise the release drops a new shape
		// into the cell under the pointer.
		if (frame.getInsertState() == 0) {//当前没有类型处于插入状态
			if (!resizing) {
				// Box selection without Ctrl toggles every floating shape lying wholly inside the
				// rubber band; the first shape turned on becomes the active target, and with Shift
				// held shapes outside the box keep their state.
				if (this.isBoxSelecting() && !e.isControlDown()) { //选择框
					boolean first = true;
					for (int k = 0; k < this.floatingShapes.size(); k++) {
						CanvasElement comp = (CanvasElement) floatingShapes
								.get(k);
						if (rubberBand.getBounds().contains(
								comp.getBounds())) {
							if (first && !comp.selected) {
								frame.setActiveTarget(comp);
								first = false;
							}
							comp.selected = !comp.selected;
							comp.repaint();
						} else if (!e.isShiftDown()
								&& comp.selected) {
							comp.selected = false;
							comp.repaint();
						}
					}
					frame.formatPainter.applyBrush();
				} else {//单个选择

					updateSelection(false, e.isControlDown());

					frame.refreshView();

				}
			} else if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
				int curX = frame.getMargin() + (int) element.lineWidth
						+ element.padding;

				// mousePoint still holds the press position from updateCursorForMouse, so the
				// border is located where the drag began and the drag distance is dragPoint minus
				// mousePoint.
				for (int k = 0; k < columnWidths.length; k++) {
					curX += columnWidths[k];
					if (mousePoint.x >= curX - frame.getMargin()
							&& mousePoint.x < curX + frame.getMargin()) {
						// The column left of the border gains the drag distance, rounded down to a
						// multiple of the frame margin and never below one margin. Example: margin
						// 4, width 50, drag +7 gives 57, stored as 56.
						if (columnWidths[k]
								+ dragPoint.x - mousePoint.x > frame
								.getMargin()) {
							columnWidths[k] += dragPoint.x
									- mousePoint.x;
							columnWidths[k] = columnWidths[k]
									/ frame.getMargin()
									* frame.getMargin();
						} else {
							columnWidths[k] = frame.getMargin();
						}
						// The column right of the border loses the same distance with the same
						// rounding and floor, so in the example 40 becomes 33, stored as 32; the
						// last border has no right neighbour.
						if (k + 1 < columnWidths.length)
						{
						if (columnWidths[k + 1]
								- (dragPoint.x - mousePoint.x) > frame
								.getMargin()) {
							columnWidths[k + 1] -= dragPoint.x
									- mousePoint.x;
							columnWidths[k + 1] = columnWidths[k + 1]
									/ frame.getMargin()
									* frame.getMargin();
						} else {
							columnWidths[k + 1] = frame.getMargin();
						} 
						}
						break;
					}
				}
				//recalculate cell positions and update ui
				recalcLayout();
				
				frame.refreshView();
			} else if (this.getCursor().equals(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
				int curY = frame.getMargin() + (int) element.lineWidth
						+ element.padding;

				for (int k = 0; k < rowHeights.length; k++) {
					curY += rowHeights[k];
					if (mousePoint.y >= curY - frame.getMargin()
							&& mousePoint.y < curY + frame.getMargin()) {
						// Row borders follow the same rule as columns: the row above gains the
						// drag, the row below loses it, both rounded down to multiples of the
						// margin with one margin as the floor.
						if (rowHeights[k]
								+ dragPoint.y - mousePoint.y > frame
								.getMargin()) {
							rowHeights[k] += dragPoint.y
									- mousePoint.y;
							rowHeights[k] = rowHeights[k]
									/ frame.getMargin()
									* frame.getMargin();
						} else {
							rowHeights[k] = frame.getMargin();
						}
						if (k + 1 < rowHeights.length)
						{
						if (rowHeights[k + 1]
								- (dragPoint.y - mousePoint.y) > frame
								.getMargin()) {
							rowHeights[k + 1] -= dragPoint.y
									- mousePoint.y;
							rowHeights[k + 1] = rowHeights[k + 1]
									/ frame.getMargin()
									* frame.getMargin();
						} else {
							rowHeights[k + 1] = frame.getMargin();
						}
						}
						break;
					}
				}
				//recalculate cell positions and update ui
				recalcLayout();
			
				frame.refreshView();
			}
		} else {//add new item  

			// A release outside the cells discards the armed shape rather than placing it.
			TableCell2 cell = cellAt(e.getPoint());
			if (cell!=null) {
				cell.setContent((Element2) createShapeFromTool().toElement());
			}

		}
		// The rubber band is hidden after every release, whichever branch ran.
		rubberBand.setShowing(false);
		

		repaint();
	}


	public DocNode toElement() {
		// Children are rebuilt from the grid, so the model ends with exactly rows times columns
		// cells in row-major order.
		element.children.clear();
		StringBuffer rh = new StringBuffer();
		for (int i = 0; i < rowHeights.length; i++) {
			if (rh.length() > 0) {
				rh.append(",");
			}
			// Pixel sizes are converted to units and joined with commas, the same format loadModel
			// splits.
			rh.append(frame.toUnits(rowHeights[i]));
		}
		((QueryItem) element).rowHeights = rh.toString();
		rh.setLength(0);
		for (int i = 0; i < columnWidths.length; i++) {
			if (rh.length() > 0) {
				rh.append(",");
			}
			rh.append(frame.toUnits(columnWidths[i]));
		}
		((QueryItem) element).columnWidths = rh.toString();
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				TableCell2 cell = cells[i][j];
				// Merged-away cells are saved as well; loadModel derives merges again from the
				// owners' spans.
				element.children.add(cell);
			}
		}

		return element;
	}

	private void updateCellPositions() {
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		// Each cell gets its grid index, and its frame size is the sum of the tracks it spans
		// converted to units, clipped at the grid edge; x and y accumulate the raw track sizes
		// across the row and down the grid.
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				TableCell2 cell = cells[i][j];
				cell.row = i;
				cell.col = j;
				height = 0;
				width = 0;
				for (int k = 0; k < cell.colSpan; k++) {
					if (k + j < columnWidths.length) {
						width += frame.toUnits(columnWidths[k + j]);
					}
				}
				for (int k = 0; k < cell.rowSpan; k++) {
					if (k + i < rowHeights.length) {
						height += frame.toUnits(rowHeights[k + i]);
					}
				}
				cell.setFrame(x, y, width, height);
				x += columnWidths[j];
			}
			y += rowHeights[i];
			x = 0;
		}
	}

	/**
	 * 合并或拆分单元格
	 */
	public void toggleMerge() {
		// The choice depends only on the cell at the selection start: a spanning cell is split,
		// anything else merges the selection.
		TableCell2 cell = cells[selectionStart.y][selectionStart.x];
		if (cell.rowSpan > 1 || cell.colSpan > 1) {
			splitCells();
		} else {
			mergeCells();
		}

	}

	public void mergeCells() {
		// A one-cell selection does nothing except repaint.
		if (selectionEnd.x > selectionStart.x
				|| selectionEnd.y > selectionStart.y) {
			TableCell2 cell = cells[selectionStart.y][selectionStart.x];
			// Every slot in the range, the owner included, points at the top-left cell, and then
			// the owner's own mark is cleared. Example: columns 1 to 3 in row 2 give colSpan 3 and
			// rowSpan 1.
			for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
				for (int j = selectionStart.x; j <= selectionEnd.x; j++) {
					cells[i][j].mergedInto = cell;
				}
			}
			cell.mergedInto = null;
			cell.rowSpan = selectionEnd.y - selectionStart.y + 1;
			cell.colSpan = selectionEnd.x - selectionStart.x + 1;
			// Updating positions recomputes the owner's frame from its new spans.
			updateCellPositions();

		}
		this.repaint();
	}
	public void setSelection(int row, int col, int row2, int col2) {
		// Arguments are (row, col) while selection points are (column, row); the selection is
		// swapped to the given range only for the merge and restored afterwards.
		Point startPos = selectionStart;
		Point endPos = selectionEnd;
		selectionStart = new Point(col,row);
		selectionEnd = new Point(col2,row2);
		mergeCells();
		selectionStart = startPos;
		selectionEnd = endPos;
	}
	public void splitCells() {
		TableCell2 cell = cells[selectionStart.y][selectionStart.x];
		for (int i = 0; i < cell.rowSpan; i++) {
			for (int j = 0; j < cell.colSpan; j++) {
				// Covered slots are freed by the owner's stored row and col, which
				// updateCellPositions keeps current; covered cells also lose any data set binding
				// while the owner keeps its own.
				cells[cell.row + i][cell.col + j].mergedInto = null;
				if (i > 0 || j > 0) {
					cells[cell.row + i][cell.col + j].dataSet = "";
				}
			}
		}
		cell.rowSpan = 1;
		cell.colSpan = 1;
		updateCellPositions();
		repaint();
	}

	public void insertRow() {
		insertRows(1);
		
		// After the insert, an embedded table inside a ContainerItem asks the container to lay out
		// its rows again for the new height.
		if (this.getParent() instanceof ContainerItem&&isEmbedded()) {
			((ContainerItem)this.getParent()).layoutRows();
		}

	}

	private void insertRows(int count) {
		if (count > 0) {
			TableCell2[][] oldCells = cells;
			cells = new TableCell2[cells.length + count][cells[0].length];
			// New rows go before selectionStart.y, and the rows from there on shift down by count.
			// Example: three rows, selection row 1 and count 2 put the new rows at 1 and 2 and the
			// old rows 1 and 2 at 3 and 4.
			System.arraycopy(oldCells, 0, cells, 0, selectionStart.y);
			System.arraycopy(oldCells, selectionStart.y, cells,
					selectionStart.y + count, oldCells.length - selectionStart.y);
			int[] oldRH = rowHeights;
			rowHeights = new int[rowHeights.length + count];
			System.arraycopy(oldRH, 0, rowHeights, 0, selectionStart.y);
			// oldCells.length is used as the old row count, which equals the old rowHeights
			// length.
			System.arraycopy(oldRH, selectionStart.y, rowHeights,
					selectionStart.y + count, oldCells.length - selectionStart.y);
			for (int i = 0; i < count; i++) {
				rowHeights[selectionStart.y+ i] = this.defaultRowHeight();
				for (int k = 0; k < columnWidths.length; k++) {
					cells[selectionStart.y + i][k] = this.createCell(
						columnWidths[k], rowHeights[selectionStart.y + i]);
				}
			}
			// The component grows by the default height per new row; with changed true,
			// resizeInternal skips edge adjustment and recalcLayout rescales every row
			// proportionally.
			this.resizeInternal(getX(), getY(), getWidth(), getHeight()+ this.defaultRowHeight()*count,true);
			this.repaint();
		}
	}

	public void insertRowAfter() {
		// Moving the insertion point down by one makes the new row land below the selected row,
		// and the point is put back afterwards.
		selectionStart.y++;
		this.insertRow();
		selectionStart.y--;
	}

	public void insertColumnAfter() {
		selectionStart.x++;
		this.insertColumn();
		selectionStart.x--;
	}

	public void promptInsertRows() {

		// A non-numeric entry throws from parseInt and is shown in an error dialog; the count is
		// remembered only when insertRows returned without error.
		String input = ErrorDialog.inputText(this, "插入行数",
				String.valueOf(insertRowCount));
		if (input != null) {
			try {
				this.insertRows(Integer.parseInt(input));
				insertRowCount = Integer.parseInt(input);
			} catch (Exception e) {
				ErrorDialog.show(this, e);

			}
		}

	}

	public void insertColumn() {

		this.insertColumns(1);

	}

	public void promptInsertColumns() {

		String input = ErrorDialog.inputText(this, "插入列数", String.valueOf(insertColumnCount));
		if (input != null) {
			try {
				this.insertColumns(Integer.parseInt(input));
				insertColumnCount = Integer.parseInt(input);
			} catch (Exception e) {
				ErrorDialog.show(this, e);

			}
		}

	}

	private void insertColumns(int count) {
		if (count > 0) {
			// Each row array is rebuilt, the new cells sized with the default column width and
			// their row's height, and then the widths array gets the same gap at selectionStart.x.
			for (int j = 0; j < cells.length; j++) {
				TableCell2[] oldCells = cells[j];
				cells[j] = new TableCell2[cells[j].length + count];
				System.arraycopy(oldCells, 0, cells[j], 0,
						selectionStart.x);
				System.arraycopy(oldCells, selectionStart.x, cells[j],
						selectionStart.x + count, oldCells.length - selectionStart.x);
				for (int i = 0; i < count; i++) {
					cells[j][selectionStart.x + i] = this.createCell(
							this.defaultColumnWidth(), rowHeights[j]);
				}
			}
			int[] oldCW = columnWidths;
			columnWidths = new int[columnWidths.length + count];
			System.arraycopy(oldCW, 0, columnWidths, 0,
					selectionStart.x);
			System.arraycopy(oldCW, selectionStart.x, columnWidths,
					selectionStart.x + count, oldCW.length - selectionStart.x);
			for (int i = 0; i < count; i++) {
				columnWidths[selectionStart.x+i] = this.defaultColumnWidth();
			}
			// The component widens by the default width per new column, then recalcLayout rescales
			// every column.
			this.resizeInternal(getX(), getY(), getWidth()+ this.defaultColumnWidth()*count, getHeight(),true);
			this.repaint();
		}
	}

	/**
	 * New rows and columns take their default size from the frame's getPageSize (one cell).
	 */
	private int defaultColumnWidth() {

		return frame.getPageSize().width;
	} 
	private int defaultRowHeight() {

		return frame.getPageSize().height;
	}

	public void deleteRows() {
		TableCell2[][] oldCells = cells;
		// Rows selectionStart.y through selectionEnd.y inclusive are removed and later rows move
		// up. Example: five rows with rows 1 to 2 selected leave old rows 0, 3 and 4.
		cells = new TableCell2[oldCells.length
				- (selectionEnd.y - selectionStart.y) - 1][oldCells[0].length];
		System.arraycopy(oldCells, 0, cells, 0, selectionStart.y);
		System.arraycopy(oldCells, selectionEnd.y + 1, cells,
				selectionStart.y, oldCells.length - selectionEnd.y - 1);
		int[] oldRH = rowHeights;
		rowHeights = new int[oldCells.length
				- (selectionEnd.y - selectionStart.y) - 1];
		System.arraycopy(oldRH, 0, rowHeights, 0, selectionStart.y);
		// The component shrinks by exactly the heights of the removed rows.
		int newHeight = this.getHeight();
		for (int i=selectionStart.y;i<=selectionEnd.y;i++) {
			newHeight -= oldRH[i];
		}
		System.arraycopy(oldRH, selectionEnd.y + 1, rowHeights,
				selectionStart.y, oldCells.length - selectionEnd.y - 1);
		// Deleting every row leaves one fresh row at the default height, and the component height
		// becomes that row's height.
		if (cells.length == 0) {
			rowHeights = new int[]{this.defaultRowHeight()};
			cells = new TableCell2[1][columnWidths.length];
			for (int i = 0; i < columnWidths.length; i++) {
				cells[0][i] = this.createCell(
						columnWidths[i], this.defaultRowHeight());
			}
			newHeight = rowHeights[0];
		}
		// The selection collapses to its start corner because its old end may no longer exist.
		selectionEnd.setLocation(selectionStart);
		this.resizeInternal(getX(), getY(), getWidth(),newHeight,true);
		if (this.getParent() instanceof ContainerItem&& isEmbedded()) {
			((ContainerItem) this.getParent()).layoutRows();
		}
		this.repaint();

	}

	public void deleteColumns() {
		// The new width is taken before the arrays change, as the component width minus the
		// removed columns.
		int newWidth = this.getWidth();
		for (int i=selectionStart.x;i<=selectionEnd.x;i++) {
			newWidth -= columnWidths[i];
		}
		for (int j = 0; j < cells.length; j++) {
			TableCell2[] old = cells[j];
			cells[j] = new TableCell2[old.length
					- (selectionEnd.x - selectionStart.x) - 1];
			System.arraycopy(old, 0, cells[j], 0,
					selectionStart.x);
			System.arraycopy(old, selectionEnd.x + 1, cells[j],
					selectionStart.x, old.length - selectionEnd.x - 1);
		}
		int[] oldCW = columnWidths;
		columnWidths = new int[oldCW.length
				- (selectionEnd.x - selectionStart.x) - 1];
		System.arraycopy(oldCW, 0, columnWidths, 0,
				selectionStart.x);
		System.arraycopy(oldCW, selectionEnd.x + 1, columnWidths,
				selectionStart.x, oldCW.length - selectionEnd.x - 1);
		// Removing every column leaves one default-width column with a fresh cell in each row.
		if (cells[0].length == 0) {
			columnWidths = new int[]{this.defaultColumnWidth()};
			for (int i = 0; i < cells.length; i++) {
				cells[i] = new TableCell2[]{this.createCell(
						this.defaultColumnWidth(), rowHeights[i])};
			}
			newWidth = columnWidths[0];
		}
		selectionEnd.setLocation(selectionStart);
		this.resizeInternal(getX(), getY(), newWidth,getHeight(),true);
		
		this.repaint();
	}

	public void setCellValue(int i, int j, String value) {
		try {
			// Failures while setting the text, such as an index outside the grid, are swallowed
			// and leave the cell unchanged.
			Element2.setText(this.cells[i][j].getContent(), value);
		} catch (Exception ex) {
		}
	}
	
	
	public CanvasElement findCell(String name) {
		// Cells are searched row by row and the first one whose name matches is returned wrapped
		// in a DataItem; no match returns null.
		for (int i = 0; i < rowHeights.length; i++) {
			for (int j = 0; j < columnWidths.length; j++) {
				TableCell2 cell = cells[i][j];
				if (cell.name.equals(name)) {
					return new DataItem(this.frame, cell);
				}
				
			}
		}
		return null;
	}


	/**
	 * 改变选择的图形的填充色
	 * 
	 * @param color
	 *          color
	 */
	public void setFillColor(String color) {
		// The outer loop runs over columns and the inner one over rows, and the attribute goes on
		// each selected cell itself rather than its content.
		for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
			for (int j = selectionStart.y; j <= selectionEnd.y; j++) {
				cells[j][i].setAttribute("fillColor", color);
			}
		}
	}

	public void copySelection() {
		DocTransferable.copyToClipboard(this.extractSelection(this.getDoc()));
	}

	/**
	 * Cutting here only clears the cell contents; deleteSelection is the path that copies to the
	 * clipboard first.
	 */
	protected void cutSelection() {
		this.clearContents();

	}
	
	public Element2 extractSelection(XDoc doc) {
		QueryItem item = new QueryItem(doc);
		StringBuffer rh = new StringBuffer();
		StringBuffer cw = new StringBuffer();
		int width = 0;
		int height = 0;
		// Row and column sizes of the selection are converted to units, joined with commas and
		// summed into the item's total height and width.
		for (int i=selectionStart.y;i<=selectionEnd.y;i++) {
			if (i>selectionStart.y) {
				rh.append(",");
			}
			rh.append(frame.toUnits(rowHeights[i]));
			height += frame.toUnits(rowHeights[i]);
		}
		for (int j=selectionStart.x;j<=selectionEnd.x;j++) {
			if (j>selectionStart.x) {
				cw.append(",");
			}
			cw.append(frame.toUnits(columnWidths[j]));
			width += frame.toUnits(columnWidths[j]);
		}
		item.width = width;
		item.height = height;
		item.rowHeights = rh.toString();
		item.columnWidths = cw.toString();
		StringBuffer buf = new StringBuffer();
		for (int i=selectionStart.y;i<=selectionEnd.y;i++) {
			if (i>selectionStart.y) {
				buf.append("\r\n");
			}
			for (int j=selectionStart.x;j<=selectionEnd.x;j++) {
				if (j>selectionStart.x) {
					buf.append("\t");
				}
				buf.append(cells[i][j].toString());
				try {
					// Each selected cell's content is deep-copied into a new cell positioned
					// relative to the selection's corner; a cell whose copy fails is left out of
					// the extracted table.
					TableCell2 purecell = new TableCell2((Element2)DocNode.copyTree(getDoc(),cells[i][j].getContent()));
					purecell.row = i - selectionStart.y;
					purecell.col = j - selectionStart.x;
					item.children.add(purecell);
				} catch (HgException e) {					
				}
				
			}
		}
		// The extracted table is wrapped in a white container element sized to the table plus a
		// frame margin on each side, and that container is what gets returned.
		CanvasElement elem = new CanvasElement(frame, new Element2(new XDoc()));
		elem.paragraphs.clear();
		elem.setSize(frame.toPixels(width)+frame.getMargin()*2, frame.toPixels(height)+frame.getMargin()*2);
		elem.element.fillColor = Color.WHITE;
		Element2 el = (Element2)elem.toElement();
		el.children.add(item);
		
		return el;
	}
	
	public CanvasElement toElement(XDoc paragraph, boolean addPara, boolean noFocus) {
		return CanvasElement.create(frame,this.extractSelection(paragraph));
	}


	protected void onMouseClickedAt(int x, int y, MouseEvent event) {
		Point p = new Point(event.getX(), event.getY());
		TableCell2 cell = this.cellAt(p);
		// A click on no cell collapses the selection to (0,0) and clears that cell's flag, which
		// makes hasMultiSelection false.
		if (cell == null) {
			this.selectCell(new Point(0, 0));
			cells[0][0].selected = false;
		} else if (isInSelection(cell)) {
			this.startEditing(cell);					
		} else {
			this.selectCell(new Point(cell.col, cell.row));
			this.frame.propertyView.refreshProperties(
					cells[cell.row][cell.col]
							.getContent());
		}
	}
	
	private boolean isInSelection(TableCell2 cell) {
		if (cell.col >= this.selectionStart.x && cell.col <= this.selectionEnd.x && cell.row >= this.selectionStart.y && cell.row <= this.selectionEnd.y) {
			return true;
		} else {
			return false;
		}
	}

	public void clearContents() {

		// With a selection, each cell in range loses its text and data set binding; without one
		// the request goes to the parent container, which must be a ContainerItem.
		if (this.hasMultiSelection()) {
			for (int i = selectionStart.y; i <= selectionEnd.y; i++) {
				for (int j = selectionStart.x; j <= selectionEnd.x; j++) {
					Element2.setText(cells[i][j].getContent(), "");
					cells[i][j].dataSet = "";
						
				}
			}
			this.repaint();
		} else {
			((ContainerItem) super.getParent()).deleteSelection();
		}
	
	}

	public void deleteSelection() {
		// The selection is copied to the clipboard before its contents are cleared.
		this.copySelection();
		this.clearContents();
	}

	public void paste2() {
		// Clipboard contents are pasted through the inherited transfer handling at point (0,0).
		this.pasteTransfer(Toolkit.getDefaultToolkit()
				.getSystemClipboard().getContents(null), new Point(0, 0));
		this.repaint();
	}

	protected void pasteText(String cont) {
		String rows[] = cont.split("\n");
		// Rows are split on newline and the table grows downward so every pasted line has a row
		// starting at the selection.
		this.ensureRows(selectionStart.y+rows.length);
		String mark = "\t";
		// The separator is chosen from the first line alone: a comma after position 0 wins, then a
		// space, otherwise tab. Example: "a,b\nc,d" at (0,0) fills a 2x2 block.
		if (rows[0].indexOf(",")>0) {
			mark = ",";
		} else if (rows[0].indexOf(" ")>0) {
			mark = " ";
		}
		for (int i = 0; i < rows.length; i++) {
			String[] items;
			// A line wrapped in "{%" and "%}" is treated as one expression and stays in a single
			// cell.
			if (rows[i].startsWith("{%")&&rows[i].endsWith("%}")) {
				items = new String[] {rows[i]};
			} else {
				items = rows[i].split(mark);
			}
			
			// Columns are grown per line, so the longest line decides the final width.
			this.ensureColumns(selectionStart.x+items.length);
			for (int j = 0; j < items.length; j++) {//column
				try {
					Element2.setText(cells[selectionStart.y+i][selectionStart.x+j], items[j]);
				} catch (Exception ex) {
				}
			}
			
		}
	}
	
	/**
	 * Rows are appended at the end by moving the insertion point to the row count for the insert,
	 * then restoring the caller's selection row.
	 */
	public void ensureRows(int rowCount) {
		
		if (rowCount > this.rowHeights.length) {
			int row = selectionStart.y;
			selectionStart.y = this.rowHeights.length;
			this.insertRows(rowCount - this.rowHeights.length);
			selectionStart.y = row;
		}
	}
	
	public void ensureColumns(int colCount) {
		
		if (colCount > this.columnWidths.length) {
			int col = selectionStart.x;
			selectionStart.x = this.columnWidths.length;
			this.insertColumns(colCount - this.columnWidths.length);
			selectionStart.x = col;
		}
	}

	public void selectAll() {
		this.selectRange(new Point(0, 0), new Point(columnWidths.length - 1,
				rowHeights.length - 1));
		this.repaint();

	}

	protected void onKeyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		// Navigation keys always leave a single selected cell and stop at the grid edges; Home and
		// End jump to the first and last column of the current row.
		if (code==KeyEvent.VK_LEFT||code==KeyEvent.VK_RIGHT||code==KeyEvent.VK_UP||code==KeyEvent.VK_DOWN
				||code==KeyEvent.VK_HOME||code==KeyEvent.VK_END) {
		if (code == KeyEvent.VK_LEFT) {
			if (selectionStart.x > 0) {
				this.selectCell(new Point(selectionStart.x - 1,selectionStart.y));
			}
		} else if (code == KeyEvent.VK_RIGHT) {
			if (selectionStart.x < this.columnWidths.length - 1) {
				this.selectCell(new Point(selectionStart.x + 1,selectionStart.y));
			}
		} else if (code == KeyEvent.VK_UP) {
			if (selectionStart.y > 0) {
				this.selectCell(new Point(selectionStart.x,selectionStart.y - 1));
			}
		} else if (code == KeyEvent.VK_DOWN) {
			if (selectionStart.y < this.rowHeights.length - 1) {
				this.selectCell(new Point(selectionStart.x,selectionStart.y + 1));
			}
		}  else if (code == KeyEvent.VK_HOME) {
			
				this.selectCell(new Point(0,selectionStart.y));
			
		} else if (code == KeyEvent.VK_END) {
			
				this.selectCell(new Point(this.columnWidths.length - 1,selectionStart.y));
			
		}
		
		this.repaint();
		} else if (code == KeyEvent.VK_BACK_SPACE) {
			cutSelection();
			repaint();
		} else if (code == KeyEvent.VK_DELETE) {
			// Ctrl+Delete cuts the whole table through its parent, which must be a ContainerItem;
			// plain Delete and Backspace only clear cell contents.
			if (e.isControlDown()) {
				((ContainerItem) this.getParent()).cut();
			} else {
				cutSelection();
			}
		}
		
	}

	public void setProperty(String fieldName, Object fieldValue) {
		// Properties go to the table itself unless it is the active target and has a cell
		// selection; then they become attributes of each selected cell.
		if (!(this.frame.getActiveTarget()
				.equals(this) && this.hasMultiSelection())) {
			super.setProperty(fieldName, fieldValue);
		} else {
			for (int i = selectionStart.x; i <= selectionEnd.x; i++) {
				for (int j = selectionStart.y; j <= selectionEnd.y; j++) {
					TableCell2 cell = cells[j][i];
					// "lineWeight" is stored on cells as "weight"; because fieldName is
					// reassigned, the mapping holds for every later cell in the loop as well.
					if (fieldName.equals("lineWeight")) {
						fieldName = "weight";
					}
					// The translate pseudo-property wraps a cell's plain text in a t() template
					// call; empty text and text already starting with "{%" are left alone.
					if (fieldName.equals("$translate$")) {
						String txt = cell.toString();
						if (txt.length()>0&&!txt.startsWith("{%")) {
							Element2.setText(cell, "{%t('"+txt+"')%}");
						}	
					} else {					
					String value;
					// Values become strings: null becomes empty, a Color its hex form, anything
					// else toString; a leading ':' is dropped from the attribute name.
					if (fieldValue==null) {
						value = "";
					} else if (fieldValue instanceof Color) {
						value = ColorParser.toHexString((Color)fieldValue);
					} else {
						value = fieldValue.toString();
					}				
					if (fieldName.startsWith(":")) {
						fieldName = fieldName.substring(1);
					}
					
					cell.setAttribute(fieldName, value);
					}
				}
				}
		}
		repaint();
	}

	/**
	 * 应用样式
	 * 
	 */
	public void applyStyle(String id, Object value) {
		for (int i = selectionStart.y; i<=selectionEnd.y;i++) {
			for (int j = selectionStart.x; j<=selectionEnd.x;j++) {
				// Each selected cell's content goes through a temporary editor so the property is
				// applied by that content type's own setProperty, then the result replaces the
				// content with its owner cleared.
				CanvasElement comp = CanvasElement.create(frame,cells[i][j].getContent());
					comp.setProperty(id, value);
					Element2 fobj = (Element2)comp.toElement();
					fobj.owner=null;
					cells[i][j].setContent(fobj);

			}
		}
		this.repaint();
	}

	public void applyAttribute(String att, Object value) {
		for (int i = selectionStart.y; i<=selectionEnd.y;i++) {
			for (int j = selectionStart.x; j<=selectionEnd.x;j++) {
				CanvasElement comp = CanvasElement.create(frame,cells[i][j].getContent());
					comp.setProperty(att, value);
					Element2 fobj = (Element2)comp.toElement();
					fobj.owner=null;
					cells[i][j].setContent(fobj);

			}
		}
		this.repaint();
	}

	/**
	 * 是否存在多选
	 * 
	 * @return boolean
	 */
	public boolean hasMultiSelection() {

		// True whenever the selection start is off the origin or the origin cell is flagged
		// selected, so a single selected cell other than (0,0) also counts.
		return !selectionStart.equals(new Point(0, 0)) || this.cells[0][0].selected;
	}

	public Object clone() {
		try {
			// The clone gets a deep copy of the model; if copying fails it falls back to the
			// superclass clone.
			return new TableEditor2(this.frame, (QueryItem)DocNode.copyTree(getDoc(),this.element));
		} catch (HgException ex) {
			return super.clone();
		}
	}

	//导入excel
	public void importExcel() {
		JFileChooser dlg = new JFileChooser();
		dlg.setFileFilter(new ExtensionFileFilter(
				"xls", "Excel文档"));
		dlg.setDialogTitle("打开");		
			if (dlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION){
				return;
			}
		try {
			// The poi library is checked before reading, and the imported workbook replaces the
			// whole grid through loadModel; any failure is shown in an error dialog.
			ConfigUtil.checkLibrary("poi");
			loadModel(ExcelImporter.readExcelFile(getDoc(), dlg.getSelectedFile().getPath()));
		} catch (Exception e) {
			ErrorDialog.show(null, e);
		} 
	}
	
	public void dragEnter(DropTargetDragEvent dtde) {
		// Entering a drag marks the table as selected and as the active drop target so it repaints
		// highlighted.
		this.selected = true;
		this.dropActive = true;
		
		this.repaint();
	}

	protected void advanceRow() {
		// The selection moves one row down, and a row is appended if that passes the last row.
		selectionStart.y += 1;
		ensureRows(selectionStart.y+1);
	}
	
	public void dropElement(CanvasElement element, Point pos) {
		// A non-group with at most one floating shape is unwrapped: a single table is pasted cell
		// by cell, any other single shape is placed in the selected cell, and zero shapes does
		// nothing. Anything else is placed whole.
		if (element.floatingShapes.size() <= 1
				&& !(element.isGroup())) {
			if (element.floatingShapes.size()==1) {
				CanvasElement comp = (CanvasElement)element.floatingShapes.get(0);
				if (comp instanceof TableEditor2) {
					pasteTable((TableEditor2)comp);
				} else {
					placeElement(comp);
				}
			}
		} else placeElement(element);				
	}
	
	protected void pasteTable(TableEditor2 table) {
		// The grid grows so the source fits at the selection, then each source cell is deep-copied
		// over the target slot and given its new row and col; source track sizes are not carried
		// over.
		this.ensureRows(selectionStart.y + table.rowHeights.length);
		this.ensureColumns(selectionStart.x + table.columnWidths.length);
		for (int i = 0; i<table.rowHeights.length;i++) {
			for (int j = 0; j<table.columnWidths.length;j++) {
				try {
				cells[selectionStart.y+i][selectionStart.x+j] = (TableCell2)DocNode.copyTree(getDoc(),table.cells[i][j]);
				cells[selectionStart.y+i][selectionStart.x+j].row = selectionStart.y+i;
				cells[selectionStart.y+i][selectionStart.x+j].col = selectionStart.x+j;
				} catch (Exception ex) {}
			}
		}
	}
	
	protected void placeElement(CanvasElement element) {
		// A template embed opens its document by url, or adds its embedded document, instead of
		// placing anything in a cell.
		if ((element instanceof GShape)
					&& ((EmbedDocShape)element.element)
							.run.equals("__template")) {
				EmbedDocShape model = (EmbedDocShape)element.element;
				if (model.url.length()>0) {
					this.frame.openDocument(model.url,model.param, true);
				} else if (model.embeddedDoc != null) {
					this.frame.addDocument(model.embeddedDoc);
				}
				return;
		}
		Element2 fobj = (Element2) element.toElement(); 
		// A "__blank" element takes the attributes of the target cell, keeping that cell's look.
		if (element.getName().equals("__blank")) {
			fobj.setAttMap(cells[selectionStart.y][selectionStart.x].getAttMap());
		}
		// A row-set document becomes a data-bound cell carrying its filter, its row-set name as
		// the data set, and its children.
		if (fobj instanceof RowSetDocument) {
			TableCell2 linked = new TableCell2(fobj.doc, fobj.getAttMap());
			linked.dataFilter = ((RowSetDocument)fobj).filter;
			linked.dataSet = ((RowSetDocument)fobj).rowSetName;
			linked.children = fobj.children;
			linked.row = selectionStart.y;
			linked.col = selectionStart.x;
			fobj = linked;
		}
		// Any cell content, including the converted row set, takes the target cell's size,
		// position and spans so the grid geometry is unchanged.
		if (fobj instanceof TableCell2) {
			TableCell2 linked = (TableCell2)fobj;
			TableCell2 cell = cells[selectionStart.y][selectionStart.x];
			linked.x = 0;
			linked.y = 0;
			linked.width = cell.width;
			linked.height = cell.height;
			linked.col = cell.col;
			linked.colSpan = cell.colSpan;
			linked.row = cell.row;
			linked.rowSpan = cell.rowSpan;
		}
		cells[selectionStart.y][selectionStart.x].setContent(fobj);
	}

	public void drop(DropTargetDropEvent dtde) {
		this.dropActive = false;
		// The drop is accepted as a copy; for the xdata flavor it is reported complete before
		// pasting, otherwise once the paste returns.
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		DataFlavor[] flavors = dtde.getTransferable()
				.getTransferDataFlavors();
		boolean completed = false;
		Transferable tr = dtde.getTransferable();

		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i] == DragUtil.xdataFlavor) {
				dtde.getDropTargetContext().dropComplete(true);
				completed = true;
			}
		}

		this.pasteTransfer(tr, new Point(0,0));
		
		if (!completed) {
			dtde.getDropTargetContext().dropComplete(true);
		}
		this.rubberBand.setShowing(false);
		this.repaint();

	}
	public CanvasElement replaceEditor(CanvasElement editor, String type) {
		
		// The edited cell is remembered before commitEditor clears it, so editing can reopen on
		// the same cell with its new type.
		TableCell2 oldCell = editingCell;
		this.commitEditor();
		changeCellType(type);
		
		this.startEditing(oldCell);

		return null;
		
	}
	
	/**
	 * type is looked up by index in shapeTypeNames. Indexes without a branch, such as 1, produce a
	 * plain Element2. The old attributes are carried over in every case.
	 */
	public void changeCellType(String type) {
		Element2 element;
		for (int i = selectionStart.y; i<=selectionEnd.y;i++) {
			for (int j = selectionStart.x; j<=selectionEnd.x;j++) {
				Element2 cell = this.cells[i][j].getContent();
				HashMap att = cell.getAttMap();
							// Each selected cell's content is rebuilt as the type whose index in
							// shapeTypeNames matches, reusing the old attribute map; a type not in
							// the list leaves the cell unchanged.
							for (int m = 0; m < shapeTypeNames.length;m++) {
								if (shapeTypeNames[m].equals(type)) {
			
						 if (m == 0) {
							 element = new EllipseElement(getDoc(),att);
						
						} else if (m == 2) {
							element = new PolygonModel(getDoc(), att);			
							
						} else if (m == 3) {
							
							// The path type traces the old content's shape outline and closes it
							// with "Z".
							Shape shape = cell.buildShape((Graphics2D)this.getGraphics());
							Element2 path = new PathElement2(getDoc(),att);
							path.setAttribute("path", ImageUtil.toPath(shape)+"Z");
							element = path;
						} else if (m == 4) {

							element = new ForData(getDoc(), att);	
							
						} else if (m == 5) {

							element = new ConditionElement(getDoc(), att);
			
						} else if (m == 6) {

							element = new CountLoopElement(getDoc(), att);
						} else if (m == 7) {

							element = new WhileLoopBlock(getDoc(), att);
			
						} else if (m == 8) {
							element = new RowSetDocument(getDoc(),att);			
							
						} else if (m == 9) {
							
							element = new ValueProperties(getDoc(),att);			
							
						} else if (m == 10) {

							element = new GroupData(getDoc(), att);	
							
						} else if (m == 11) {

							element = new CrossTabElement(getDoc(), att);
			
						} else if (m == 12) {

							element = new DocSource(getDoc(), att);	
							
						} else if (m == 13) {

							// A query item created here starts as a 1x1 grid.
							element = new QueryItem(getDoc(), att);	
							((QueryItem)element).setGridSize(1,1);
						} else if (m == 14) {
							element = new ImageElement(getDoc(), att);	
							((ImageElement)element).src = ImageUtil.encode(Control.toImage((Control)cell));
						} else if (m == 15) {

							element = new ChartElement(getDoc(), att);	
						} else if (m == 16) {

							element = new EmbedDocShape(getDoc(), att);	
						} else if (m == 17) {

							element = new ExtEleElement(getDoc(), att);	
						} else if (m == 18) {

							element = new GShapeRef(getDoc(), att);
							((GShapeRef)element).groupName = XmlWriter.toElement(cell).asXML();							
						} else if (m == 19) {

							element = new EmbeddedTextShape(getDoc(), att);								
						} else if (m == 20) {

							element = new LabelElement(getDoc(), att);								
							// The label's name comes from the first line of the old text when that
							// is not empty.
							String c = cell.toString().trim();
							if (c.indexOf("\n")>0) {
								c = c.substring(0, c.indexOf("\n"));
							}
							if (c.length()>0) {
								element.name = c;
							}
							} else if (m == 21) {

								element = new TableCell2(getDoc(), att);
							} else if (m == 22) {

								element = new EleBarcode(getDoc(), att);
								// Barcodes default to QRCode when the zxing library is present,
								// else Code128.
								element.setAttribute("type",ConfigUtil.hasLibrary("zxing") ?"QRCode": "Code128");
							} else if (m == 23) {
								element = new DicData(getDoc(), att);
							} else if (m == 24) {
								element = new SwitchNode(getDoc(), att);
							} else if (m == 25) {
								element = new LineElement(getDoc(), att);
							} else {
							element = new Element2(getDoc(), att);
							
							}
							// Children move across for every type except labels and shape
							// references.
							if (!(element instanceof LabelElement) && !(element instanceof GShapeRef)) {
								element.children.addAll(cell.children);
							}
							cells[i][j].setContent(element);
							break;
							
							}
						}
			}
		}
		frame.refreshView();
		this.repaint();
	}
	
	public void setBounds(int x, int y, int width, int height) {
		// Outside callers resize with changed false, so the edge track next to the moved side
		// absorbs the change before rescaling.
		resizeInternal(x,y,width,height,false);
	}
	
	private void resizeInternal(int x, int y, int width, int height,boolean changed) {
		int oldWidth = getWidth();
		int oldHeight = getHeight();
		int oldX = getX();
		int oldY = getY();
		
		super.setBounds(x, y, width, height);
		// columnWidths is null while the superclass constructor runs, so the track logic is
		// skipped until loadModel has run.
		if (columnWidths != null) {
			if (!changed) {
			// A width-only change moves the last column when x is unchanged, meaning the right
			// edge moved, otherwise the first column. Example: 200 to 220 with x fixed gives
			// offset -20, so the last column grows by 20. Height works the same way with rows.
			if (oldWidth != getWidth() && oldHeight == getHeight()) {
				int offset = oldWidth - getWidth();
				if (x == oldX) {
					columnWidths[columnWidths.length-1] -= offset;				
				} else {
					columnWidths[0] -= offset;				
				}
			} else if (oldHeight != getHeight() && oldWidth == getWidth()) {
				int offset = oldHeight - getHeight();
				if (y == oldY) {
					rowHeights[rowHeights.length-1] -= offset;				
				} else {
					rowHeights[0] -= offset;				
				}
			} 		
			}
			if (oldWidth != getWidth() || oldHeight != getHeight()) {
				this.recalcLayout();
			}
		}
	}
	
	//按比例缩放行高和列宽以填满组件，最后一行/列补齐余数
	private void recalcLayout() {
		// Available space is the component minus the frame margin, padding and line width on both
		// sides.
		int height = getHeight()-frame.getMargin()*2 - this.element.padding*2 -(int)this.element.lineWidth*2;
		int width = getWidth()-frame.getMargin()*2 - this.element.padding*2 -(int)this.element.lineWidth*2;	
		int oldWidth = 0;
		int oldHeight = 0;
		int newWidth = 0;
		int newHeight = 0;
		// Tracks smaller than one frame margin are raised to it before summing, so the ratios
		// below never divide by zero while the margin is positive.
		for (int j = 0; j < columnWidths.length; j++) {
			if (columnWidths[j] < frame.getMargin()) {
				columnWidths[j] = frame.getMargin();
			}
			oldWidth += columnWidths[j];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < frame.getMargin()) {
				rowHeights[i] = frame.getMargin();
			}
			oldHeight += rowHeights[i];
		}
		// Each track is scaled by its share of the old total, then floored at one margin again.
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = (int)((double)rowHeights[i] / (double)oldHeight * height);
		}
		for (int j = 0; j < columnWidths.length; j++) {
			columnWidths[j] = (int)((double)columnWidths[j] / (double)oldWidth * width);
		}
		for (int j = 0; j < columnWidths.length; j++) {
			if (columnWidths[j] < frame.getMargin()) {
				columnWidths[j] = frame.getMargin();
			}
			newWidth += columnWidths[j];
		}
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < frame.getMargin()) {
				rowHeights[i] = frame.getMargin();
			}
			newHeight += rowHeights[i];
		}
		// The last row and column take the rounding remainder so the tracks fill the space
		// exactly. Example: three rows of 10 in 100 pixels scale to 33 each, and the last becomes
		// 34.
		rowHeights[rowHeights.length-1] += height - newHeight;
		if (rowHeights[rowHeights.length-1] < frame.getMargin()) {
			rowHeights[rowHeights.length-1] = frame.getMargin();
		}
		columnWidths[columnWidths.length-1] += width - newWidth;
		if (columnWidths[columnWidths.length-1] < frame.getMargin()) {
			columnWidths[columnWidths.length-1] = frame.getMargin();
		}
		updateCellPositions();
	}
	
	public void distributeColumns(boolean preserveWidth) {
		int width = 0;
		for (int x=selectionStart.x;x<=selectionEnd.x;x++) {
			width += columnWidths[x];
		}
		// The selected columns' total is split equally by integer division, so a remainder is
		// dropped. Example: 50 and 61 give 55 each, one pixel short of the old total.
		int colWidth = width / (selectionEnd.x - selectionStart.x+1);
		for (int x=selectionStart.x;x<=selectionEnd.x;x++) {
			columnWidths[x] = colWidth;
		}
		updateCellPositions();
		this.repaint();
	}
	public void distributeRows(boolean preserveHeight) {
		int height = 0;
		for (int y=selectionStart.y;y<=selectionEnd.y;y++) {
			height += rowHeights[y];
		}
		// Rows are split the same way; the row remainder from integer division is dropped too.
		int rowHeight = height / (selectionEnd.y - selectionStart.y+1);
		for (int y=selectionStart.y;y<=selectionEnd.y;y++) {
			rowHeights[y] = rowHeight;
		}
		updateCellPositions();
		this.repaint();
	}

	protected void pasteDocument(XDoc para, Point loc) {
		// A document holding exactly one paragraph with a single query item and no shapes is
		// pasted as table cells; anything else is copied into one element and dropped into the
		// selected cell.
		if (para.shapeList.size() == 0&&para.paraList.size()==1
				&&((Paragraph2)para.paraList.get(0)).children.size()==1
				&&((Paragraph2)para.paraList.get(0)).children.get(0) instanceof QueryItem) {
			pasteTable((TableEditor2)CanvasElement.create(frame, (Control)((Paragraph2)para.paraList.get(0)).children.get(0)));
		} else {
			Element2 elem = new Element2(para);
			elem.children.addAll(para.paraList);
			elem.children.addAll(para.shapeList);
			this.dropElement(new CanvasElement(this.frame,DocLoader.copyElement(getDoc(), elem)), loc);
		}
	}

}
