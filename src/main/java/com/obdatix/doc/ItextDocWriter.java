/*
 * Builds an RTF document in memory and writes it to a stream as bytes. write walks the document's
 * paragraphs and then its shapes. paragraph, node, table, run and image all append control words
 * to the shared body buffer, and index collects font names and colours into the fonts and colors
 * lists as it goes. The font and colour tables are emitted only after the whole body is built,
 * because run refers to entries by their position in those lists. Paper size, margins, title and
 * author go into the header ahead of the body.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the document as RTF, which word processors open as .doc and .rtf: paragraphs with
 * alignment, headings and page breaks, runs with font, size, style and colour, images as PNG
 * pictures, tables (QueryItem) as rows of cells, and the text of other boxes in place. (iText
 * 2.1.7's RTF writer is a separate artifact that the build does not have.)
 */
public class ItextDocWriter {
	private final StringBuffer body = new StringBuffer();
	/**
	 * Font names in first-use order; a run's \f number is its position in this list.
	 */
	private final List fonts = new ArrayList();
	/**
	 * Colours in first-use order; the RTF colour table has an empty entry 0 ahead of these, so
	 * entry i here is colour i + 1.
	 */
	private final List colors = new ArrayList();

	public static void write(XDoc doc, OutputStream out) throws HgException {
		try {
			ItextDocWriter w = new ItextDocWriter();
			for (int i = 0; i < doc.paraList.size(); i++) {
				w.paragraph((Paragraph2) doc.paraList.get(i));
			}
			for (int i = 0; i < doc.shapeList.size(); i++) {
				w.node((DocNode) doc.shapeList.get(i));
			}
			StringBuffer sb = new StringBuffer("{\\rtf1\\ansi\\ansicpg1252\\deff0\n{\\fonttbl");
			for (int i = 0; i < w.fonts.size(); i++) {
				sb.append("{\\f").append(i).append(' ').append(escape((String) w.fonts.get(i))).append(";}");
			}
			// The lone semicolon defines colour 0 as the default, which is why run adds one to the
			// list index.
			sb.append("}\n{\\colortbl;");
			for (int i = 0; i < w.colors.size(); i++) {
				Color c = (Color) w.colors.get(i);
				sb.append("\\red").append(c.getRed()).append("\\green").append(c.getGreen()).append("\\blue")
						.append(c.getBlue()).append(';');
			}
			sb.append("}\n");
			PageSetup ps = doc.getPaper();
			sb.append("\\paperw").append(twips(ps.width)).append("\\paperh").append(twips(ps.height));
			sb.append("\\margl").append(twips(ps.getLeftMargin())).append("\\margr")
					.append(twips(ps.getRightMargin())).append("\\margt").append(twips(ps.getTopMargin()))
					.append("\\margb").append(twips(ps.getBottomMargin())).append('\n');
			sb.append("{\\info{\\title ").append(escape(doc.getMeta("title", ""))).append("}{\\author ")
					.append(escape(doc.getMeta("author", ""))).append("}}\n");
			sb.append(w.body).append("}");
			out.write(sb.toString().getBytes("US-ASCII"));
			out.flush();
		} catch (Exception e) {
			// Any failure, including an image that cannot be encoded, is wrapped in an
			// HgException.
			throw new HgException(e);
		}
	}

	/** Pixels (1/96 inch at scale 1, as the docx writer takes them) to twips. */
	private static int twips(int px) {
		// For example, 96 px gives 1440 twips, one inch.
		return px * 15;
	}

	private void paragraph(Paragraph2 p) throws Exception {
		body.append("\\pard\\plain");
		body.append(p.align.equals("center") ? "\\qc" : p.align.equals("right") ? "\\qr"
				: p.align.equals("justify") ? "\\qj" : "\\ql");
		if (p.heading > 0) {
			// Heading 1 becomes outline level 0.
			body.append("\\outlinelevel").append(p.heading - 1);
		}
		if (p.indent > 0) {
			body.append("\\li").append(twips(p.indent));
		}
		// The space ends the last control word so the first run's text is not read as part of it.
		body.append(' ');
		// the list prefix ("1. ", a bullet) comes first, as the htm and docx writers put it
		ArrayList leads = p.prefixItems();
		for (int i = 0; i < leads.size(); i++) {
			run((TextElement) leads.get(i));
		}
		ArrayList boxes = new ArrayList();
		for (int i = 0; i < p.children.size(); i++) {
			Object c = p.children.get(i);
			if (c instanceof TextElement) {
				run((TextElement) c);
			} else if (c instanceof ImageElement) {
				image((ImageElement) c);
			} else if (c instanceof DocNode) {
				boxes.add(c);
			}
		}
		// Boxes found among the children are written after the paragraph ends, as blocks of their
		// own rather than inline.
		body.append("\\par\n");
		for (int i = 0; i < boxes.size(); i++) {
			node((DocNode) boxes.get(i));
		}
		if (p.pageBreak) {
			body.append("\\page\n");
		}
	}

	/** A box: a table as rows, an image, else the paragraphs and boxes it holds. */
	private void node(DocNode n) throws Exception {
		if (n instanceof QueryItem) {
			table((QueryItem) n);
		} else if (n instanceof ImageElement) {
			body.append("\\pard\\plain ");
			image((ImageElement) n);
			body.append("\\par\n");
		} else if (n instanceof Paragraph2) {
			paragraph((Paragraph2) n);
		} else {
			// Only DocNode children are visited; anything else directly inside the box is skipped.
			for (int i = 0; i < n.children.size(); i++) {
				if (n.children.get(i) instanceof DocNode) {
					node((DocNode) n.children.get(i));
				}
			}
		}
	}

	private void table(QueryItem t) throws Exception {
		int rows = 0;
		int cols = 0;
		for (int i = 0; i < t.children.size(); i++) {
			if (t.children.get(i) instanceof TableCell2) {
				TableCell2 c = (TableCell2) t.children.get(i);
				// The grid covers every cell's start plus its span, with a span of 0 counted as 1.
				// For example, a cell at row 2 with rowSpan 0 makes rows at least 3. Spans are not
				// merged in the output.
				rows = Math.max(rows, c.row + Math.max(1, c.rowSpan));
				cols = Math.max(cols, c.col + Math.max(1, c.colSpan));
			}
		}
		// For example, "80,x" with 3 columns gives 80, then the default twice.
		int[] widths = sizes(t.columnWidths, cols, QueryItem.DEFAULT_COLUMN_WIDTH);
		for (int r = 0; r < rows; r++) {
			body.append("\\trowd\\trgaph108");
			int x = 0;
			for (int c = 0; c < cols; c++) {
				// \cellx takes each cell's right edge, so widths accumulate: widths 80 and 100
				// give edges at 1200 and 2700 twips.
				x += widths[c];
				body.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx").append(twips(x));
			}
			body.append('\n');
			for (int c = 0; c < cols; c++) {
				body.append("\\pard\\intbl ");
				TableCell2 cell = cellAt(t, r, c);
				if (cell != null) {
					List paras = cell.getParagraphs();
					for (int k = 0; k < paras.size(); k++) {
						Paragraph2 p = (Paragraph2) paras.get(k);
						// Only text runs are written in a cell; images, boxes and list prefixes
						// are left out.
						for (int j = 0; j < p.children.size(); j++) {
							if (p.children.get(j) instanceof TextElement) {
								run((TextElement) p.children.get(j));
							}
						}
						// A cell's paragraphs are separated by line breaks within the same cell.
						if (k < paras.size() - 1) {
							body.append("\\line ");
						}
					}
				}
				body.append("\\cell\n");
			}
			body.append("\\row\n");
		}
		// An empty plain paragraph ends table mode so that the next paragraph is not drawn into
		// the last row.
		body.append("\\pard\\plain\\par\n");
	}

	/**
	 * Linear scan returning the first cell that starts at this position. Grid positions covered by
	 * a span, or with no cell, get null.
	 */
	private static TableCell2 cellAt(QueryItem t, int row, int col) {
		for (int i = 0; i < t.children.size(); i++) {
			if (t.children.get(i) instanceof TableCell2) {
				TableCell2 c = (TableCell2) t.children.get(i);
				if (c.row == row && c.col == col) {
					return c;
				}
			}
		}
		return null;
	}

	private static int[] sizes(String list, int n, int dflt) {
		int[] ret = new int[n];
		String[] ss = list == null ? new String[0] : list.split(",");
		for (int i = 0; i < n; i++) {
			try {
				// Blank or non-numeric entries throw NumberFormatException and fall back to dflt.
				ret[i] = i < ss.length ? Integer.parseInt(ss[i].trim()) : dflt;
			} catch (NumberFormatException e) {
				ret[i] = dflt;
			}
		}
		return ret;
	}

	private void run(TextElement t) {
		Font f = t.font;
		// \fs is in half-points; pixels times 1.5 converts at 96 dpi, so a 16 px font gives 24,
		// which is 12 pt.
		body.append("{\\f").append(index(fonts, f.getName())).append("\\fs").append(Math.round(f.getSize2D() * 1.5));
		if (f.isBold()) {
			body.append("\\b");
		}
		if (f.isItalic()) {
			body.append("\\i");
		}
		if (t.underline > 0) {
			body.append("\\ul");
		}
		if (t.strikethrough) {
			body.append("\\strike");
		}
		if (t.fontColor != null) {
			body.append("\\cf").append(index(colors, t.fontColor) + 1);
		}
		body.append(' ').append(escape(t.getDisplayText())).append('}');
	}

	private void image(ImageElement e) throws Exception {
		// If the image cannot be loaded, nothing is written and the paragraph continues without
		// it.
		BufferedImage img = ImageUtil.loadImage(e.doc, null, e.src, null, null, true);
		if (img == null) {
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		// The display size falls back to the image's own pixel size when width or height is not
		// set.
		int w = e.width > 0 ? e.width : img.getWidth();
		int h = e.height > 0 ? e.height : img.getHeight();
		body.append("{\\pict\\pngblip\\picw").append(img.getWidth()).append("\\pich").append(img.getHeight())
				.append("\\picwgoal").append(twips(w)).append("\\pichgoal").append(twips(h)).append('\n');
		byte[] data = bos.toByteArray();
		for (int i = 0; i < data.length; i++) {
			// Each byte becomes two hex digits, high nibble first; masking with 15 undoes the sign
			// extension of negative bytes.
			body.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
			// A newline after every 64 bytes (128 hex digits) keeps lines short; readers skip
			// whitespace in picture data.
			if (i % 64 == 63) {
				body.append('\n');
			}
		}
		body.append("}");
	}

	private static int index(List list, Object o) {
		// indexOf compares with equals, so equal colours or font names share one entry.
		int i = list.indexOf(o);
		if (i < 0) {
			list.add(o);
			i = list.size() - 1;
		}
		return i;
	}

	/** RTF text: control characters escaped, non-ASCII as \\uN? (signed 16 bit). */
	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '{' || c == '}') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\line ");
			} else if (c == '\t') {
				sb.append("\\tab ");
			} else if (c > 127) {
				sb.append("\\u").append((int) (short) c).append('?');
			} else if (c >= 32) {
				// Characters below 32 other than newline and tab are dropped.
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
