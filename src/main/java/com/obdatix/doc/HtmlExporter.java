/*
 * Writes a laid-out document as HTML, either as a full page to a stream or as a page string built
 * from one element's children. writeHtml emits the head and page-wide style, then each paragraph
 * in flow, then each top-level shape positioned absolutely. Paragraphs, shapes, tables, form
 * controls and text runs call one another recursively, and buildStyle produces the inline CSS for
 * the boxed elements. The vectorBorder flag is passed down through every writer; when set, plain
 * shapes become VML v:shape elements whose stroke and fill are written as attributes rather than
 * CSS.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.DateFormats;
import com.talvezo.util.NumberParser;
import com.talvezo.util.TextUtils;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class HtmlExporter {
	/**
	 * Shared Graphics2D from DocConstants that buildShape uses when building the outline of a VML
	 * shape.
	 */
	private static Graphics2D getGraphics() {
		return DocConstants.measureGraphics;
	}

	/**
	 * Escapes the five HTML-special characters for use in attribute values and text, copying every
	 * other character as is. The value goes through String.valueOf, so null becomes the text null,
	 * and a<b & "c" comes out as a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeAttr(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void writeHtml(XDoc doc, OutputStream out, boolean vectorBorder) throws Exception {
		// Encodes in UTF-8 to match the charset declared in the meta tag below; the writer wraps
		// out, so the close at the end also closes the caller's stream.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		// The VML namespace is declared only in vector mode, where shapes are written as v:shape
		// elements.
		if (vectorBorder) {
			pw.println("<html xmlns:v=\"urn:schemas-microsoft-com:vml\">");
		} else {
			pw.println("<html>");
		}
		pw.println("<head>");
		pw.println(new StringBuffer().append("<title>").append(escapeAttr(doc.getMeta("title", "Acme Docs"))).append(
		"</title>").toString());
		pw.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		pw.println("<meta name=\"Generator\" content=\"Acme Docs 8.3.5\">");
		pw.println(new StringBuffer().append("<meta name=\"DateTime\" content=\"").append(
				DateFormats.nowString()).append("\">").toString());
		pw.println("<style>");

		// Boxes are written as spans, so they are made inline-block to take the width and height
		// that buildStyle sets, and content beyond that size is clipped.
		pw.println("span {display:inline-block;overflow:hidden;}");
		pw.println("div {overflow:hidden;}");
		if (vectorBorder) {
			// The backslash escapes the colon in the CSS selector; the rule binds the v: and o:
			// elements to the built-in VML behavior.
			pw.println("v\\:* { behavior: url(#default#VML);}");
			pw.println("o\\:* { behavior: url(#default#VML);}");
		}
		pw.println("</style>");

		pw.println("</head>");
		pw.println(new StringBuffer().append("<body style=\"background-color:").append(
				ColorParser.toHexString(doc.backRect.fillColor)).append(";\">").toString());
		pw.flush();
		// Flow content is written first; top-level shapes follow with floating set, so they are
		// placed absolutely from their own x and y.
		for (int i = 0; i < doc.paraList.size(); i++) {
			writeParagraph(pw, (Paragraph2) doc.paraList.get(i), vectorBorder);
		}
		for (int i = 0; i < doc.shapeList.size(); i++) {
			writeShape(pw, (Control) doc.shapeList.get(i), true, vectorBorder);
		}
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
		pw.close();
	}

	/**
	 * Writes one paragraph as a div carrying alignment, indent, float and background, then its
	 * prefix items and children in order, wrapped in h1 to h6 when heading is in that range; any
	 * other heading value adds no heading tag.
	 */
	private static void writeParagraph(PrintWriter pw, Paragraph2 para, boolean vectorBorder) {
		pw.print("<div style=\"");
		if (!para.align.equals("left")) {
			pw.print(new StringBuffer().append("text-align:").append(escapeAttr(para.align)).append(";")
					.toString());
		}
		if (para.indent != 0) {
			pw.print(new StringBuffer().append("margin-left:").append(para.indent).append(";")
					.toString());
		}
		// A paragraph holding only an embed control floats to its alignment so text can sit beside
		// it; an empty alignment is replaced with left on the paragraph object itself.
		if (para.children.size() == 1 && para.children.get(0) instanceof Control
				&& ((Control) para.children.get(0)).kind.equals("embed")) {
			if (para.align.length() == 0) {
				para.align = "left";
			}
			pw.print(new StringBuffer().append("float:").append(escapeAttr(para.align)).append(";").toString());
		}
		// No trailing semicolon is needed because this is the last property before the closing
		// quote.
		if (para.backColor != null) {
			pw.print(new StringBuffer().append("background-color:").append(
					ColorParser.toHexString(para.backColor)).toString());
		}
		pw.print("\">");
		if (para.heading > 0 && para.heading < 7) {
			pw.print(new StringBuffer().append("<h").append(para.heading).append(">")
					.toString());
		}
		// The prefix items are written before the paragraph's children.
		if (para.prefix.length() > 0) {
			ArrayList textRuns = para.prefixItems();
			for (int i = 0; i < textRuns.size(); i++) {
				if (textRuns.get(i) instanceof TextElement) {
					writeTextRun(pw, (TextElement) textRuns.get(i));
				} else {
					writeShape(pw, (Control) textRuns.get(i), false, vectorBorder);
				}
			}
		}
		// Anything that is not a TextElement is cast to Control, so a child of any other type
		// throws ClassCastException.
		for (int i = 0; i < para.children.size(); i++) {
			if (para.children.get(i) instanceof TextElement) {
				writeTextRun(pw, (TextElement) para.children.get(i));
			} else {
				writeShape(pw, (Control) para.children.get(i), false, vectorBorder);
			}
		}
		if (para.heading > 0 && para.heading < 7) {
			pw.print(new StringBuffer().append("</h").append(para.heading).append(">")
					.toString());
		}
		pw.println("</div>");
	}

	/**
	 * Builds the whole style attribute, name and both quotes included: padding, position and
	 * layering, size, and border and fill unless VML draws them. floating chooses absolute
	 * placement from the box's x and y; otherwise the box is placed relative, in flow.
	 */
	private static String buildStyle(Element2 body, boolean floating, boolean vectorBorder) {
		StringBuffer style = new StringBuffer(new StringBuffer().append("style=\"padding:")
				.append(body.doc.intScale(body.padding)).append("px;").toString());
		if (body instanceof QueryItem) {
			style.append("border-collapse:collapse;");
		}
		if (floating) {
			style.append("position:absolute;");
			// Shapes placed "bottom" (zPosition, 文字下方) are layered behind the flow content.
			if (body.kind.equals("bottom")) {
				style.append("z-index:-1;");
			} else {
				style.append("z-index:1;");
			}
			// Position is pulled back one pixel and size grown by one, so an intScale result of 40
			// for x gives left:39px and a width scaling to 100 gives width:101px.
			style.append("left:").append(body.doc.intScale(body.x) - 1).append("px;");
			style.append("top:").append(body.doc.intScale(body.y) - 1).append("px;");
		} else {
			// the box's children are written floating, placed from its corner
			style.append("position:relative;");
		}
		if (!floating && body.valign != null) {
			if (body.valign.equals("top")) {
				style.append("vertical-align:top;");
			} else if (body.valign.equals("center")) {
				style.append("vertical-align:middle;");
			}
		}
		if ("v".equals(body.extraAttributes.get("layoutFlow"))) {
			style.append("layout-flow:vertical-ideographic;");
		}
		style.append("width:").append(body.doc.intScale(body.width) + 1).append("px;");
		style.append("height:").append(body.doc.intScale(body.height) + 1).append("px;");
		// In vector mode a plain shape's border and fill are written as VML stroke and fill
		// attributes in writeShape instead, so here CSS borders and fill are kept only for table
		// cells.
		if (!vectorBorder || body instanceof TableCell2) {
			if (body.lineColor != null) {
				// Border width is the scaled line width rounded to whole pixels; scale 1.5 and
				// lineWidth 1 give round(1.5) = 2.
				int bw = (int) Math.round(body.doc.scale * body.lineWidth);
				// The "line" attribute is ordered left,top,right,bottom with "1" meaning drawn. For
				// example, "1,0,1,0" resets all widths to 0 and then sets only left and right. A
				// missing or empty value, or "1,1,1,1", uses one width for all sides.
				if (((String) body.extraAttributes.get("line")) != null && ((String) body.extraAttributes.get("line")).length() > 0
						&& !((String) body.extraAttributes.get("line")).equals("1,1,1,1")) {
					style.append("border-width:0;");
					String[] sides = ((String) body.extraAttributes.get("line")).split(",");
					if (sides[0].equals("1")) {
						style.append("border-left-width:").append(bw).append(";");
					}
					if (sides.length > 1 && sides[1].equals("1")) {
						style.append("border-top-width:").append(bw).append(";");
					}
					if (sides.length > 2 && sides[2].equals("1")) {
						style.append("border-right-width:").append(bw).append(";");
					}
					if (sides.length > 3 && sides[3].equals("1")) {
						style.append("border-bottom-width:").append(bw).append(";");
					}
				} else {
					style.append("border-width:").append(bw).append(";");
				}
				// Dash style "0" draws solid borders; every other value is written as dotted.
				if (body.dashStyle.equals("0")) {
					style.append("border-style:solid;");
				} else {
					style.append("border-style:dotted;");
				}
				style.append("border-color:").append(ColorParser.toHexString(body.lineColor)).append(";");
			}
			if (body.fillColor != null) {
				style.append("background-color:").append(
						ColorParser.toHexString(body.fillColor)).append(";");
			}
		}
		style.append("\"");
		return style.toString();
	}

	/**
	 * Builds the grid from the comma-separated rowHeights and columnWidths. Each piece is parsed
	 * with 20 for rows or 60 for columns passed as the default, and an empty list still splits
	 * into one piece, so it yields one row or column.
	 */
	private static void writeTable(PrintWriter out, QueryItem table, boolean floating,
			boolean vectorBorder) {
		out.print("<table cellspacing=0 cellpadding=0 ");
		out.print(buildStyle(table, floating, vectorBorder));
		out.print(">");
		String[] rowHeights = table.rowHeights.split(",");
		String[] colWidths = table.columnWidths.split(",");
		int[] nRowHeights = new int[rowHeights.length];
		int[] nColWidths = new int[colWidths.length];
		for (int i = 0; i < nRowHeights.length; i++) {
			nRowHeights[i] = NumberParser.parseInt(rowHeights[i], 20);
		}
		for (int i = 0; i < nColWidths.length; i++) {
			nColWidths[i] = NumberParser.parseInt(colWidths[i], 60);
		}
		// The grid is sized from those lists, so the row and column counts come from them and not
		// from the cells.
		TableCell2[][] cells = new TableCell2[nRowHeights.length][nColWidths.length];
		for (int i = 0; i < table.children.size(); i++) {
			TableCell2 cell = (TableCell2) table.children.get(i);
			// Cells outside the declared grid are dropped. A later cell at the same row and column
			// replaces an earlier one, and empty slots that no merged cell covers become a bare
			// <td>.
			if (cell.row < nRowHeights.length && cell.col < nColWidths.length) {
				cells[cell.row][cell.col] = cell;
			}
		}
		for (int i = 0; i < nRowHeights.length; i++) {
			out.print("<tr>");
			for (int j = 0; j < nColWidths.length; j++) {
				if (cells[i][j] != null) {
					TableCell2 cell = cells[i][j];
					// The cell's own width and height are overwritten with its slot's column width
					// and row height, which buildStyle then writes out.
					cell.width = nColWidths[j];
					cell.height = nRowHeights[i];
					writeShape(out, cell, false, vectorBorder);
				} else if (table.getCell(i, j) == null) {
					out.print("<td></td>");
				}
			}
			out.print("</tr>");
		}
		out.print("</table>");
	}

	/**
	 * Maps the type to a form element: button becomes a submit input, image and file a file input,
	 * textarea a textarea holding the value, combo, select and list a select (list adds multiple),
	 * radio and check a span of inputs, and any other type an input of that type carrying the
	 * value.
	 */
	private static void writeFormControl(PrintWriter out, LabelElement fp, boolean floating,
			boolean vectorBorder) {
		String resolvedType = fp.type;
		if (resolvedType.equals("button")) {
			out.print(new StringBuffer().append("<input name=\"").append(escapeAttr(fp.name)).append(
					"\"  type=\"submit\" value=\"").append(escapeAttr(fp.value)).append("\" ").append(
					buildStyle(fp, floating, vectorBorder)).append(">").toString());
		} else if (resolvedType.equals("image") || resolvedType.equals("file")) {
			out.print(new StringBuffer().append("<input name=\"").append(escapeAttr(fp.name))
					.append("\" type=\"file\" ").append(buildStyle(fp, floating, vectorBorder))
					.append(">").toString());
		} else if (resolvedType.equals("textarea")) {
			out.print(new StringBuffer().append("<textarea name=\"").append(escapeAttr(fp.name)).append("\" ")
					.append(buildStyle(fp, floating, vectorBorder)).append(">").append(escapeAttr(fp.value))
					.toString());
			out.print("</textarea>");
		} else if (resolvedType.equals("combo") || resolvedType.equals("select")
				|| resolvedType.equals("list")) {
			out.print(new StringBuffer().append("<select name=\"").append(escapeAttr(fp.name)).append("\" ")
					.append(buildStyle(fp, floating, vectorBorder)).append(
							resolvedType.equals("list") ? " multiple=true " : "").append(">")
					.toString());
			// Options come one per line as value,label split at the first comma: "a,Apple" gives
			// value a and label Apple, "x,y,z" gives value x and label y,z, and a line with no
			// comma serves as both. An empty option string still yields one empty option.
			String[] split = fp.option.split("\n");
			String[][] items = new String[split.length][2];
			for (int i = 0; i < split.length; i++) {
				if (split[i].indexOf(",") >= 0) {
					items[i][0] = split[i].substring(0, split[i].indexOf(","));
					items[i][1] = split[i].substring(split[i].indexOf(",") + 1);
				} else {
					items[i][0] = split[i];
					items[i][1] = split[i];
				}
			}
			for (int i = 0; i < items.length; i++) {
				out.print(new StringBuffer().append("<option value=\"").append(escapeAttr(items[i][0])).append(
						"\">").append(escapeAttr(items[i][1])).append("</option>").toString());
			}
			out.print("</select>");
			return;
		} else if (resolvedType.equals("radio") || resolvedType.equals("check")) {
			String[] split = fp.option.split("\n");
			String[][] items = new String[split.length][2];
			for (int i = 0; i < split.length; i++) {
				if (split[i].indexOf(",") >= 0) {
					items[i][0] = split[i].substring(0, split[i].indexOf(","));
					items[i][1] = split[i].substring(split[i].indexOf(",") + 1);
				} else {
					items[i][0] = split[i];
					items[i][1] = split[i];
				}
			}
			// Converted after parsing, so only the emitted type attribute changes; every input
			// shares fp.name, so radios form one group.
			if (resolvedType.equals("check")) {
				resolvedType = "checkbox";
			}
			out.print(new StringBuffer().append("<span ").append(buildStyle(fp, floating, vectorBorder)).append(">").toString());
			for (int i = 0; i < items.length; i++) {
				out.print(new StringBuffer().append("<input name=\"").append(escapeAttr(fp.name)).append(
						"\" type=\"").append(escapeAttr(resolvedType)).append("\" value=\"").append(
						escapeAttr(items[i][0])).append("\">").append(escapeAttr(items[i][1])).toString());
			}
			out.print("</span>");
		} else {
			out.print(new StringBuffer().append("<input name=\"").append(escapeAttr(fp.name)).append("\" type=\"").append(escapeAttr(resolvedType)).append(
					"\" value=\"").append(escapeAttr(fp.value)).append("\" ").append(
					buildStyle(fp, floating, vectorBorder)).append(">").toString());
		}
	}

	/**
	 * Lines, tables and form controls are delegated and return at once. Anything else must be an
	 * Element2, or the cast below throws, and is written as a td, an img, or a span or v:shape,
	 * possibly inside a link, followed by its nested content.
	 */
	private static void writeShape(PrintWriter pw, Control control, boolean floating,
			boolean vectorBorder) {
		if (control instanceof LineElement) {
			pw.print("<hr>");
			return;
		} else if (control instanceof QueryItem) {
			writeTable(pw, (QueryItem) control, floating, vectorBorder);
			return;
		} else if (control instanceof LabelElement) {
			writeFormControl(pw, (LabelElement) control, floating, vectorBorder);
			return;
		}
		Element2 body = (Element2) control;
		// Every branch leaves the opening tag unclosed so that buildStyle and the VML attributes
		// can be appended; the closing > is printed after the branches.
		if (body instanceof TableCell2) {
			TableCell2 ts = (TableCell2) body;
			pw.print("<td ");
			if (ts.colSpan > 1) {
				pw.print(new StringBuffer().append(" colspan=").append(ts.colSpan).append(" ")
						.toString());
			}
			if (ts.rowSpan > 1) {
				pw.print(new StringBuffer().append(" rowspan=").append(ts.rowSpan).append(" ")
						.toString());
			}
			pw.print(buildStyle(body, floating, vectorBorder));
		} else if (body instanceof ImageElement) {
			ImageElement ie = (ImageElement) body;
			if (ie.src.length() > 0) {
				// A BASE64: prefix marks inline data: its seven characters are dropped and the
				// rest becomes a PNG data URI.
				if (ie.src.startsWith("BASE64:")) {
					pw.print(new StringBuffer().append("<img src=\"data:image/png;base64,").append(
							escapeAttr(ie.src.substring(7))).append("\" ").toString());
				} else {
					pw.print(new StringBuffer().append("<img src=\"").append(escapeAttr(ie.src)).append("\" ")
							.toString());
				}
			} else {
				pw.print("<img ");
			}
			pw.print(buildStyle(body, floating, vectorBorder));
		} else {
			if (body.href.length() > 0) {
				if (body.href.length() > 0) {
					// The href holds the URL on its first line and an optional target on its
					// second, so "page.html\n_blank" gives href page.html and target _blank.
					String[] lInfo = body.href.split("\n");
					pw.print(new StringBuffer().append("<a href=\"").append(escapeAttr(lInfo[0])).append("\"")
							.toString());
					if (lInfo.length > 1) {
						pw.print(new StringBuffer().append(" target=\"").append(escapeAttr(lInfo[1])).append(
								"\"").toString());
					}
					pw.print(">");
				}
			}
			if (vectorBorder) {
				// coordsize uses the same scaled width and height plus one that buildStyle writes,
				// so path coordinates line up with pixels.
				pw.print(new StringBuffer().append("<v:shape coordsize=\"").append(
						body.doc.intScale(body.width) + 1).append(",").append(
						body.doc.intScale(body.height) + 1).append("\" path=\"").toString());
				// The outline is built at unscaled size and is transformed only when the document
				// scale is not 1.
				Shape shape = body.buildShape(getGraphics());
				if (body.doc.scale != 1) {
					AffineTransform at = new AffineTransform();
					at.scale(body.doc.scale, body.doc.scale);
					shape = at.createTransformedShape(shape);
				}
				pw.print(ImageUtil.toPath(shape));
				pw.println("\" ");
			} else {
				pw.print("<span ");
			}
			pw.print(buildStyle(body, floating, vectorBorder));
			if (vectorBorder) {
				if (body.lineColor != null) {
					pw.print(new StringBuffer().append(" strokecolor=\"").append(
							ColorParser.toHexString(body.lineColor)).append("\" ")
							.toString());
				}
				if (body.fillColor != null) {
					pw.print(new StringBuffer().append(" fillcolor=\"").append(
							ColorParser.toHexString(body.fillColor)).append("\" ")
							.toString());
				}
				// Stroke weight uses the same rounding as the CSS border width in buildStyle.
				int bw = (int) Math.round(body.doc.scale * body.lineWidth);
				pw.print(new StringBuffer().append(" strokeweight=").append(bw).append(" ")
						.toString());
			}
		}
		pw.print(">");
		// Nested paragraphs stay in flow while nested Element2 boxes are written floating, placed
		// from this box; other node types are skipped.
		for (int i = 0; i < body.children.size(); i++) {
			DocNode dn = (DocNode) body.children.get(i);
			if (dn instanceof Paragraph2) {
				writeParagraph(pw, (Paragraph2) dn, vectorBorder);
			} else if (dn instanceof Element2) {
				writeShape(pw, (Element2) dn, true, vectorBorder);
			}
		}
		// Closing mirrors the opening tag: td for cells, nothing for images, and v:shape or span
		// otherwise. The link is closed only where one could have been opened, which excludes
		// cells and images.
		if (body instanceof TableCell2) {
			pw.print("</td>");
		} else if (!(body instanceof ImageElement)) {
			if (vectorBorder) {
				pw.println("</v:shape>");
			} else {
				pw.println("</span>");
			}
		}
		if (body.href.length() > 0 && !(body instanceof TableCell2) && !(body instanceof ImageElement)) {
			pw.println("</a>");
		}
	}

	/**
	 * Empty text writes a single &nbsp; instead of a styled span.
	 */
	private static void writeTextRun(PrintWriter pw, TextElement txe) {
		if (txe.text.length() > 0) {
			// a run is inline text: as an inline-block (the span rule of the page, for boxes) its
			// spaces at either end would be dropped, and the words of two runs run together
			StringBuffer style = new StringBuffer("<span style=\"display:inline;");
			if (txe.valign != null) {
				if (txe.valign.equals("top")) {
					style.append("vertical-align:top;");
				} else if (txe.valign.equals("center")) {
					style.append("vertical-align:middle;");
				}
			}
			style.append("font-family:").append(escapeAttr(txe.font.getName())).append(";");
			// Font size is scaled through the document's intScale, in the same way as box sizes.
			style.append("font-size:").append(txe.doc.intScale(txe.font.getSize())).append("px;");
			if (txe.font.isBold()) {
				style.append("font-weight:bold;");
			}
			if (txe.font.isItalic()) {
				style.append("font-style:italic;");
			}
			// Underline takes precedence: a run that is both underlined and struck through gets
			// only text-decoration:underline.
			if (txe.underline > 0) {
				style.append("text-decoration:underline;");
			} else if (txe.strikethrough) {
				style.append("text-decoration:line-through;");
			}
			if (txe.fontColor != null) {
				style.append("color:").append(ColorParser.toHexString(txe.fontColor)).append(
						";");
			}
			if (txe.backColor != null) {
				style.append("background-color:").append(ColorParser.toHexString(txe.backColor))
						.append(";");
			}
			style.append("\">");
			// The link sits inside the styled span and uses the same URL-then-target lines as box
			// links.
			if (txe.href.length() > 0) {
				String[] lInfo = txe.href.split("\n");
				style.append("<a href=\"").append(escapeAttr(lInfo[0])).append("\"");
				if (lInfo.length > 1) {
					style.append(" target=\"").append(escapeAttr(lInfo[1])).append("\"");
				}
				style.append(">");
			}
			// The display text, not the raw text field, is what gets escaped and written.
			style.append(TextUtils.escapeHtml(txe.getDisplayText()));
			if (txe.href.length() > 0) {
				style.append("</a>");
			}
			style.append("</span>");
			pw.print(style.toString());
		} else {
			pw.print("&nbsp;");
		}
	}

	/**
	 * Returns a standalone page for one element's children, with vector mode off and no style
	 * block, so spans keep their default display. Closing a StringWriter keeps its contents, so
	 * toString still works after close.
	 */
	public static String toHtml(Element2 body) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("<html>");
		pw.println("<head>");
		pw.println("<title>Acme Docs</title>");
		pw.println("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
		pw.println("<meta name=\"Generator\" content=\"Acme Docs 8.3.5\">");
		pw.println(new StringBuffer().append("<meta name=\"DateTime\" content=\"").append(
				DateFormats.nowString()).append("\">").toString());
		pw.println("</head>");
		pw.println("<body>");
		pw.flush();
		for (int i = 0; i < body.children.size(); i++) {
			DocNode dn = (DocNode) body.children.get(i);
			if (dn instanceof Paragraph2) {
				writeParagraph(pw, (Paragraph2) dn, false);
			} else if (dn instanceof Element2) {
				Element2 shape = (Element2) dn;
				writeShape(pw, shape, true, false);
			}
		}
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
		pw.close();
		return sw.toString();
	}
}
