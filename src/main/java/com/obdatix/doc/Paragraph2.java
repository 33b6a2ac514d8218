package com.obdatix.doc;

import com.talvezo.util.AttrUtil;
import com.talvezo.util.TextUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A paragraph, tag "para": text runs (TextElement) and inline elements, with alignment, indent,
 * line spacing, outline heading level, list prefix and page break.
 */
public class Paragraph2 extends DocNode {
	/** "", "left", "center", "right" or "justify". */
	public String align;
	/** Left indent of every line. */
	public int indent;
	public int leftMargin;
	public int rightMargin;
	/** Extra space between lines. */
	public int lineSpacing;
	/** Outline level, 0 for body text. */
	public int heading;
	/** List prefix (bullet or numbering text). */
	public String prefix;
	/** Start a new page after the paragraph; attribute breakPage. */
	public boolean pageBreak;
	public Color backColor;
	/** Keep on the same page as the next paragraph; attribute keepWithNext. */
	public boolean keepWithNext;
	/** Paragraph type, 4 for plain body text (also code lines); attribute outlineType. */
	public int outlineType;
	/** Name of the paragraph style; attribute styleName. */
	public String styleName;
	/** Font size of the list prefix; attribute fontSize. */
	public int fontSize;
	/** Vertical alignment of the runs, 0 on the baseline; attribute valign. */
	public int valign;
	/** Attributes this class does not know. */
	public HashMap properties;

	public Paragraph2(XDoc doc) {
		super(doc);
	}

	public Paragraph2(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "para";
		align = "";
		indent = 0;
		leftMargin = 0;
		rightMargin = 0;
		lineSpacing = 0;
		heading = 0;
		prefix = "";
		pageBreak = false;
		backColor = null;
		keepWithNext = false;
		outlineType = 0;
		styleName = "";
		fontSize = TextElement.defaultFontSize;
		valign = 0;
		properties = new HashMap();
	}

	protected DocNode createCopy(XDoc doc) {
		return new Paragraph2(doc, getAttMap());
	}

	public Object clone() {
		return new Paragraph2(doc, getAttMap());
	}

	private static final String[] OWN_KEYS = { "name", "class", "align", "indent", "leftMargin", "rightMargin", "lineSpacing", "heading",
			"prefix", "breakPage", "backColor", "keepWithNext", "outlineType", "styleName", "fontSize", "valign" };

	public void setAttMap(HashMap map) {
		super.setAttMap(map);
		align = AttrUtil.getString(map, "align", align);
		indent = AttrUtil.getInt(map, "indent", indent);
		leftMargin = AttrUtil.getInt(map, "leftMargin", leftMargin);
		rightMargin = AttrUtil.getInt(map, "rightMargin", rightMargin);
		lineSpacing = AttrUtil.getInt(map, "lineSpacing", lineSpacing);
		heading = AttrUtil.getInt(map, "heading", heading);
		prefix = AttrUtil.getString(map, "prefix", prefix);
		pageBreak = AttrUtil.getBoolean(map, "breakPage", pageBreak);
		backColor = Element2.colorOf(map, "backColor", backColor);
		keepWithNext = AttrUtil.getBoolean(map, "keepWithNext", keepWithNext);
		outlineType = AttrUtil.getInt(map, "outlineType", outlineType);
		styleName = AttrUtil.getString(map, "styleName", styleName);
		fontSize = AttrUtil.getInt(map, "fontSize", fontSize);
		valign = AttrUtil.getInt(map, "valign", valign);
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			boolean own = false;
			for (int i = 0; i < OWN_KEYS.length && !own; i++) {
				own = OWN_KEYS[i].equals(key);
			}
			if (!own && map.get(key) != null) {
				properties.put(key, map.get(key).toString());
			}
		}
	}

	public HashMap getAttMap() {
		HashMap map = new HashMap(properties);
		map.putAll(super.getAttMap());
		map.put("align", align);
		map.put("indent", String.valueOf(indent));
		map.put("leftMargin", String.valueOf(leftMargin));
		map.put("rightMargin", String.valueOf(rightMargin));
		map.put("lineSpacing", String.valueOf(lineSpacing));
		map.put("heading", String.valueOf(heading));
		map.put("prefix", prefix);
		map.put("breakPage", String.valueOf(pageBreak));
		map.put("backColor", Element2.colorText(backColor));
		// Written only when set, so documents without them keep their form.
		if (keepWithNext) {
			map.put("keepWithNext", "true");
		}
		if (outlineType != 0) {
			map.put("outlineType", String.valueOf(outlineType));
		}
		if (styleName.length() > 0) {
			map.put("styleName", styleName);
		}
		if (fontSize != TextElement.defaultFontSize) {
			map.put("fontSize", String.valueOf(fontSize));
		}
		if (valign != 0) {
			map.put("valign", String.valueOf(valign));
		}
		map.putAll(templateAttrs);
		return map;
	}

	/** A new empty text run added at the end. */
	public TextElement textRun() {
		TextElement t = new TextElement(doc);
		children.add(t);
		return t;
	}

	/** The text of the runs. */
	public String getText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextElement) {
				sb.append(((TextElement) children.get(i)).text);
			}
		}
		return sb.toString();
	}

	/** The prefix as a run styled like the first run; empty without a prefix. */
	public ArrayList prefixItems() {
		ArrayList ret = new ArrayList();
		if (prefix.length() > 0) {
			TextElement t = firstRun() != null ? new TextElement(doc, firstRun().getAttMap()) : new TextElement(doc);
			t.text = prefix;
			t.href = "";
			ret.add(t);
		}
		return ret;
	}

	private TextElement firstRun() {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TextElement) {
				return (TextElement) children.get(i);
			}
		}
		return null;
	}

	/**
	 * Breaks the paragraph into lines no wider than avail: at the last space that fits, or
	 * between characters where there is none, inside the left and right margins. Line x and y are
	 * relative to the paragraph.
	 */
	public ArrayList layout(Graphics2D g, int avail) {
		ArrayList lines = new ArrayList();
		avail = Math.max(leftMargin + 1, avail - rightMargin);
		ArrayList items = new ArrayList(prefixItems());
		items.addAll(children);
		TextLine line = newLine(indent);
		int top = 0;
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			if (o instanceof TextElement) {
				TextElement t = (TextElement) o;
				FontMetrics fm = g.getFontMetrics(TextElement.resolveFont(t.font, t.translation));
				String s = t.getDisplayText();
				int start = 0;
				while (start < s.length() || (s.length() == 0 && start == 0)) {
					int room = avail - line.x - line.width;
					int end = start;
					int w = 0;
					while (end < s.length() && s.charAt(end) != '\n' && w + fm.charWidth(s.charAt(end)) <= room) {
						w += fm.charWidth(s.charAt(end));
						end++;
					}
					// a line break in the text ends the line, as the designer's rows do
					boolean brk = end < s.length() && s.charAt(end) == '\n';
					if (end < s.length() && !brk) {
						int sp = s.lastIndexOf(' ', end);
						if (sp >= start && sp <= end && sp + 1 > start) {
							end = sp + 1;
						} else if (end == start && line.items.isEmpty()) {
							end = start + 1;
						}
					}
					if (end > start || s.length() == 0 || brk) {
						TextElement piece = new TextElement(t.doc, t.getAttMap());
						piece.openTag = "";
						piece.closeTag = "";
						// the piece shows s's part: its text is that part with "#" kept as "##", which
						// the piece's getDisplayText (paint, measure, a later layout) turns back
						piece.text = TextUtils.replace(s.substring(start, end), "#", "##");
						addItem(line, piece, fm.stringWidth(s.substring(start, end)), fm.getAscent(), fm.getHeight());
					}
					if (s.length() == 0) {
						break;
					}
					start = brk ? end + 1 : end;
					if (start < s.length() || brk) {
						top = endLine(lines, line, top);
						line = newLine(indent);
					}
				}
			} else if (o instanceof Control) {
				Control c = (Control) o;
				if (!line.items.isEmpty() && line.x + line.width + c.width > avail) {
					top = endLine(lines, line, top);
					line = newLine(indent);
				}
				addItem(line, c, c.width, c.height, c.height);
			}
		}
		if (line.height == 0) {
			line.height = TextElement.defaultLineHeight;
			line.ascent = TextElement.ascent;
		}
		endLine(lines, line, top);
		return lines;
	}

	private TextLine newLine(int x) {
		TextLine l = new TextLine();
		l.x = leftMargin + x;
		l.align = align;
		return l;
	}

	private static void addItem(TextLine line, Object item, int w, int ascent, int height) {
		line.items.add(item);
		line.width += w;
		int descent = Math.max(line.height - line.ascent, height - ascent);
		line.ascent = Math.max(line.ascent, ascent);
		line.height = line.ascent + descent;
	}

	private int endLine(ArrayList lines, TextLine line, int top) {
		line.y = top;
		line.height += lineSpacing;
		lines.add(line);
		return top + line.height;
	}
}
