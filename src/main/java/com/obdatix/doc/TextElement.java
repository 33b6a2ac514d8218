package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A styled text run, tag "text": the text (the element's content in XML) and its font, colours,
 * decorations and link.
 */
public class TextElement extends DocNode {
	public static final int defaultFontSize = 16;
	public static final Font defaultFont = new Font("Serif", Font.PLAIN, defaultFontSize);
	/** Ascent and line height of the default font. */
	public static final int ascent;
	public static final int defaultLineHeight;
	static {
		FontMetrics fm = DocConstants.measureGraphics.getFontMetrics(defaultFont);
		ascent = fm.getAscent();
		defaultLineHeight = fm.getHeight();
	}

	public String text;
	public Font font;
	public Color fontColor;
	/** Text background, null for none. */
	public Color backColor;
	/** 0 none, 1 single, 2 double, 3 dotted, 4 dashed, 5 wave. */
	public int underline;
	public Color underlineColor;
	public boolean strikethrough;
	public boolean shadow;
	public boolean outline;
	/** Colour of the outline, null for the font colour. */
	public Color outlineColor;
	public boolean circle;
	public boolean stress;
	/** Place in the line: "" or "bottom" on the baseline, "top" (上标) or "center"; see TextLine.paint. */
	public String valign;
	public String href;
	public String linkAnchor;
	public String linkTarget;
	public String tooltip;
	/** Display format of the value. */
	public String format;
	/** Expression giving the translated text. */
	public String translation;
	/** Markup written before and after the text by list templates. */
	public String openTag;
	public String closeTag;
	/** Class name of the paragraph or shape holding the run, for the brush tool's follow-border mode. */
	public String parentClass = "";
	/** Attributes this class does not know. */
	public HashMap properties;

	public TextElement(XDoc doc) {
		super(doc);
	}

	public TextElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "text";
		text = "";
		font = defaultFont;
		fontColor = Color.BLACK;
		backColor = null;
		underline = 0;
		underlineColor = null;
		outlineColor = null;
		valign = "";
		href = "";
		linkAnchor = "";
		linkTarget = "";
		tooltip = "";
		format = "";
		translation = "";
		openTag = "";
		closeTag = "";
		properties = new HashMap();
	}

	protected DocNode createCopy(XDoc doc) {
		return new TextElement(doc, getAttMap());
	}

	/** The evaluated run, its text put in the run's format (TextUtils.formatValue). */
	public DocNode evaluate(SqlSession qp) throws HgException {
		TextElement result = (TextElement) super.evaluate(qp);
		if (result.format.length() > 0) {
			result.text = TextUtils.formatValue(result.text, result.format);
		}
		return result;
	}

	public Object clone() {
		return new TextElement(doc, getAttMap());
	}

	private static final String[] OWN_KEYS = { "name", "class", TEXT_KEY, "fontName", "fontSize", "fontStyle",
			"fontColor", "backColor", "underline", "underlineColor", "strike", "shadow", "outline", "circle",
			"stress", "outlineColor", "valign", "href", "linkAnchor", "linkTarget", "toolTip", "format", "translation",
			"openTag", "closeTag" };

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		text = AttrUtil.getString(map, TEXT_KEY, text);
		String fn = AttrUtil.getString(map, "fontName", font.getName());
		int fs = AttrUtil.getInt(map, "fontSize", font.getSize());
		int st = AttrUtil.getInt(map, "fontStyle", font.getStyle());
		if (!fn.equals(font.getName()) || fs != font.getSize() || st != font.getStyle()) {
			font = new Font(fn, st, fs);
		}
		fontColor = Element2.colorOf(map, "fontColor", fontColor);
		backColor = Element2.colorOf(map, "backColor", backColor);
		underline = AttrUtil.getInt(map, "underline", underline);
		underlineColor = Element2.colorOf(map, "underlineColor", underlineColor);
		strikethrough = AttrUtil.getBoolean(map, "strike", strikethrough);
		shadow = AttrUtil.getBoolean(map, "shadow", shadow);
		outline = AttrUtil.getBoolean(map, "outline", outline);
		circle = AttrUtil.getBoolean(map, "circle", circle);
		stress = AttrUtil.getBoolean(map, "stress", stress);
		outlineColor = Element2.colorOf(map, "outlineColor", outlineColor);
		valign = AttrUtil.getString(map, "valign", valign);
		href = AttrUtil.getString(map, "href", href);
		linkAnchor = AttrUtil.getString(map, "linkAnchor", linkAnchor);
		linkTarget = AttrUtil.getString(map, "linkTarget", linkTarget);
		tooltip = AttrUtil.getString(map, "toolTip", tooltip);
		format = AttrUtil.getString(map, "format", format);
		translation = AttrUtil.getString(map, "translation", translation);
		openTag = AttrUtil.getString(map, "openTag", openTag);
		closeTag = AttrUtil.getString(map, "closeTag", closeTag);
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!isOwnKey(key) && map.get(key) != null) {
				properties.put(key, map.get(key).toString());
			}
		}
	}

	private static boolean isOwnKey(String key) {
		for (int i = 0; i < OWN_KEYS.length; i++) {
			if (OWN_KEYS[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	public HashMap getAttMap() {
		HashMap map = new HashMap(properties);
		map.putAll(super.getAttMap());
		map.put(TEXT_KEY, text);
		map.put("fontName", font.getName());
		map.put("fontSize", String.valueOf(font.getSize()));
		map.put("fontStyle", String.valueOf(font.getStyle()));
		map.put("fontColor", Element2.colorText(fontColor));
		map.put("backColor", Element2.colorText(backColor));
		map.put("underline", String.valueOf(underline));
		map.put("underlineColor", Element2.colorText(underlineColor));
		map.put("strike", String.valueOf(strikethrough));
		map.put("shadow", String.valueOf(shadow));
		map.put("outline", String.valueOf(outline));
		map.put("circle", String.valueOf(circle));
		map.put("stress", String.valueOf(stress));
		map.put("outlineColor", Element2.colorText(outlineColor));
		map.put("valign", valign);
		map.put("href", href);
		map.put("linkAnchor", linkAnchor);
		map.put("linkTarget", linkTarget);
		map.put("toolTip", tooltip);
		map.put("format", format);
		map.put("translation", translation);
		map.put("openTag", openTag);
		map.put("closeTag", closeTag);
		map.putAll(templateAttrs);
		return map;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	/**
	 * The text as shown: the open and close tags around it, page tokens (#PAGENO#, ...) expanded
	 * for the page being printed and "##" shown as "#".
	 */
	public String getDisplayText() {
		return openTag + DocEngine.expandPageTokens(text, doc) + closeTag;
	}

	/** An attribute by its XML name ("TEXT" is the text). */
	public Object getProperty(String key) {
		return getAttMap().get(key);
	}

	public void setProperty(String key, Object value) {
		HashMap m = new HashMap();
		m.put(key, value == null ? "" : value);
		setAttMap(m);
	}

	/** Size of the display text in the run's font; the height is the font's line height. */
	public Rectangle2D measure(Graphics2D g) {
		Font f = resolveFont(font, translation);
		FontMetrics fm = g.getFontMetrics(f);
		Rectangle2D r = fm.getStringBounds(getDisplayText(), g);
		return new Rectangle2D.Double(0, -fm.getAscent(), r.getWidth(), fm.getHeight());
	}

	/** The stroke the underline is drawn with. */
	public Stroke underlineStroke() {
		float w = Math.max(1f, font.getSize() / 16f);
		if (underline == 3) {
			return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { w, 2 * w }, 0);
		}
		if (underline == 4) {
			return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4 * w, 2 * w }, 0);
		}
		return new BasicStroke(w);
	}

	/** Whether o looks the same: font, colours, decorations, vertical alignment and link. */
	public boolean isSameStyle(TextElement o) {
		return font.equals(o.font) && same(fontColor, o.fontColor) && same(backColor, o.backColor)
				&& underline == o.underline && same(underlineColor, o.underlineColor)
				&& strikethrough == o.strikethrough && shadow == o.shadow && outline == o.outline
				&& circle == o.circle && stress == o.stress && valign.equals(o.valign) && href.equals(o.href);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The font to draw with; the default font when none is set. */
	public static Font resolveFont(Font font, String translation) {
		return font != null ? font : defaultFont;
	}

	/** Draws the display text with its baseline at (x, y). */
	public void paint(Graphics2D g, float x, float y) {
		Font f = resolveFont(font, translation);
		g.setFont(f);
		String s = getDisplayText();
		FontMetrics fm = g.getFontMetrics(f);
		int w = fm.stringWidth(s);
		if (backColor != null) {
			g.setColor(backColor);
			g.fillRect((int) x, (int) (y - fm.getAscent()), w, fm.getHeight());
		}
		if (shadow) {
			g.setColor(Color.GRAY);
			g.drawString(s, x + 1, y + 1);
		}
		if (outline && s.length() > 0) {
			java.awt.Shape glyphs = f.createGlyphVector(g.getFontRenderContext(), s).getOutline(x, y);
			Stroke old = g.getStroke();
			g.setStroke(new BasicStroke(Math.max(1f, f.getSize() / 12f)));
			g.setColor(outlineColor != null ? outlineColor : (fontColor != null ? fontColor : Color.BLACK));
			g.draw(glyphs);
			g.setStroke(old);
		}
		g.setColor(fontColor != null ? fontColor : Color.BLACK);
		StyledText.drawMarks(g, s, (int) x, (int) y, stress, circle);
		g.drawString(s, x, y);
		if (underline > 0) {
			Stroke old = g.getStroke();
			g.setStroke(underlineStroke());
			if (underlineColor != null) {
				g.setColor(underlineColor);
			}
			g.drawLine((int) x, (int) y + 2, (int) x + w, (int) y + 2);
			if (underline == 2) {
				g.drawLine((int) x, (int) y + 4, (int) x + w, (int) y + 4);
			}
			g.setStroke(old);
			g.setColor(fontColor != null ? fontColor : Color.BLACK);
		}
		if (strikethrough) {
			int my = (int) (y - fm.getAscent() / 3f);
			g.drawLine((int) x, my, (int) x + w, my);
		}
	}
}
