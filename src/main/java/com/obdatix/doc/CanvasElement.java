package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The canvas component of one element of the page (a box, shape, loop block, table...): a
 * ContainerItem that wraps the model element, shows its paragraphs and child shapes and writes
 * them back with toElement(). The component is the element's box grown by the editor margin on
 * every side; its location is the element position in pixels.
 * Subclasses override the hooks copy() (a new canvas over a clone of the element) and
 * getTypeName() (the insert-tool name of the element type).
 */
public class CanvasElement extends ContainerItem {
	/** The model. */
	public Element2 element;
	/** Shown and edited (front, back and style pages of a document view). */
	public boolean active = true;
	/** Set while the owner places this shape in a text row. */
	public boolean positioning = false;
	/** Set while the owner changes the bounds; the element is then not updated from them. */
	public boolean adjusting = false;
	/** Set while the bounds follow the element (refresh), so the element keeps its values. */
	public boolean suppressUpdate = false;
	public boolean selectable = true;
	public boolean showBorder = true;
	public boolean movable = true;
	public boolean drawFrame = true;
	public boolean highlighted = false;
	/** The last pointer position of a drag. */
	public Point dragPoint;
	/** The handle the drag started on (see handleAt), -1 for none. */
	private int handle = -1;
	private static final int[] HANDLE_CURSORS = { Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR,
			Cursor.NE_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR,
			Cursor.S_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.MOVE_CURSOR };
	/** Children of the element that are not edited here (kept as they are by toElement). */
	private ArrayList otherChildren = new ArrayList();

	public CanvasElement(DocEditor frame, Element2 element) {
		super(frame);
		this.element = element;
		loadContent();
		initListeners();
		refresh();
	}

	public CanvasElement(DocEditor frame, XDoc doc) {
		this(frame, new Element2(doc));
	}

	/** The element's name: insertShape tests it for "__blank", field references are built from it. */
	public String getName() {
		return element.name;
	}

	/**
	 * The canvas class of a model element; null for a control that is no element.
	 */
	public static CanvasElement create(DocEditor frame, Control c) {
		if (c instanceof TableCell2) return new DataItem(frame, (TableCell2) c);
		if (c instanceof QueryItem) return new TableEditor2(frame, (QueryItem) c);
		if (c instanceof EllipseElement) return new CloneableShape(frame, (EllipseElement) c);
		if (c instanceof LineElement) return new RotatableFrame(frame, (LineElement) c);
		if (c instanceof PolygonModel) return new PolygonItem(frame, (PolygonModel) c);
		if (c instanceof PathElement2) return new PathElement(frame, (PathElement2) c);
		if (c instanceof ConditionElement) return new ShapeDocument(frame, (ConditionElement) c);
		if (c instanceof CountLoopElement) return new TableShape(frame, (CountLoopElement) c);
		if (c instanceof WhileLoopBlock) return new WhileElement(frame, (WhileLoopBlock) c);
		if (c instanceof CrossTabElement) return new CrossTableView(frame, (CrossTabElement) c);
		if (c instanceof GroupData) return new GroupShape(frame, (GroupData) c);
		if (c instanceof DocSource) return new GroupRowSource(frame, (DocSource) c);
		if (c instanceof ValueProperties) return new CrossTableShape(frame, (ValueProperties) c);
		if (c instanceof RowSetDocument) return new TableDataSource(frame, (RowSetDocument) c);
		if (c instanceof ImageElement) return new XDocShape(frame, (ImageElement) c);
		if (c instanceof ChartElement) return new ChartDocument(frame, (ChartElement) c);
		if (c instanceof EmbedDocShape) return new GShape(frame, (EmbedDocShape) c);
		if (c instanceof ExtEleElement) return new ExtEleShape(frame, (ExtEleElement) c);
		if (c instanceof GShapeRef) return new XmlShape(frame, (GShapeRef) c);
		if (c instanceof EmbeddedTextShape) return new DictionaryEditor(frame, (EmbeddedTextShape) c);
		if (c instanceof LabelElement) return new InputTypes(frame, (LabelElement) c);
		if (c instanceof EleBarcode) return new BarcodeShape(frame, (EleBarcode) c);
		if (c instanceof DicData) return new DictionaryDoc(frame, (DicData) c);
		if (c instanceof SwitchNode) return new SwitchView(frame, (SwitchNode) c);
		if (c instanceof ForData) return new TextDataSource(frame, (ForData) c);
		if (c instanceof Element2) return new CanvasElement(frame, (Element2) c);
		return null;
	}

	/**
	 * Writes the holder's content into its element and moves the whole element tree into doc.
	 */
	public static void bindDocument(CanvasElement holder, XDoc doc) {
		holder.toElement().setDoc(doc);
		holder.element.owner = doc;
	}

	/** Paragraphs and child shapes of the element become the editable content. */
	protected void loadContent() {
		for (int i = 0; i < floatingShapes.size(); i++) {
			remove((CanvasElement) floatingShapes.get(i));
		}
		for (int i = 0; i < embeddedShapes.size(); i++) {
			remove((CanvasElement) embeddedShapes.get(i));
		}
		paragraphs.clear();
		floatingShapes.clear();
		embeddedShapes.clear();
		otherChildren.clear();
		for (int i = 0; i < element.children.size(); i++) {
			Object child = element.children.get(i);
			if (child instanceof Paragraph2) {
				TextHolder para = new TextHolder(frame, (Paragraph2) child);
				paragraphs.add(para);
				for (int j = 0; j < para.children.size(); j++) {
					if (para.children.get(j) instanceof CanvasElement) {
						embeddedShapes.add(para.children.get(j));
						add((CanvasElement) para.children.get(j));
					}
				}
			} else if (child instanceof Control && !(child instanceof TableCell2)) {
				CanvasElement shape = create(frame, (Control) child);
				if (shape != null) {
					floatingShapes.add(shape);
					add(shape);
				} else {
					otherChildren.add(child);
				}
			} else {
				otherChildren.add(child);
			}
		}
	}

	/** A single paragraph holding one empty run without open and close tags: no text content. */
	private boolean hasNoText() {
		if (paragraphs.size() != 1) {
			return paragraphs.isEmpty();
		}
		TextHolder p = (TextHolder) paragraphs.get(0);
		return p.children.isEmpty() || (p.children.size() == 1 && p.children.get(0) instanceof StyledText
				&& ((StyledText) p.children.get(0)).isEmptyRun());
	}

	/**
	 * The element with the current content: paragraphs (none while there is no text) and child
	 * shapes (with their bounds in units) replace its children, other children stay; its size
	 * follows the component.
	 */
	public DocNode toElement() {
		if (getWidth() > 0) {
			element.width = frame.toUnits(getWidth() - frame.getMargin() * 2);
			element.height = frame.toUnits(getHeight() - frame.getMargin() * 2);
		}
		element.children.clear();
		if (!hasNoText()) {
			for (int i = 0; i < paragraphs.size(); i++) {
				element.children.add(((TextHolder) paragraphs.get(i)).flush());
			}
		}
		for (int i = 0; i < floatingShapes.size(); i++) {
			CanvasElement shape = (CanvasElement) floatingShapes.get(i);
			shape.updateBounds();
			element.children.add(shape.toElement());
		}
		element.children.addAll(otherChildren);
		return element;
	}

	/** Shows another element in this component. */
	public void setContent(Element2 element) {
		this.element = element;
		loadContent();
		refresh();
	}

	/** Sets the component bounds and the content layout from the element. */
	public void refresh() {
		int m = frame.getMargin();
		boolean suppress = suppressUpdate;
		suppressUpdate = true;
		setBounds(frame.toPixels(element.x), frame.toPixels(element.y),
				frame.toPixels(element.width) + m * 2, frame.toPixels(element.height) + m * 2);
		suppressUpdate = suppress;
		for (int i = 0; i < floatingShapes.size(); i++) {
			((CanvasElement) floatingShapes.get(i)).refresh();
		}
		if (rows != null) {
			layoutRows();
		}
		repaint();
	}

	/** Writes the component bounds into the element (position and size in units). */
	public void updateBounds() {
		int m = frame.getMargin();
		element.x = frame.toUnits(getX());
		element.y = frame.toUnits(getY());
		element.width = frame.toUnits(getWidth() - m * 2);
		element.height = frame.toUnits(getHeight() - m * 2);
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (!adjusting && !positioning && !suppressUpdate && element != null && frame != null) {
			int m = frame.getMargin();
			element.width = frame.toUnits(width - m * 2);
			element.height = frame.toUnits(height - m * 2);
		}
	}

	/** Places this shape inline in a text row whose top is y. */
	public void placeInRow(int x, int y, int rowHeight) {
		positioning = true;
		setLocation(x, y);
		positioning = false;
	}

	/** A new canvas element over a clone of the element. */
	protected CanvasElement createCopy() {
		return new CanvasElement(frame, (Element2) element.clone());
	}

	/** The insert-tool name of the element type (ContainerItem.shapeTypeNames). */
	protected String getTypeName() {
		return "rectangle";
	}

	/** A copy with the same bounds and content, not selected. */
	public Object clone() {
		toElement();
		CanvasElement c = createCopy();
		// The element's clone holds its attributes only, so its text and shapes are copied here.
		try {
			for (int i = 0; i < element.children.size(); i++) {
				c.element.children.add(DocNode.copyTree(element.doc, (DocNode) element.children.get(i)));
			}
			c.loadContent();
			c.buildRows();
		} catch (HgException ex) {
			// a content that cannot be copied leaves the copy with the attributes only
		}
		c.setBounds(getBounds());
		c.selected = false;
		return c;
	}

	/** The rows (text and caret) start where the element paints its content: margin, border and padding in. */
	protected int getLeftOffset() {
		return frame.getMargin() + frame.toPixels(element.getBoxBounds().x);
	}

	protected int getTopOffset() {
		return getLeftOffset();
	}

	protected int getViewWidth() {
		return getWidth() - getLeftOffset() * 2;
	}

	/** The element's box at the margin, its size in units (callers scale it to pixels). */
	protected Shape getOutline(Graphics2D g) {
		int m = frame.getMargin();
		return new Rectangle(m, m, element.width, element.height);
	}

	public XDoc getDoc() {
		return element.doc;
	}

	/** The document of the element: what is pasted or inserted into this shape belongs to it. */
	public XDoc createDocument() {
		return element.doc;
	}

	public boolean isBehindText() {
		return "bottom".equals(element.kind);
	}

	/** A plain box holding other shapes; a "__blank" copy holder is none. */
	public boolean isGroup() {
		return getClass() == CanvasElement.class && floatingShapes.size() > 0 && !"__blank".equals(element.name);
	}

	/** Sets one attribute of the element and lays the element out again. */
	public void setProperty(String name, Object value) {
		if (name.equals("name")) {
			updateName(value == null ? "" : value.toString());
			return;
		}
		HashMap map = element.getAttMap();
		map.put(name, value == null ? "" : value.toString());
		element.setAttMap(map);
		refresh();
	}

	public void updateName(String name) {
		element.name = name;
		repaint();
	}

	/** Default SQL of a data block dropped into this one (none for a plain element). */
	public void applyDefaultSql(CanvasElement child) {
	}

	/** Colour getters give the colour as text, null for none. */
	public String getLineColor() {
		return element.lineColor == null ? null : ColorParser.toHexString(element.lineColor);
	}

	public String getFillColor() {
		return element.fillColor == null ? null : ColorParser.toHexString(element.fillColor);
	}

	public String getFillColor2() {
		return element.fillColor2 == null ? null : ColorParser.toHexString(element.fillColor2);
	}

	public double getLineWeight() {
		return element.lineWidth;
	}

	public String getDashStyle() {
		return element.dashStyle;
	}

	public String getSizeType() {
		return element.sizeMode;
	}

	public String getAlign() {
		return element.align;
	}

	public int getGradual() {
		return element.gradient;
	}

	public void setLineColor(Color c) {
		element.lineColor = c;
		repaint();
	}

	public void setFillColor(Color c) {
		element.fillColor = c;
		repaint();
	}

	public void setFillColor2(Color c) {
		element.fillColor2 = c;
		repaint();
	}

	public void setLineWeight(double w) {
		element.lineWidth = w;
		repaint();
	}

	public void setDashStyle(String s) {
		element.dashStyle = s;
		repaint();
	}

	/** The "line" attribute (line ends and decoration). */
	public void setLineStyle(String s) {
		setProperty("line", s);
	}

	public void setSizeType(String s) {
		element.sizeMode = s;
		refresh();
	}

	public void setAlign(String s) {
		element.align = s;
	}

	public void setGradual(int g) {
		element.gradient = g;
		repaint();
	}

	/** True while the rubber band is dragged open to select several shapes. */
	protected boolean isBoxSelecting() {
		return rubberBand != null && rubberBand.isShowing() && (rubberBand.width > 0 || rubberBand.height > 0);
	}

	/**
	 * Selects this shape on a click: with ctrl the selection toggles and the others stay,
	 * otherwise the other shapes of the parent are deselected.
	 */
	protected void updateSelection(boolean select, boolean ctrlDown) {
		if (ctrlDown) {
			selected = !selected;
		} else {
			if (getParent() instanceof ContainerItem) {
				((ContainerItem) getParent()).deselectOthers(this);
			}
			selected = select;
		}
		repaint();
	}

	/**
	 * The handle of ContainerItem.resizeBounds at a point: 0-7 the resize handles of paintSelection
	 * (top-left to bottom-right), 8 the rest of the margin, which moves the shape; -1 inside, and
	 * for a shape that is not a movable floating shape of its parent and for a table, whose margin
	 * and grid lines TableEditor2 handles.
	 */
	protected int handleAt(int x, int y) {
		if (!movable || this instanceof TableEditor2 || frame.getInsertState() != 0 || !(getParent() instanceof ContainerItem)
				|| !((ContainerItem) getParent()).floatingShapes.contains(this)) {
			return -1;
		}
		int m = frame.getMargin();
		int w = getWidth() - m * 2;
		int h = getHeight() - m * 2;
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				if ((i != 1 || j != 1) && new Rectangle(m + i * w / 2 - m / 2, m + j * h / 2 - m / 2, m, m).contains(x, y)) {
					return j * 3 + i > 4 ? j * 3 + i - 1 : j * 3 + i;
				}
			}
		}
		return x < m || y < m || x >= getWidth() - m || y >= getHeight() - m ? 8 : -1;
	}

	protected void updateCursorForMouse(MouseEvent e) {
		super.updateCursorForMouse(e);
		int h = handleAt(e.getX(), e.getY());
		if (h >= 0) {
			setCursor(Cursor.getPredefinedCursor(HANDLE_CURSORS[h]));
		}
	}

	/** A press on a handle selects the shape and starts moving or resizing it. */
	protected void onMousePressedAt(int x, int y, MouseEvent event) {
		handle = event.getButton() == MouseEvent.BUTTON1 ? handleAt(x, y) : -1;
		if (handle < 0) {
			super.onMousePressedAt(x, y, event);
			return;
		}
		dragPoint = new Point(getX() + x, getY() + y);
		focusOnClick(event);
		requestFocus();
		if (!selected) {
			updateSelection(true, event.isControlDown());
		}
	}

	/** The selected shapes of the parent follow the pointer (in the parent's coordinates). */
	protected void onMouseDragged(int x, int y, MouseEvent event) {
		if (handle < 0) {
			super.onMouseDragged(x, y, event);
			return;
		}
		Point p = new Point(getX() + x, getY() + y);
		int dx = p.x - dragPoint.x;
		int dy = p.y - dragPoint.y;
		int w = getWidth() + (handle == 2 || handle == 4 || handle == 7 ? dx : handle == 0 || handle == 3 || handle == 5 ? -dx : 0);
		int h = getHeight() + (handle >= 5 && handle <= 7 ? dy : handle <= 2 ? -dy : 0);
		((ContainerItem) getParent()).resizeSelected(handle, dx, dy, false);
		dragPoint = p;
		// A shape dragged past its opposite edge is flipped, and the pointer then holds the other handle.
		if (w < 0) {
			handle = new int[] { 2, 1, 0, 4, 3, 7, 6, 5, 8 }[handle];
		}
		if (h < 0) {
			handle = new int[] { 5, 6, 7, 3, 4, 0, 1, 2, 8 }[handle];
		}
	}

	protected void onMouseReleasedAt(int x, int y, MouseEvent event) {
		if (handle < 0) {
			super.onMouseReleasedAt(x, y, event);
			return;
		}
		handle = -1;
		frame.refreshView();
	}

	/** Ctrl+arrows move the selected shapes of the parent one step, with Shift they resize them. */
	protected void onDirectionKey(int direction, boolean shiftDown) {
		if (!(getParent() instanceof ContainerItem) || direction > DOWN) {
			return;
		}
		if (!selected) {
			updateSelection(true, false);
		}
		int step = (int) frame.getAlignStep();
		((ContainerItem) getParent()).resizeSelected(shiftDown ? 7 : 8, direction == LEFT ? -step : direction == RIGHT ? step : 0,
				direction == UP ? -step : direction == DOWN ? step : 0, false);
		frame.refreshView();
	}

	/** The selection frame with its eight resize handles around the element. */
	protected void paintSelection(Graphics2D g) {
		int m = frame.getMargin();
		int w = getWidth() - m * 2;
		int h = getHeight() - m * 2;
		g.setColor(Color.GRAY);
		g.drawRect(m - 1, m - 1, w + 1, h + 1);
		int[] xs = { 0, w / 2, w };
		int[] ys = { 0, h / 2, h };
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (i != 1 || j != 1) {
					g.fillRect(m + xs[i] - m / 2, m + ys[j] - m / 2, m, m);
				}
			}
		}
	}

	/**
	 * Sets the designer's rendering hints on a graphics that paints the given area (a cell or the
	 * whole element; the margin is outside it).
	 */
	protected void prepareGraphics(Graphics2D g, Rectangle area, int margin) {
		if (frame.isAntiAlias()) {
			g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
					java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
	}

	protected void paintComponent(Graphics g) {
		// While it is edited, the typed rows go back into the element it paints.
		if (hasFocus()) {
			toElement();
		}
		paintFrame(g);
		super.paintComponent(g);
	}

	/** Paints the element inside the margin and, when selected, the selection frame. */
	protected void paintFrame(Graphics g) {
		int m = frame.getMargin();
		// One pixel more than the element, so its border on the right and bottom edges shows.
		Graphics2D g2 = (Graphics2D) g.create(m, m, Math.max(getWidth() - m * 2, 1) + 1, Math.max(getHeight() - m * 2, 1) + 1);
		g2.scale(frame.getScale(), frame.getScale());
		g2.translate(-element.x, -element.y);
		try {
			element.paint(g2);
		} catch (RuntimeException e) {
			// an element that cannot paint yet still shows its frame
		}
		g2.dispose();
		if (drawFrame && (selected || highlighted || hasFocus())) {
			paintSelection((Graphics2D) g);
		}
		if (rubberBand != null) {
			rubberBand.draw(g);
		}
	}
}
