package com.obdatix.doc;

import com.hg.swing.BaseShape;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.ColorParser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The box element, tag "rect": a rectangle with border, fill and padding that holds paragraphs
 * and other elements. Every shape and block class derives from it.
 */
public class Element2 extends Control {
	/** "normal", "autosize", "autoheight", "autowidth" or "autofont"; attribute sizeType. Interned. */
	public String sizeMode;
	/** Border colour, null for none; attribute color. */
	public Color lineColor;
	/** Border width; attribute weight. */
	public double lineWidth;
	/** "0" solid, else a dash pattern name; attribute dashStyle. */
	public String dashStyle;
	public Color fillColor;
	/** Fill colour given as an expression (a "$" field reference survives a picked colour); attribute fillColorExpr. */
	public String fillColorExpr;
	/** Second colour of a gradient fill. */
	public Color fillColor2;
	/** Gradient direction: 0 none, 1 horizontal, 2 vertical; attribute gradual. */
	public int gradient;
	/** Fill image source; attribute fillImg. */
	public String fillImage;
	public String align;
	public String valign;
	public String href;
	public String tooltip;
	public int padding;
	/** Corner radius; attribute arc. */
	public int roundness;
	/** Rotation in degrees. */
	public int rotate;
	/** Image the border is drawn with; attribute strokeImg. */
	public String strokeImg;
	/** Image filter name and its parameters. */
	public String filter;
	public String filterParam;
	/** Number of text columns. */
	public int column;
	/** Place in a grid table: row and column, and the rows and columns the element spans. */
	public int row;
	public int col;
	public int rowSpan;
	public int colSpan;
	/** Attributes this class does not know, kept so they are written back. */
	public HashMap extraAttributes;
	/** The document this element is being placed into, while it is pasted or dragged. */
	public XDoc owner;
	/** Cached rendering of subclasses, dropped when their attributes change. */
	public Object cache;
	/** Size cached by a table cell, dropped when the content changes. */
	public Object sizeCache;
	/** Inner size (without padding and border), set by layoutLines. */
	public int contentWidth;
	public int contentHeight;
	/** The editor component open on this element in a grid, null when none. */
	public Object canvasElement;
	/** Paper size of the document a pasted fragment came from, stamped before insertion. */
	public int paperWidth;
	public int paperHeight;
	private ArrayList lines;

	public Element2(XDoc doc) {
		super(doc);
	}

	public Element2(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "rect";
		sizeMode = "normal";
		lineColor = Color.BLACK;
		lineWidth = 1;
		dashStyle = "0";
		fillColor = null;
		fillColor2 = null;
		fillColorExpr = "";
		gradient = 0;
		fillImage = "";
		align = "";
		valign = "";
		href = "";
		tooltip = "";
		padding = 0;
		roundness = 0;
		rotate = 0;
		strokeImg = "";
		filter = "";
		filterParam = "";
		column = 1;
		row = 0;
		col = 0;
		rowSpan = 1;
		colSpan = 1;
		extraAttributes = new HashMap();
	}

	protected DocNode createCopy(XDoc doc) {
		return new Element2(doc, getAttMap());
	}

	public Object clone() {
		return new Element2(doc, getAttMap());
	}

	private static final String[] OWN_KEYS = { "name", "class", "left", "top", "width", "height", "zPosition",
			"visible", "sizeType", "color", "weight", "dashStyle", "fillColor", "fillColor2", "gradual",
			"fillColorExpr", "fillImg", "align", "valign", "href", "toolTip", "padding", "arc", "rotate", "strokeImg", "filter", "filterParam", "column", "row", "col", "rowSpan",
			"colSpan", DocNode.TEXT_KEY };

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		sizeMode = AttrUtil.getString(map, "sizeType", sizeMode).intern();
		lineColor = colorOf(map, "color", lineColor);
		lineWidth = AttrUtil.getDouble(map, "weight", lineWidth);
		dashStyle = AttrUtil.getString(map, "dashStyle", dashStyle);
		fillColor = colorOf(map, "fillColor", fillColor);
		fillColor2 = colorOf(map, "fillColor2", fillColor2);
		fillColorExpr = AttrUtil.getString(map, "fillColorExpr", fillColorExpr);
		gradient = AttrUtil.getInt(map, "gradual", gradient);
		fillImage = AttrUtil.getString(map, "fillImg", fillImage);
		align = AttrUtil.getString(map, "align", align);
		valign = AttrUtil.getString(map, "valign", valign);
		href = AttrUtil.getString(map, "href", href);
		tooltip = AttrUtil.getString(map, "toolTip", tooltip);
		padding = AttrUtil.getInt(map, "padding", padding);
		roundness = AttrUtil.getInt(map, "arc", roundness);
		rotate = AttrUtil.getInt(map, "rotate", rotate);
		strokeImg = AttrUtil.getString(map, "strokeImg", strokeImg);
		filter = AttrUtil.getString(map, "filter", filter);
		filterParam = AttrUtil.getString(map, "filterParam", filterParam);
		column = AttrUtil.getInt(map, "column", column);
		row = AttrUtil.getInt(map, "row", row);
		col = AttrUtil.getInt(map, "col", col);
		rowSpan = AttrUtil.getInt(map, "rowSpan", rowSpan);
		colSpan = AttrUtil.getInt(map, "colSpan", colSpan);
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!isOwnKey(key) && map.get(key) != null) {
				extraAttributes.put(key, map.get(key).toString());
			}
		}
		cache = null;
	}

	private static boolean isOwnKey(String key) {
		for (int i = 0; i < OWN_KEYS.length; i++) {
			if (OWN_KEYS[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** Unknown attributes first, so a subclass's own keys (put after this) win. */
	public HashMap getAttMap() {
		HashMap map = new HashMap(extraAttributes);
		map.putAll(super.getAttMap());
		map.put("sizeType", sizeMode);
		map.put("color", colorText(lineColor));
		map.put("weight", lineWidth == (int) lineWidth ? String.valueOf((int) lineWidth) : String.valueOf(lineWidth));
		map.put("dashStyle", dashStyle);
		map.put("fillColor", colorText(fillColor));
		map.put("fillColor2", colorText(fillColor2));
		if (fillColorExpr.length() > 0) {
			map.put("fillColorExpr", fillColorExpr);
		}
		map.put("gradual", String.valueOf(gradient));
		map.put("fillImg", fillImage);
		map.put("align", align);
		map.put("valign", valign);
		map.put("href", href);
		map.put("toolTip", tooltip);
		map.put("padding", String.valueOf(padding));
		map.put("arc", String.valueOf(roundness));
		map.put("rotate", String.valueOf(rotate));
		map.put("strokeImg", strokeImg);
		map.put("filter", filter);
		map.put("filterParam", filterParam);
		map.put("column", String.valueOf(column));
		map.put("row", String.valueOf(row));
		map.put("col", String.valueOf(col));
		map.put("rowSpan", String.valueOf(rowSpan));
		map.put("colSpan", String.valueOf(colSpan));
		map.putAll(templateAttrs);
		return map;
	}

	/** A colour attribute: "" or "none" is no colour; a missing key keeps dflt. */
	static Color colorOf(HashMap map, String key, Color dflt) {
		if (!map.containsKey(key)) {
			return dflt;
		}
		String s = AttrUtil.getString(map, key, "");
		if (s.length() == 0 || s.equalsIgnoreCase("none")) {
			return null;
		}
		return ColorParser.parse(s, dflt);
	}

	static String colorText(Color c) {
		return c == null ? "none" : ColorParser.toHexString(c);
	}

	/** The paragraphs among the children. */
	public ArrayList getParagraphs() {
		ArrayList ret = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof Paragraph2) {
				ret.add(children.get(i));
			}
		}
		return ret;
	}

	/** The child elements that are not paragraphs. */
	public ArrayList getShapes() {
		ArrayList ret = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof Paragraph2)) {
				ret.add(children.get(i));
			}
		}
		return ret;
	}

	/** The plain text of the paragraphs, one line each. */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		ArrayList paras = getParagraphs();
		for (int i = 0; i < paras.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(((Paragraph2) paras.get(i)).getText());
		}
		return sb.toString();
	}

	/** Replaces the content of box by one paragraph per line of text. */
	public static void setText(Element2 box, String text) {
		box.children.clear();
		String[] lines = (text == null ? "" : text).split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			Paragraph2 p = new Paragraph2(box.doc);
			TextElement t = new TextElement(box.doc);
			t.text = lines[i];
			p.children.add(t);
			box.children.add(p);
		}
		box.invalidate();
	}

	public static boolean hasParagraphs(Element2 box) {
		return box.getParagraphs().size() > 0;
	}

	/** No children, or only paragraphs without text. */
	/** True when the box's first text run ends in a digit, so filling continues it as a number sequence. */
	public static boolean isSequence(Element2 box) {
		if (box.children.isEmpty() || !(box.children.get(0) instanceof Paragraph2)) {
			return false;
		}
		Paragraph2 p = (Paragraph2) box.children.get(0);
		if (p.children.isEmpty() || !(p.children.get(0) instanceof TextElement)) {
			return false;
		}
		String t = ((TextElement) p.children.get(0)).text;
		return t != null && t.length() > 0 && Character.isDigit(t.charAt(t.length() - 1));
	}

	public static boolean isBlank(Element2 box) {
		for (int i = 0; i < box.children.size(); i++) {
			Object c = box.children.get(i);
			if (!(c instanceof Paragraph2) || ((Paragraph2) c).getText().length() > 0) {
				return false;
			}
		}
		return true;
	}

	/** Drops the cached layout. */
	public void invalidate() {
		lines = null;
		sizeCache = null;
		cache = null;
	}

	/** The content area inside border and padding, relative to the element. */
	public Rectangle getBoxBounds() {
		int inset = padding + (int) Math.ceil(lineColor != null ? lineWidth : 0);
		return new Rectangle(inset, inset, Math.max(0, width - 2 * inset), Math.max(0, height - 2 * inset));
	}

	/** A property of the element for expressions; the base gives its rendered attribute. */
	protected Object getProperty(String name) {
		return lookupResolved(name);
	}

	public Object resolveValue(com.hg.sql.SqlSession qp, String id) {
		Object v = getProperty(id);
		return v != null ? v : super.resolveValue(qp, id);
	}

	/** Whether the size is fixed by the surrounding table cell, so auto sizing must not change it. */
	protected boolean isFixedSize(Element2 e) {
		return e.parent instanceof TableCell2;
	}

	/** Whether the element stands alone, without content of its own to pass on. */
	protected boolean isStandalone(Element2 e) {
		return e.children.isEmpty();
	}

	/**
	 * Lays the paragraphs out into lines inside the content width; each line's y is its top
	 * relative to the content area. Sets contentWidth and contentHeight.
	 */
	public ArrayList layoutLines(Graphics2D g) {
		Rectangle box = getBoxBounds();
		int avail = sizeMode == "autosize" || sizeMode == "autowidth" ? Integer.MAX_VALUE / 2 : Math.max(1, box.width);
		ArrayList ret = new ArrayList();
		int top = 0;
		int maxW = 0;
		ArrayList paras = getParagraphs();
		for (int i = 0; i < paras.size(); i++) {
			ArrayList pl = ((Paragraph2) paras.get(i)).layout(g, avail);
			for (int k = 0; k < pl.size(); k++) {
				TextLine line = (TextLine) pl.get(k);
				line.y = top;
				top += line.height;
				maxW = Math.max(maxW, line.width);
				ret.add(line);
			}
		}
		contentWidth = avail == Integer.MAX_VALUE / 2 ? maxW : box.width;
		contentHeight = top;
		lines = ret;
		return ret;
	}

	/** The lines of the last layout, laid out now if there is none. */
	public ArrayList getLines() {
		if (lines == null) {
			layoutLines(DocConstants.measureGraphics);
		}
		return lines;
	}

	/**
	 * Fits the size to the content as sizeMode asks: the text for autosize, autoheight and
	 * autowidth, and the child elements' extent.
	 */
	public void autoSize() {
		if (sizeMode != "autosize" && sizeMode != "autoheight" && sizeMode != "autowidth") {
			return;
		}
		int w = 0;
		int h = 0;
		for (int i = 0; i < children.size(); i++) {
			Object c = children.get(i);
			if (c instanceof Control && !(c instanceof Paragraph2)) {
				Control e = (Control) c;
				w = Math.max(w, e.x + e.width);
				h = Math.max(h, e.y + e.height);
			}
		}
		if (hasParagraphs(this)) {
			layoutLines(DocConstants.measureGraphics);
			int inset = 2 * getBoxBounds().x;
			w = Math.max(w, contentWidth + inset);
			h = Math.max(h, contentHeight + inset);
		}
		if (sizeMode != "autoheight") {
			width = w;
		}
		if (sizeMode != "autowidth") {
			height = h;
		}
		invalidate();
	}

	/** The outline of the element, relative to its position. */
	protected Shape buildShape(Graphics2D g) {
		if (roundness > 0) {
			return new RoundRectangle2D.Double(0, 0, width, height, roundness, roundness);
		}
		return new Rectangle(0, 0, width, height);
	}

	/** Paints what is special to the element inside its outline; the box has nothing. */
	protected void paintContent(Graphics2D g, Shape shape) {
	}

	/** Paints the text lines and the child elements. */
	protected void paintShape(Graphics2D g) {
		Rectangle box = getBoxBounds();
		ArrayList ls = layoutLines(g);
		int dy = box.y;
		if (valign.equals("middle") || valign.equals("center")) {
			dy += (box.height - contentHeight) / 2;
		} else if (valign.equals("bottom")) {
			dy += box.height - contentHeight;
		}
		for (int i = 0; i < ls.size(); i++) {
			TextLine line = (TextLine) ls.get(i);
			int dx = box.x + line.x;
			String a = line.align.length() > 0 ? line.align : align;
			if (a.equals("center")) {
				dx += (box.width - line.width) / 2;
			} else if (a.equals("right")) {
				dx += box.width - line.width;
			}
			line.paint(g, dx, dy + line.y);
		}
		for (int i = 0; i < children.size(); i++) {
			Object c = children.get(i);
			if (c instanceof Control) {
				((Control) c).paint(g);
			}
		}
	}

	/** Registers the element's link and tool tip areas with the document being printed. */
	public void addPrintItem(Graphics2D g) {
		if (doc.print == null) {
			return;
		}
		Shape s = g.getTransform().createTransformedShape(new Rectangle(0, 0, width, height));
		if (href.length() > 0) {
			doc.print.hrefs.add(new BaseShape(href, s));
		}
		if (tooltip.length() > 0) {
			doc.print.toolTips.add(new BaseShape(tooltip, s));
		}
	}

	/** Fills the outline (g at the element's position), bent or mirrored by distort, and returns it. */
	public Shape beginPaint(Graphics2D g2) {
		Shape shape = buildShape(g2);
		String distort = (String) extraAttributes.get("distort");
		if (distort != null) {
			// ShapeChooser's names: a dshape name, ",h" after it to squeeze horizontally; invertX, invertY
			shape = ShapeTransform.transform(shape, distort.split(",")[0], distort.endsWith(",h"));
		}
		if (fillColor != null) {
			Paint old = g2.getPaint();
			if (fillColor2 != null && gradient > 0) {
				g2.setPaint(gradient == 1 ? new GradientPaint(0, 0, fillColor, width, 0, fillColor2)
						: new GradientPaint(0, 0, fillColor, 0, height, fillColor2));
			} else {
				g2.setColor(fillColor);
			}
			g2.fill(shape);
			g2.setPaint(old);
		}
		return shape;
	}

	/** Draws the border along shape, which beginPaint returned. */
	public void endPaint(Graphics2D g2, Shape shape) {
		if (lineColor != null && lineWidth > 0) {
			Stroke old = g2.getStroke();
			g2.setColor(lineColor);
			g2.setStroke(strokeOf(lineWidth, dashStyle));
			g2.draw(shape);
			g2.setStroke(old);
		}
	}

	/**
	 * Paints fill, content, text and border at the element's position; while the document is
	 * printed, nothing when the visible condition is false for the page.
	 */
	public void paint(Graphics2D g) {
		if (doc != null && doc.print != null && !DocEngine.isVisible(this)) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			if (rotate != 0) {
				g2.rotate(Math.toRadians(rotate), width / 2.0, height / 2.0);
			}
			Shape shape = beginPaint(g2);
			paintContent(g2, shape);
			paintShape(g2);
			endPaint(g2, shape);
			addPrintItem(g2);
		} finally {
			g2.dispose();
		}
	}

	/** Sets the border stroke (width and dash style) and colour on g. */
	public void applyStroke(Graphics2D g) {
		if (lineColor != null) {
			g.setColor(lineColor);
		}
		g.setStroke(strokeOf(lineWidth, dashStyle));
	}

	/** Whether an evaluated box must drop the content it got from its template before new content is added. */
	public static boolean needsRebuild(Element2 e) {
		return !e.children.isEmpty();
	}

	/**
	 * A stroke of the width; dash styles "1" to "4" are dot, dash, dash-dot and long dash, "@text"
	 * the text and "~path" the shape laid along the line (文字线形 and the style bar's 线型).
	 */
	static Stroke strokeOf(double w, String dash) {
		float f = (float) Math.max(w, 0.1);
		float[] pattern = null;
		if (dash != null && dash.startsWith("@")) {
			return StrokeFactory.createFontStroke(dash.substring(1), FontManager.getFont("", Font.PLAIN, f), false, true);
		} else if (dash != null && dash.startsWith("~")) {
			return StrokeFactory.createShapeStroke(ImageUtil.parseShape(dash.substring(1)), f);
		} else if ("1".equals(dash)) {
			pattern = new float[] { f, 2 * f };
		} else if ("2".equals(dash)) {
			pattern = new float[] { 4 * f, 2 * f };
		} else if ("3".equals(dash)) {
			pattern = new float[] { 4 * f, 2 * f, f, 2 * f };
		} else if ("4".equals(dash)) {
			pattern = new float[] { 8 * f, 3 * f };
		}
		return pattern == null ? new BasicStroke(f) : new BasicStroke(f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, pattern, 0);
	}
}
