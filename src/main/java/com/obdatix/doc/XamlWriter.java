/*
 * Turns the document into a XAML FlowDocument: write() sets page size and padding from the paper,
 * passes each body paragraph and then each shape to node(), and serialises the tree. node() maps
 * Paragraph2 to a Paragraph of Runs, hands QueryItem to table(), and flattens any other node into
 * its children. Non-text children of a paragraph are written after it as siblings, not inside it.
 * The breakNext field carries a paragraph's pageBreak across these calls to the next Paragraph
 * written, so output order decides where breaks land.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Font;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes the document as a XAML FlowDocument: paragraphs with alignment, runs with font, size,
 * style and colour, tables (QueryItem) as Table rows and the paragraphs of other boxes in place.
 */
public class XamlWriter {
	private static final String NS = "http://schemas.microsoft.com/winfx/2006/xaml/presentation";
	private final XDoc doc;
	/** The paragraph written last has pageBreak: the next one starts a new page. */
	private boolean breakNext;

	public XamlWriter(XDoc doc) {
		this.doc = doc;
	}

	public void write(OutputStream os) throws Exception {
		Document dom = DocumentHelper.createDocument();
		Element root = dom.addElement("FlowDocument", NS);
		PageSetup ps = doc.getPaper();
		root.addAttribute("PageWidth", String.valueOf(ps.width));
		root.addAttribute("PageHeight", String.valueOf(ps.height));
		root.addAttribute("PagePadding", String.valueOf(ps.margin));
		for (int i = 0; i < doc.paraList.size(); i++) {
			node(root, (DocNode) doc.paraList.get(i));
		}
		// Shapes come after all body paragraphs, so they land at the end of the flow rather than
		// at their positions.
		for (int i = 0; i < doc.shapeList.size(); i++) {
			node(root, (DocNode) doc.shapeList.get(i));
		}
		XMLWriter xw = new XMLWriter(os, new OutputFormat());
		xw.write(dom);
		xw.flush();
	}

	private void node(Element parent, DocNode n) {
		if (n instanceof Paragraph2) {
			Paragraph2 p = (Paragraph2) n;
			Element pe = parent.addElement("Paragraph", NS);
			if (p.align.length() > 0) {
				// Only the first letter is upper-cased, so "center" becomes "Center" and "justify"
				// becomes "Justify".
				pe.addAttribute("TextAlignment", p.align.substring(0, 1).toUpperCase() + p.align.substring(1));
			}
			if (breakNext) {
				pe.addAttribute("BreakPageBefore", "True");
			}
			// Cleared here, before any nested content is written, so only one Paragraph takes the
			// break.
			breakNext = false;
			// the list prefix ("1. ", a bullet) comes first, as the htm and docx writers put it
			java.util.ArrayList leads = p.prefixItems();
			for (int i = 0; i < leads.size(); i++) {
				run(pe, (TextElement) leads.get(i));
			}
			for (int i = 0; i < p.children.size(); i++) {
				Object c = p.children.get(i);
				if (c instanceof TextElement) {
					run(pe, (TextElement) c);
				}
			}
			// Boxes and tables inside the paragraph go to parent, not pe, so they follow this
			// Paragraph element as siblings.
			for (int i = 0; i < p.children.size(); i++) {
				Object c = p.children.get(i);
				if (c instanceof DocNode && !(c instanceof TextElement)) {
					node(parent, (DocNode) c);
				}
			}
			// Set last, so the break of p lands before the paragraph that comes after its nested
			// content.
			breakNext = p.pageBreak;
		} else if (n instanceof QueryItem) {
			table(parent, (QueryItem) n);
		} else {
			for (int i = 0; i < n.children.size(); i++) {
				if (n.children.get(i) instanceof DocNode) {
					node(parent, (DocNode) n.children.get(i));
				}
			}
		}
	}

	private void table(Element parent, QueryItem t) {
		Element group = parent.addElement("Table", NS).addAttribute("CellSpacing", "0")
				.addElement("TableRowGroup", NS);
		int row = -1;
		Element re = null;
		java.util.List cells = new java.util.ArrayList();
		for (int i = 0; i < t.children.size(); i++) {
			if (t.children.get(i) instanceof TableCell2) {
				cells.add(t.children.get(i));
			}
		}
		// Cells go in row then column order, and a new TableRow starts when the row number
		// changes; cells (0,1), (1,0), (0,0) give rows [(0,0),(0,1)] and [(1,0)].
		java.util.Collections.sort(cells, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				TableCell2 x = (TableCell2) a;
				TableCell2 y = (TableCell2) b;
				return x.row != y.row ? x.row - y.row : x.col - y.col;
			}
		});
		for (int i = 0; i < cells.size(); i++) {
			TableCell2 c = (TableCell2) cells.get(i);
			if (c.row != row || re == null) {
				re = group.addElement("TableRow", NS);
				row = c.row;
			}
			Element ce = re.addElement("TableCell", NS).addAttribute("BorderBrush", "Black")
					.addAttribute("BorderThickness", "1");
			if (c.colSpan > 1) {
				ce.addAttribute("ColumnSpan", String.valueOf(c.colSpan));
			}
			if (c.rowSpan > 1) {
				ce.addAttribute("RowSpan", String.valueOf(c.rowSpan));
			}
			node(ce, c);
			// An empty cell gets an empty Paragraph so each TableCell holds a block.
			if (ce.elements().isEmpty()) {
				ce.addElement("Paragraph", NS);
			}
		}
	}

	private static void run(Element pe, TextElement t) {
		Element r = pe.addElement("Run", NS);
		Font f = t.font;
		r.addAttribute("FontFamily", f.getName());
		r.addAttribute("FontSize", String.valueOf(f.getSize2D()));
		if (f.isBold()) {
			r.addAttribute("FontWeight", "Bold");
		}
		if (f.isItalic()) {
			r.addAttribute("FontStyle", "Italic");
		}
		// Any underline value above 0 gives a plain Underline.
		if (t.underline > 0) {
			r.addAttribute("TextDecorations", "Underline");
		}
		Color c = t.fontColor;
		if (c != null) {
			// Colour as #RRGGBB with alpha dropped: red 255, green 0, blue 128 gives "#FF0080".
			r.addAttribute("Foreground", String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
		}
		r.setText(t.getDisplayText());
	}
}
