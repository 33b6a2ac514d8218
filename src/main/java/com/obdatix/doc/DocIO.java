/*
 * Converts an in-memory XDoc to and from many file formats by dispatching on a lowercase format
 * key. Saving goes save → writeFormat, which checks ZIP composite keys, the native xdoc form,
 * formats registered in FormatConfig, and then a fixed chain of built-in exporters. The per-page
 * writers assign a shared PrintState to doc.print and collect link, tooltip and input shapes page
 * by page. When they write into a ZipOutputStream, they finish the archive with writeMeta. Loading
 * goes load(path) → load(stream, format, path, attributes), where text after a comma in the key is
 * used as a character encoding and unknown formats fall back to plain-text parsing with chapter
 * detection.
 */
package com.obdatix.doc;

import com.hg.swing.BaseShape;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.CharsetDetector;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.DateFormats;
import com.talvezo.util.HgException;
import com.talvezo.util.TextUtils;
import com.talvezo.util.UrlStream;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;
import com.hg.xdoc.XDocIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * 格式转换器
 */
public class DocIO {

	/**
	 * Derives the format key from the text after the last dot, lowercased. A name with no dot, or
	 * whose only dot is the first character, keeps the default "xdoc". Examples: "a.JPEG" gives
	 * "jpg", "a.html" gives "htm", "report.png.zip" gives "png.zip", and "a.zip" stays "zip"
	 * because the part before ".zip" has no usable dot.
	 */
	public static String extensionOf(String filename) {
		String format = "xdoc";
		int i = filename.lastIndexOf(".");
		if (i > 0) {
			format = filename.substring(i + 1).toLowerCase();

			if (format.equals("jpeg")) {
				format = "jpg";
			}

			if (format.equals("html")) {
				format = "htm";
			}

			// A ".zip" suffix is combined with the extension before it, so writeFormat can package
			// a second format alongside the xdoc entry.
			if (format.equals("zip")) {
				String s = filename.substring(0, i);
				i = s.lastIndexOf(".");
				if (i > 0) {
					format = s.substring(i + 1).toLowerCase() + ".zip";
				}
			}
		}
		return format;
	}

	/**
	 * 保存数据表
	 * 
	 * @param doc
	 * @param fos
	 * @param attributes
	 * @throws HgException
	 */
	public static void writeText(XDoc doc, OutputStream fos, Map attributes) throws HgException {
		try {
			// CsvTableWriter lays the document out into the writer from createWriter, so the
			// "_charset" attribute controls the output encoding.
			new CsvTableWriter(doc, createWriter(fos, attributes)).layoutPages();
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 写出文本类格式
	 */
	public static void writeTxt(XDoc doc, OutputStream fos, Map attributes) throws HgException {
		try {
			// writeFormat reaches this for keys DocLoader reports as supported text formats; the
			// encoding again comes from "_charset".
			new DocTextWriter().writeDocument(doc, createWriter(fos, attributes));
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 将文档保存为HTML，属性"_vml"决定是否采用VML版式
	 * 
	 * @param doc
	 * @param fos
	 * @param attributes
	 * @throws HgException
	 */
	public static void writeVml(XDoc doc, OutputStream fos, Map attributes) throws HgException {
		try {
			// "_vml" defaults to false when it is absent from attributes.
			boolean vml = AttrUtil.getBoolean(attributes, "_vml", false);
			HtmlExporter.writeHtml(doc, fos, vml);

		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 将文档保存为HTML完整版式，可以嵌用到网页中
	 * 
	 * @param doc
	 * @param fos
	 * @throws HgException
	 */
	public static void writeHtml(XDoc doc, OutputStream fos) throws HgException {
		try {
			// Unlike writeVml this path takes no attributes; writeFormat uses it for keys
			// beginning with "dhtm".
			HtmlPageWriter hmw = new HtmlPageWriter(doc);
			hmw.writeTo(fos);
		} catch (Exception ex) {
			throw new HgException("写入HTML文件错误", ex);
		}
	}

	/**
	 * 输出PDF文件，没有itext组件时按图形格式输出
	 * 
	 * @param doc
	 * @param fos
	 * @throws HgException
	 */
	public static void writePdf(XDoc doc, OutputStream fos) throws HgException {
		// Without the itext library the PDF goes through writeGraphic instead, which in turn
		// checks for the "fgio" library.
		if (ConfigUtil.hasLibrary("itext")) {
			PdfExporter.writePdf(doc, fos);
		} else {
			writeGraphic(doc, "pdf", fos);
		}
	}

	/**
	 * 导出EXCEL文件，表格视图单独处理
	 * 
	 * @param doc
	 * @param fos
	 * @throws HgException
	 */
	public static void writeXls(XDoc doc, OutputStream fos) throws HgException {
		ConfigUtil.checkLibrary("poi");
		// Documents whose view is "table" go to ExcelExporter2, and every other view goes to
		// ExcelExporter; both wrap failures in HgException.
		if (doc.getView().equals("table")) {
			try {
				ExcelExporter2.exportDocument(doc, fos);
			} catch (Exception ex) {
				throw new HgException(ex);
			}
		} else {
			try {
				ExcelExporter.export(doc, fos);
			} catch (Exception ex) {
				throw new HgException(ex);
			}
		}
	}

	/**
	 * 导出Microsoft PowerPoint文件
	 * 
	 * @param doc
	 * @param fos
	 * @throws HgException
	 */
	public static void writePpt(XDoc doc, OutputStream fos) throws HgException {
		ConfigUtil.checkLibrary("poi");
		// The scale is forced to 1.0 while slides are exported and restored in finally, so a
		// failing export still leaves the caller's scale as it was.
		double d = doc.scale;
		doc.scale = 1.0;
		try {
			PptExporter pew = new PptExporter(doc);
			pew.exportSlides(fos);
		} catch (Exception ex) {
			throw new HgException(ex);
		} finally {
			doc.scale = d;
		}
	}

	/**
	 * 输出Microsoft XAML文件
	 * 
	 * @param doc
	 * @param fos
	 * @throws HgException
	 */
	public static void writeXaml(XDoc doc, OutputStream fos) throws HgException {
		try {
			XamlWriter xw = new XamlWriter(doc);
			xw.write(fos);
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 写入SVG、EMF、EPS、PS文件
	 * 
	 * @param doc
	 * @param format
	 * @param fos
	 * @throws HgException
	 */
	public static void writeGraphic(XDoc doc, String format, OutputStream fos) throws HgException {
		// Serves the vector formats and the PDF fallback; the "fgio" check runs before any output
		// is written.
		ConfigUtil.checkLibrary("fgio");
		DocExporter.export(doc, format, fos);
	}

	/**
	 * 写出缩略图页面
	 * 
	 * @param doc
	 * @param fos
	 * @throws HgException
	 */
	public static void writeThumbHtml(XDoc doc, String format, OutputStream fos) throws HgException {
		try {
			// Keys beginning with "htm" or "dhtm" are handled by HtmlPageWriter in thumbnail mode
			// and return early. Any other key is used as the image format name for the page files.
			if (format.startsWith("htm") || format.startsWith("dhtm")) {
				// HTML格式直接由HtmlPageWriter输出
				HtmlPageWriter hpw = new HtmlPageWriter(doc);
				hpw.thumbnails = true;
				hpw.writeTo(fos);
				return;
			}
			// The HTML page and every rendered page image go into one ArchiveWriter over fos. Page
			// text is written through pw, while images are added under names like "0.png".
			ArchiveWriter aw = new ArchiveWriter(fos, "UTF-8");
			PrintWriter pw = new PrintWriter(aw);

			StringBuffer w = new StringBuffer("<html>\n");
			w.append("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">\n");
			w.append("<meta name=\"Generator\" content=\"HG XDOC ").append("8.3.5")
					.append("\">\n");
			w.append("<meta name=\"DateTime\" content=\"").append(DateFormats.nowString()).append("\">\n");
			w.append("<style>\n");
			w.append("A {\n");
			w.append("text-decoration: none\n");
			w.append("}\n");
			w.append("A:hover {\n");
			w.append("background-color: #f0f0f0; text-decoration: underline\n");
			w.append("}\n");
			w.append("IMG {\n");
			w.append("border:0px;background-color:white;\n");
			w.append("}\n");
			w.append("div.label {\n");
			w.append("display:block; background-color:#f0f0f0;\n");
			w.append("}\n");
			w.append("</style>\n");
			w.append("<body scroll=no style=\"margin:0;background-color:c0c0c0;\">\n");

			pw.println(w.toString());
			BufferedImage image = null;

			pw.println("<table cellspacing=0 cellpadding=0 >");
			pw.println("<tr>");
			pw.println("<td>");
			pw.println("<div id=\"__thumb\" style=\"padding:5px;border:inset 1px;overflow:auto;\">");

			PrintState print = new PrintState(doc);
			PageSetup ps = doc.getPaper();
			int w2 = ps.getScaledWidth();
			int h2 = ps.getScaledHeight();

			// Thumbnails keep the page aspect ratio with the longer side at 100 pixels. For an 800
			// by 600 page the height becomes (int)(600/800.0*100) = 75 and the width stays 100; a
			// square page gives 100 by 100.
			int thumbWidth = 100;
			int thumbHeight = 100;

			if (w2 > h2) {
				thumbHeight = (int) (h2 / (double) w2 * 100);
			} else {
				thumbWidth = (int) (w2 / (double) h2 * 100);
			}

			// Each page adds a thumbnail and a 1-based label, both linking to anchor "a_i". The
			// page is then rendered at full scaled size and stored as "i.format", the same name
			// the img src attributes in both panels use.
			for (int i = 0; i < doc.pageCount; i++) {
				pw.println("<div align=center style=\"padding:2px;\">");
				pw.println(new StringBuffer().append("<a href=\"#a_").append(i).append("\"><img width=\"")
						.append(thumbWidth).append("\" height=\"").append(thumbHeight).append("\" src=\"").append(i)
						.append(".").append(format).append("\"></a>").toString());

				pw.println(new StringBuffer().append("<a href=\"#a_").append(i).append("\"><div class=\"label\">")
						.append(i + 1).append("</div></a>").toString());

				pw.println("</div>");

				// "bmp" gets an RGB image without alpha, while other formats use ARGB. Since no
				// background is painted, areas the page leaves undrawn stay transparent.
				image = new BufferedImage(w2, h2, format.equals("bmp") ? BufferedImage.TYPE_INT_RGB
						: BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				ImageUtil.applyRenderHints(g);
				print.print(g, null, i);
				g.dispose();

				aw.addImage(new StringBuffer().append(i).append(".").append(format).toString(), image);
			}

			pw.println("</div>");
			pw.println("</td>");
			pw.println("<td>");
			pw.println("<div id=\"__content\" align=center style=\"padding:5px;border:inset 1px;overflow:auto;\">");
			// The right-hand panel shows every page image at full size, each behind the anchor the
			// thumbnails link to.
			for (int i = 0; i < doc.pageCount; i++) {
				pw.println(new StringBuffer().append("<a name=\"a_").append(i).append("\"><img src=\"").append(i)
						.append(".").append(format).append("\"></a>").toString());
			}

			pw.println("</div>");
			pw.println("</td>");
			pw.println("</tr>");
			pw.println("</table>");
			// The script sizes both panels to the window height and gives the content panel the
			// remaining width. It subtracts 18 pixels when the thumbnail panel has a vertical
			// scrollbar.
			pw.println("<script>");
			pw.println("function resize() {");
			pw.println("var h = document.body.clientHeight;");
			pw.println("var thumb = document.getElementById(\"__thumb\");");
			pw.println("var content = document.getElementById(\"__content\")");
			pw.println("thumb.style.height = h;");
			pw.println("content.style.height = h;");
			pw.println(
					"content.style.width = document.body.clientWidth - thumb.clientWidth - (thumb.scrollHeight > thumb.clientHeight ? 18 : 0);");
			pw.println("}");
			pw.println("document.body.onresize=resize;");
			pw.println("resize();");
			pw.println("</script>");
			pw.println("</body>");
			pw.println("</html>");
			aw.finish();
			aw.close();
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 将每一页输出为图像文件
	 * 
	 * @param doc
	 * @param format
	 * @param zos
	 * @throws HgException
	 */
	public static void writeImagePages(XDoc doc, String format, OutputStream zos) throws HgException {
		try {
			// The second PrintState argument is true only when the target is not a ZIP stream,
			// which is the case where just one page image is written.
			PrintState print = new PrintState(doc, !(zos instanceof ZipOutputStream));
			PageSetup ps = doc.getPaper();
			int width = ps.getScaledWidth();
			int height = ps.getScaledHeight();

			// BufferedImage rejects a zero width or height, so an empty page size is raised to 1
			// pixel.
			if (width == 0) {
				width = 1;
			}

			if (height == 0) {
				height = 1;
			}

			// doc.print stays set to this PrintState after the method returns.
			doc.print = print;

			List toolTips = new ArrayList();
			List hrefs = new ArrayList();
			List mappings = new ArrayList();

			BaseShape shape = null;

			BufferedImage image = null;

			for (int i = 0; i < doc.pageCount; i++) {
				// The shape lists on print are cleared before each page, so after print.print they
				// hold only that page's links, tooltips and inputs.
				print.hrefs.clear();
				print.toolTips.clear();
				print.inputs.clear();

				// The caller opens the first ZIP entry. From the second page on, the previous
				// entry is closed and a new one named by the 1-based page number is opened, so
				// page index 1 becomes "2.png". A plain stream gets only the first page, because
				// the loop breaks here.
				if (i > 0) {
					if (zos instanceof ZipOutputStream) {
						((ZipOutputStream) zos).closeEntry();
						((ZipOutputStream) zos).putNextEntry(
								new ZipEntry(new StringBuffer().append(i + 1).append(".").append(format).toString()));
					} else {
						break;
					}
				}

				// PNG keeps an alpha channel. Every other format gets an RGB image pre-filled with
				// white, because RGB pixels start at zero and would otherwise come out black.
				image = new BufferedImage(width, height,
						format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);

				if (!format.equals("png")) {
					Graphics2D g = image.createGraphics();

					g.setColor(Color.WHITE);
					g.fillRect(0, 0, width, height);
					g.dispose();

				}

				Graphics2D g2 = image.createGraphics();
				ImageUtil.applyRenderHints(g2);
				print.print(g2, null, i);
				g2.dispose();

				// Collected shapes are stamped with the 0-based page index; writeMeta adds 1 when
				// it writes the page attribute.
				for (int j = 0; j < print.hrefs.size(); j++) {
					shape = print.hrefs.get(j);
					shape.page = i;
					hrefs.add(shape);
				}

				for (int j = 0; j < print.toolTips.size(); j++) {
					shape = print.toolTips.get(j);
					shape.page = i;
					toolTips.add(shape);
				}

				for (int j = 0; j < print.inputs.size(); j++) {
					shape = (BaseShape) print.inputs.get(j);
					shape.page = i;
					mappings.add(shape);
				}

				// Each page is encoded completely into memory before its bytes are copied to the
				// current entry or stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(image, format, baos);

				zos.write(baos.toByteArray());
			}

			// Only ZIP output gets back.png and meta.xml. The stream is closed at the end either
			// way, including a ZipOutputStream handed in by writeFormat.
			if (zos instanceof ZipOutputStream) {
				writeMeta((ZipOutputStream) zos, doc, width, height, hrefs, toolTips, mappings, print.getBackground());
			}

			zos.close();
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 将每一页输出为XDOC文件，并将结果打包到ZIP文件中
	 * 
	 * @param doc
	 * @param zos
	 * @throws HgException
	 */
	public static void writeXdocPages(XDoc doc, OutputStream zos) throws HgException {
		try {

			// Uses the same page loop as writeImagePages, but each page is laid out rather than
			// rasterised and written as its own xdoc document.
			PrintState print = new PrintState(doc);
			PageSetup ps = doc.getPaper();
			int width = ps.getScaledWidth();
			int height = ps.getScaledHeight();

			if (width == 0) {
				width = 1;
			}

			if (height == 0) {
				height = 1;
			}

			// The heading list is emptied before printing; writeMeta writes an outline only if
			// heads is non-empty again by the time it runs.
			doc.heads.clear();
			doc.print = print;

			List<BaseShape> toolTips = new ArrayList<BaseShape>();
			List<BaseShape> hrefs = new ArrayList<BaseShape>();
			List<BaseShape> mappings = new ArrayList<BaseShape>();

			BaseShape shape = null;
			for (int i = 0; i < doc.pageCount; i++) {
				print.hrefs.clear();
				print.toolTips.clear();
				print.inputs.clear();

				if (i > 0) {
					// Later pages go into entries named "2.xdoc", "3.xdoc" and so on; a plain
					// stream stops after the first page.
					if (zos instanceof ZipOutputStream) {
						((ZipOutputStream) zos).closeEntry();
						((ZipOutputStream) zos).putNextEntry(new ZipEntry(new StringBuffer().append(i + 1)
								.append(".xdoc").toString()));
					} else {
						break;
					}
				}

				// A 1x1 image supplies a throwaway Graphics2D for print.print. Only
				// print.getPageDoc(i) and the collected shapes are used afterwards.
				Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
				print.print(g2, null, i);
				g2.dispose();

				for (int j = 0; j < print.hrefs.size(); j++) {
					shape = print.hrefs.get(j);
					shape.page = i;
					hrefs.add(shape);
				}

				for (int j = 0; j < print.toolTips.size(); j++) {
					shape = print.toolTips.get(j);
					shape.page = i;
					toolTips.add(shape);
				}

				for (int j = 0; j < print.inputs.size(); j++) {
					shape = (BaseShape) print.inputs.get(j);
					shape.page = i;
					mappings.add(shape);
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XmlWriter.writeTo(print.getPageDoc(i), baos);

				zos.write(baos.toByteArray());
			}

			if (zos instanceof ZipOutputStream) {
				writeMeta((ZipOutputStream) zos, doc, width, height, hrefs, toolTips, mappings, print.getBackground());
			}

			zos.close();
		} catch (Exception ex) {
			throw new HgException(ex);
		}
	}

	/**
	 * 导出交互式的JAR文件
	 * 
	 * @param doc
	 * @param fos
	 * @param attributes
	 * @throws HgException
	 */
	public static void writeJar(XDoc doc, OutputStream fos, Map attributes) throws HgException {
		// Both "jar" and "jpd" come here; for "jpd", writeFormat first sets "_withviewer" to
		// "false" in attributes.
		DocExporter2.export(doc, fos, attributes);
	}

	/**
	 * 将背景图像和文档元信息写入ZIP输出流。
	 * 
	 * @param zos ZIP文件输出流
	 * @param doc 文档
	 * @param width 页面宽度
	 * @param height 页面高度
	 * @param hrefs 超链接列表
	 * @param toolTips 提示列表
	 * @param mappings 输入项列表
	 * @param background 背景图像，为空时不写出
	 * @throws IOException
	 */
	public static void writeMeta(ZipOutputStream zos, XDoc doc, int width, int height, List hrefs, List toolTips,
			List mappings, BufferedImage background) throws IOException {
		// back.png is written only when a background image exists, as a PNG entry placed before
		// meta.xml.
		if (background != null) {
			zos.closeEntry();
			zos.putNextEntry(new ZipEntry("back.png"));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(background, "png", baos);
			baos.flush();
			zos.write(baos.toByteArray());
			zos.flush();
		}
		zos.closeEntry();
		// meta.xml holds a "page" element with the scaled width, height and page count, and an
		// "id" with a fresh random UUID on every call. It then holds one element per metaMap key,
		// the outline, and the href, toolTip and input lists.
		zos.putNextEntry(new ZipEntry("meta.xml"));
		Document dom = DocumentHelper.createDocument();
		Element root = dom.addElement("meta");
		Element pages = root.addElement("page");
		pages.addAttribute("width", String.valueOf(width));
		pages.addAttribute("height", String.valueOf(height));
		pages.addAttribute("count", String.valueOf(doc.pageCount));
		root.addElement("id").addCDATA(TextUtils.randomUuid());

		Set nameSet = doc.metaMap.keySet();
		for (String name : (Set<String>) nameSet) {
			Element meta = root.addElement(name);
			// The "thumb" key receives the document's thumbnail encoded with ImageUtil.encode and
			// stays empty when there is none. Other keys are written as CDATA from getMeta.
			if (name.equals("thumb")) {
				BufferedImage bim = doc.getThumb();
				if (bim != null) {
					meta.addCDATA(ImageUtil.encode(bim));
				}
			} else {
				meta.addCDATA(doc.getMeta(name));
			}
		}

		// The outline is built by DocLoader.buildOutline and written recursively from doc.heads;
		// with no headings the element is omitted.
		if (doc.heads.size() > 0) {
			DocLoader.buildOutline(doc);
			addOutline(root.addElement("outline"), doc.heads);
		}

		Element ele = null;

		BaseShape hs = null;

		// Each link and tooltip is written with its text, a 1-based page number and the integer
		// bounding box of its shape; an empty list produces no element.
		if (hrefs.size() > 0) {
			Element overlay = root.addElement("hrefs");
			for (int i = 0; i < hrefs.size(); i++) {
				hs = (BaseShape) hrefs.get(i);
				ele = overlay.addElement("href");
				ele.addAttribute("text", hs.text);
				ele.addAttribute("page", String.valueOf(hs.page + 1));

				Rectangle rc = hs.shape.getBounds();
				ele.addAttribute("x", String.valueOf(rc.x));
				ele.addAttribute("y", String.valueOf(rc.y));
				ele.addAttribute("width", String.valueOf(rc.width));
				ele.addAttribute("height", String.valueOf(rc.height));
			}
		}

		if (toolTips.size() > 0) {
			Element overlay = root.addElement("toolTips");
			for (int i = 0; i < toolTips.size(); i++) {
				hs = (BaseShape) toolTips.get(i);
				ele = overlay.addElement("toolTip");
				ele.addAttribute("text", hs.text);
				ele.addAttribute("page", String.valueOf(hs.page + 1));
				Rectangle rc = hs.shape.getBounds();
				ele.addAttribute("x", String.valueOf(rc.x));
				ele.addAttribute("y", String.valueOf(rc.y));
				ele.addAttribute("width", String.valueOf(rc.width));
				ele.addAttribute("height", String.valueOf(rc.height));
			}
		}

		// Inputs also carry their label as "type" and every entry of their attribute map as an
		// extra attribute.
		if (mappings.size() > 0) {
			Element inputs = root.addElement("inputs");
			for (int i = 0; i < mappings.size(); i++) {
				// Every item in mappings is cast to MappedShape; any other BaseShape here would
				// fail.
				MappedShape ms = (MappedShape) mappings.get(i);
				ele = inputs.addElement("input");
				ele.addAttribute("name", ms.text);
				ele.addAttribute("page", String.valueOf(ms.page + 1));
				Rectangle rc = ms.shape.getBounds();
				ele.addAttribute("x", String.valueOf(rc.x));
				ele.addAttribute("y", String.valueOf(rc.y));
				ele.addAttribute("width", String.valueOf(rc.width));
				ele.addAttribute("height", String.valueOf(rc.height));
				ele.addAttribute("type", ms.label);
				Map properties = ms.attributes;
				Set ss = properties.keySet();
				for (String key : (Set<String>) ss) {
					String value = properties.get(key).toString();
					// XML attribute normalisation would turn line breaks into spaces, so each
					// newline becomes the two characters backslash and n. For example, "a",
					// newline, "b" is written as a\nb with a literal backslash.
					if (value.indexOf("\n") >= 0) {
						value = TextUtils.replace(value, "\n", "\\n");
					}
					ele.addAttribute(key, value);
				}
			}
		}

		// The XML goes straight into the open meta.xml entry, and the ZIP stream is flushed
		// afterwards.
		XMLWriter xw = new XMLWriter(zos);
		xw.write(dom);
		xw.flush();
		xw.close();
		zos.flush();
	}

	private static PrintWriter createWriter(OutputStream fos, Map options)
			throws java.io.UnsupportedEncodingException {
		// "_charset" selects the encoding; an absent or empty value falls back to the platform
		// default charset of OutputStreamWriter.
		String encoding = AttrUtil.getString(options, "_charset", "");
		if (encoding.length() > 0) {
			return new PrintWriter(new OutputStreamWriter(fos, encoding));
		} else {
			return new PrintWriter(new OutputStreamWriter(fos));
		}
	}

	/**
	 * Walks the heading tree depth-first, emitting one "node" per heading with its title, 1-based
	 * page and position. Children are nested under their parent's node.
	 */
	private static void addOutline(Element parent, ArrayList heads) {
		Heading heading = null;
		Element child = null;
		for (int i = 0; i < heads.size(); i++) {
			heading = (Heading) heads.get(i);
			child = parent.addElement("node");
			child.addAttribute("label", heading.getTitle());
			child.addAttribute("page", String.valueOf(heading.page + 1));
			child.addAttribute("x", String.valueOf(heading.x));
			child.addAttribute("y", String.valueOf(heading.y));
			if (heading.children != null) {
				addOutline(child, heading.children);
			}
		}
	}

	/**
	 * 将文档保存至磁盘等设备
	 * 
	 * @param doc
	 * @param path
	 * @throws HgException
	 */
	public static void save(XDoc doc, String path) throws HgException {
		// Uses an empty attribute map and takes the format from the path's extension.
		save(doc, path, new HashMap());
	}

	public static void save(XDoc doc, String path, Map attributes) throws HgException {
		// For example, "out/report.png.zip" saves as "png.zip".
		save(doc, path, extensionOf(path), attributes);
	}

	public static void save(XDoc doc, String path, String format) throws HgException {
		save(doc, path, format, new HashMap());
	}

	public static void save(XDoc doc, String target, String format, Map attributes) throws HgException {
		// Failures while opening the output from UrlStream are wrapped in HgException before
		// anything is written.
		UrlStream urlStream = new UrlStream(target);
		OutputStream fos;
		try {
			fos = urlStream.openOutput();
		} catch (IOException e) {
			throw new HgException(e);
		}

		boolean written = false;
		try {
			writeFormat(doc, fos, format, attributes);
			written = true;
		} catch (HgException ex) {
			throw ex;
		} finally {
			// The stream is always flushed and closed; close errors are reported only after a
			// successful write, so an exception from writeFormat is what reaches the caller.
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				if (written) {
					throw new HgException(e);
				}
			}
		}
	}

	/**
	 * 将文档保存至各种格式的输入流中
	 * 
	 * @param doc
	 * @param os 输出流
	 * @param format 输出格式
	 * @throws HgException
	 */
	public static void writeFormat(XDoc doc, OutputStream os, String format) throws HgException {
		writeFormat(doc, os, format, new HashMap());
	}

	public static void writeFormat(XDoc doc, OutputStream fos, String format, Map attributes) throws HgException {
		// Keys are matched lowercase, so "PNG" and "png" behave alike.
		format = format.toLowerCase();
		// A ZipOutputStream is passed through unwrapped because the page writers test their stream
		// with instanceof ZipOutputStream. That test decides whether they open further entries and
		// write meta.xml, and a buffered wrapper would hide it.
		if (!(fos instanceof ZipOutputStream)) {
			fos = new BufferedOutputStream(fos);
		}

		// For "png.zip" the entries are xdoc.xdoc, then 1.png, with the page writers adding 2.png,
		// 3.png and so on and meta.xml last. A bare "zip" fails endsWith(".zip") and goes to
		// the bare-zip branch, which writes ".zip"; ".zip" yields an empty fn and only xdoc.xdoc.
		if (format.endsWith(".zip")) {
			/**
			 * 保存ZIP格式文档时，其中包含一份Xdoc文档和另一种文档格式
			 */
			String fn = format.substring(0, format.length() - 4);
			ZipOutputStream zos = new ZipOutputStream(fos);
			try {
				// The xdoc form of the whole document goes first as "xdoc.xdoc", which is the
				// entry load reads first from a "zip" input.
				zos.putNextEntry(new ZipEntry("xdoc.xdoc"));
				XmlWriter.writeTo(doc, zos);
			} catch (IOException e) {
				throw new HgException(e);
			}

			if (fn.length() > 0) {
				try {
					zos.putNextEntry(new ZipEntry(new StringBuffer().append("1.").append(fn).toString()));
				} catch (IOException e) {
					throw new HgException(e);
				}
				// "xdoc.zip" uses writeXdocPages for per-page xdoc files. Any other inner key
				// recurses into writeFormat with the ZipOutputStream, so page writers continue in
				// the "1.fn" entry opened above.
				if (fn.equals("xdoc")) {
					writeXdocPages(doc, zos);
				} else {
					writeFormat(doc, zos, fn, attributes);
				}
			}

			try {
				zos.flush();
				zos.close();
			} catch (IOException e) {
				throw new HgException(e);
			}
		} else if (format.equals("xdoc")) {
			// In the native format the whole document is serialised as xdoc XML.
			XmlWriter.writeTo(doc, fos);
		} else if (format.equals("zip")) {
			// A bare "zip" is rewritten as ".zip", giving an archive that holds only xdoc.xdoc.
			writeFormat(doc, fos, ".zip", attributes);
		} else {
			/**
			 * 按照FormatConfig中注册的格式写入输出流。
			 */
			WriteableFormat wf = FormatConfig.findWriter(format);
			if (wf != null) {
				try {
					wf.write(fos, XDocIO.toFormatData(doc));
				} catch (Exception ex) {
					throw new HgException(ex);
				}
			} else {
				PaintableFormat pf = FormatConfig.findPaintable(format);
				if (pf != null) {
					try {
						PrintState print = new PrintState(doc);
						PageSetup ps = doc.getPaper();
						int width = ps.getScaledWidth();
						int height = ps.getScaledHeight();
						Graphics2D g2d = null;
						// A paintable format receives the scaled page size once, then one
						// Graphics2D per page. A null graphics skips that page, and end completes
						// the output.
						pf.begin(fos, width, height);
						for (int i = 0; i < doc.pageCount; i++) {
							g2d = pf.nextPage();
							if (g2d != null) {
								print.print(g2d, null, i);
								g2d.dispose();
							}
						}
						pf.end();
					} catch (Exception ex) {
						throw new HgException(ex);
					}
				} else if (format.equals("pdf")) {
					writePdf(doc, fos);
				} else if (format.startsWith("htm")) {
					writeVml(doc, fos, attributes);
				} else if (format.startsWith("dhtm")) {
					writeHtml(doc, fos);
				} else if (format.equals("mht") || format.endsWith(".mht")) {
					// Plain "mht" uses PNG page images, while a key like "jpg.mht" takes the image
					// format from the text before the first dot.
					String imageFormat = "png";
					if (format.indexOf(".") > 0) {
						imageFormat = format.substring(0, format.indexOf("."));
					}
					writeThumbHtml(doc, imageFormat, fos);
				} else if (format.equals("csv")) {
					writeText(doc, fos, attributes);
				} else if (format.equals("xls")) {
					writeXls(doc, fos);
				} else if (format.equals("ppt")) {
					writePpt(doc, fos);
				} else if (format.equals("xaml")) {
					writeXaml(doc, fos);
				} else if (format.equals("svg") || format.equals("emf")
						|| format.equals("eps") || format.equals("ps")
						|| format.equals("pdf") || format.equals("swf")) {
					writeGraphic(doc, format, fos);
				} else if (format.equals("jar")) {
					writeJar(doc, fos, attributes);
				} else if (format.equals("jpd")) {
					// The "_withviewer" entry is put into the caller's attributes map, so it is
					// still there after the call.
					attributes.put("_withviewer", "false");
					writeJar(doc, fos, attributes);
				} else if (format.equals("doc") || format.equals("rtf")) {
					ConfigUtil.checkLibrary("itext");
					ItextDocWriter.write(doc, fos);
				} else if (format.equals("docx")) {
					DocxConverter docxFormat = new DocxConverter();
					docxFormat.write(doc, fos);
				} else if (format.equals("epub")) {
					try {
						new EpubWriter().write(doc, fos);
					} catch (Exception e) {
						throw new HgException(e);
					}
				} else if (ImageIO.getImageWritersByFormatName(format).hasNext()) {
					// Any remaining key with an ImageIO writer becomes page images. Keys DocLoader
					// supports become plain text, and anything else is rejected with HgException.
					writeImagePages(doc, format, fos);
				} else if (DocLoader.isSupported(format)) {
					writeTxt(doc, fos, attributes);
				} else {
					throw new HgException(new StringBuffer("不支持的输出格式").append(format).toString());
				}
			}

			// The BufferedOutputStream wrapper must be flushed here, because the caller keeps only
			// the unwrapped stream; flush errors are reported.
			try {
				fos.flush();
			} catch (IOException ex) {
				throw new HgException(ex);
			}
		}
	}

	public static XDoc load(String path) throws Exception {
		// An empty format makes the next overload take the format from UrlStream.
		return load(path, "");
	}

	/**
	 * @param path
	 * @param format 缺省为空字符
	 * @return
	 */
	public static XDoc load(String path, String format) throws Exception {
		UrlStream urlStream = new UrlStream(path);
		InputStream fis = urlStream.openStream();
		// A missing format comes from UrlStream, and its options are appended after a comma. For
		// example, "csv" plus options "GBK" gives "csv,GBK", which the stream overload reads as
		// format "csv" with encoding "GBK".
		if (format == null || format.length() == 0) {
			format = urlStream.getFormat();
		}
		if (urlStream.getOptions().length() > 0) {
			format += "," + urlStream.getOptions();
		}
		try {
			return load(fis, format, path);
		} finally {
			fis.close();
		}
	}

	public static XDoc load(InputStream fis, String format) throws Exception {
		return load(fis, format, "");
	}

	public static XDoc load(InputStream fis, String format, String path) throws Exception {
		return load(fis, format, path, new HashMap());
	}

	public static XDoc load(InputStream fis, String format, String path, Map attributes) throws Exception {
		XDoc doc = null;
		// The input is buffered once here. An encoding after the first comma of the key is used
		// only by the HTML, CSV, syntax and plain-text branches.
		fis = new BufferedInputStream(fis);

		String encoding = null;
		// indexOf > 0 requires a non-empty part before the comma, so a key that starts with a
		// comma is left whole.
		if (format != null && format.indexOf(",") > 0) {
			encoding = format.substring(format.indexOf(",") + 1);
			format = format.substring(0, format.indexOf(","));
		}

		if (format == null || format.length() == 0 || format.equals("xdoc")) {
			doc = XmlWriter.parse(fis);
		} else if (format.equals("zip")) {
			// Only the first ZIP entry is read, with its format taken from the entry name.
			// Archives from writeFormat begin with xdoc.xdoc and therefore load as xdoc. Any
			// encoding in the key is not passed on.
			ZipInputStream zis = new ZipInputStream(fis);
			doc = DocIO.load(zis, extensionOf(zis.getNextEntry().getName()), path);
		} else {
			// As in writeFormat, FormatConfig readers take precedence over the built-in branches.
			ReadableFormat rf = FormatConfig.findReader(format);
			if (rf != null) {
				doc = XDocIO.readFormat(rf.read(fis));
			} else if (format.startsWith("htm")) {
				if (encoding != null) {
					doc = HtmlReader.read(new InputStreamReader(fis, encoding), path);
				} else {
					doc = HtmlReader.read(CharsetDetector.openReader(fis), path);
				}
			} else if (format.equals("epub")) {
				doc = new EpubReader().read(fis);
			} else if (format.equals("doc")) {
				ConfigUtil.checkLibrary("poi");
				doc = new WordDocReader().load(fis, attributes);
			} else if (format.equals("docx")) {
				doc = new DocxConverter().read2(fis);
			} else if (format.equals("rtf")) {
				doc = RtfReader.read(fis);
			} else if (format.equals("jar") || format.equals("jpd")) {
				doc = PaintHelper.readJar(fis);
			} else if (format.equals("ppt")) {
				ConfigUtil.checkLibrary("poi");
				PptImporter pi = new PptImporter();
				doc = pi.load(fis, attributes);
			} else if (format.equals("pptx")) {
				PptxReader pi = new PptxReader();
				doc = pi.read(fis);
			} else if (format.equals("xlsx")) {
				XlsxReader pi = new XlsxReader();
				doc = pi.read(fis);
			} else if (format.equals("xls")) {
				ConfigUtil.checkLibrary("poi");
				ExcelImporter pi = new ExcelImporter();
				doc = pi.readExcel(fis);
			} else if (format.equals("pdf")) {
				// PdfRenderImporter is used whenever its renderer class is on the classpath; only
				// otherwise is the itext library required.
				if (ConfigUtil.classExists("com.sun.pdfview.PDFRenderer")) {
					// 优选PDF-RENDER组件
					PdfRenderImporter importer = new PdfRenderImporter();
					doc = importer.importPdf(fis, attributes);
				} else {
					ConfigUtil.checkLibrary("itext");
					PdfImporter pi = new PdfImporter();
					doc = pi.parse(fis);
				}
			} else if (format.equals("csv")) {
				Reader rd = null;
				if (encoding != null) {
					rd = new InputStreamReader(fis, encoding);
				} else {
					rd = CharsetDetector.openReader(fis);
				}
				doc = new CsvImporter().parse(rd);
			} else if (SyntaxHelper.toMimeType(format) != null) {
				doc = new XDoc();
				BufferedReader rd = null;
				if (encoding != null) {
					rd = new BufferedReader(new InputStreamReader(fis, encoding));
				} else {
					rd = new BufferedReader(CharsetDetector.openReader(fis));
				}

				String mime = SyntaxHelper.toMimeType(format);
				doc.paraList = SyntaxHelper.createLines(doc, CharsetDetector.readAll(rd), mime);
				doc.metaMap.put("title", mime.substring(5));
				rd.close();
			} else if (ImageIO.getImageReadersByFormatName(format).hasNext()) {
				// A readable image becomes a slide-view document whose paper matches the image
				// size with no margin, holding one paragraph with the encoded image.
				doc = new XDoc();
				doc.metaMap.put("view", "slide");
				BufferedImage bim = ImageIO.read(fis);
				doc.getPaper().width = bim.getWidth();
				doc.getPaper().height = bim.getHeight();
				doc.getPaper().margin = 0;
				ImageElement imageElement = new ImageElement(doc);
				imageElement.src = ImageUtil.encode(bim);
				imageElement.width = bim.getWidth();
				imageElement.height = bim.getHeight();
				Paragraph2 p = new Paragraph2(doc);
				p.children.add(imageElement);
				doc.paraList.add(p);
			} else {
				// Every other format is read as plain text, line by line, with chapter-style
				// headings detected.
				doc = new XDoc();
				BufferedReader rd = null;
				if (encoding != null) {
					rd = new BufferedReader(new InputStreamReader(fis, encoding));
				} else {
					rd = new BufferedReader(CharsetDetector.openReader(fis));
				}

				String line = null;
				Paragraph2 p = null;

				boolean chapter = false;
				String temp = null;
				char[] chapters = new char[] { '章', '回' };
				while ((line = rd.readLine()) != null) {
					p = new Paragraph2(doc);
					// Every text line becomes a paragraph, and empty lines are kept.
					if (line.trim().startsWith("第")) {
						p.textRun().text = line;
						temp = line.length() > 6 ? line.substring(0, 6) : line;
						for (int i = 0; i < chapters.length; i++) {
							if (temp.indexOf(chapters[i]) > 0) {
								DocLoader.setHeadingLevel(p, 1);
								chapter = true;
								break;
							}
						}

						if (p.heading <= 0 && temp.indexOf("节") > 0) {
							DocLoader.setHeadingLevel(p, 2);
							chapter = true;
						}
					} else {
						// Once any heading has been seen, non-empty lines that do not already
						// start with a space or tab get four leading spaces.
						if (chapter && line.length() > 0 && (!line.startsWith(" ") && !line.startsWith("\t"))) {
							p.textRun().setText(new StringBuffer("    ").append(line).toString());
						} else {
							p.textRun().setText(line);
						}
					}
					doc.paraList.add(p);
				}

				// The title is the file name after the last "/" (or after the last "\" only when
				// there is no "/"), with ".format" removed. For example, "books/story.txt" with
				// format "txt" gives "story". An empty path uses the first paragraph's text
				// instead.
				String title = path;
				if (path.length() > 0) {
					if (path.indexOf("/") >= 0) {
						title = path.substring(path.lastIndexOf("/") + 1);
					} else if (path.indexOf("\\") >= 0) {
						title = path.substring(path.lastIndexOf("\\") + 1);
					}
					if (title.endsWith(new StringBuffer(".").append(format).toString())) {
						title = title.substring(0, title.length() - format.length() - 1);
					}
				} else {
					if (doc.paraList.size() > 0) {
						title = ((Paragraph2) doc.paraList.get(0)).getText();
					}
				}
				doc.metaMap.put("title", title);
				rd.close();
			}
		}
		// Closes the buffered wrapper, and with it the stream that was passed in.
		fis.close();

		return doc;
	}
}
