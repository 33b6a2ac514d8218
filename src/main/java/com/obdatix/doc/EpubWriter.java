/*
 * Writes an XDoc as an EPUB 2 zip. write emits entries in a fixed order: the mimetype entry,
 * META-INF/container.xml, the OPF package, the cover image and page, and the NCX table of
 * contents. Then come either one rendered PNG per printed page (fixed layout) or XHTML chapters
 * built from the paragraph list (flow layout), and last the document's XML. writeOpf must run
 * before writeNcx and writeFlowPages, because it fills the chapters list and uniqueId that they
 * read. Chapter or page i is always c<i>.html, and image i is images/img<i>.png, in the manifest
 * and in the archive alike.
 */
package com.obdatix.doc;


import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

import com.talvezo.util.ColorParser;
import com.talvezo.util.DateFormats;
import com.talvezo.util.TextUtils;

public class EpubWriter {
	/**
	 * Folder inside the archive that holds the package, the table of contents and all content, so
	 * the hrefs written into those files are relative to it.
	 */
	public static final String OPS_DIR = "OPS";
	/**
	 * Base name shared by the package file (fb.opf) and the table of contents (fb.ncx);
	 * container.xml and the manifest refer to both names.
	 */
	private static final String BOOK_FILE_BASE = "fb";
	/**
	 * Relative to OPS_DIR and used three ways: as part of the zip entry name, as the img src in
	 * cover.html, and as the manifest href.
	 */
	private static final String COVER_IMAGE_PATH = "images/cover.jpg";

	/**
	 * One List of Paragraph2 per flow chapter. It is filled by writeOpf and read by writeNcx and
	 * writeFlowPages. It stays empty in fixed layout.
	 */
	private List chapters = new ArrayList();
	/**
	 * A new random id is set by each writeOpf and reused as dtb:uid in the NCX, so the package and
	 * the table of contents carry the same identifier.
	 */
	private String uniqueId;
	private boolean fixedLayout = false;

	public EpubWriter(boolean fixed) {
		fixedLayout = fixed;
	}

	public EpubWriter() {
		this(false);
	}

	public void write(XDoc doc, OutputStream of) throws Exception {
		// Without this, a second write on the same instance would add the paragraphs again as
		// extra chapters.
		chapters.clear();
		ZipOutputStream zos = new ZipOutputStream(of);

		// 生成mimetype文件,必须为第一个文件
		byte[] mt = "application/epub+zip".getBytes("US-ASCII");
		ZipEntry mte = new ZipEntry("mimetype");
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
		// throws. Storing it uncompressed keeps the media type readable as plain bytes.
		mte.setMethod(ZipEntry.STORED);
		mte.setSize(mt.length);
		CRC32 crc = new CRC32();
		crc.update(mt);
		mte.setCrc(crc.getValue());
		zos.putNextEntry(mte);
		zos.write(mt);
		zos.flush();

		writeContainer(zos);

		writeOpf(zos, doc); // 生成opf文件,包含各文件名和标题等信息

		writeCover(zos, doc); // 生成封面

		writeNcx(zos, doc); // 生成ncx目录结构信息

		if (fixedLayout) {
			writeFixedPages(zos, doc); // 固定版式
		} else {
			writeFlowPages(zos, doc); // 流式版式
		}

		writeTextEntry(zos, OPS_DIR + "/xdoc.xml",
				XmlWriter.toXmlString(doc)); // 写xdoc文件

		// Closing the zip writes its central directory. The caller's stream is closed here too, so
		// it cannot be written to afterwards.
		zos.flush();
		zos.close();
		of.flush();
		of.close();
	}

	/**
	 * Writes all page wrappers c<i>.html first, then renders every page into images/img<i>.png.
	 * Both counts equal doc.pageCount, which is what writeOpf listed in fixed mode.
	 */
	private void writeFixedPages(ZipOutputStream zos, XDoc doc) throws Exception {
		for (int i = 0; i < doc.pageCount; i++) {
			Document df = DocumentHelper.createDocument();

			df.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
					"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");

			Element html = df.addElement("html",
					"http://www.w3.org/1999/xhtml");
			html.addAttribute("xml:lang", "zh-CN");
			html.addAttribute("lang", "zh-CN");

			Element head = html.addElement("head");
			// The page title is the zero-based page index, so the first page is titled 0.
			head.addElement("title").setText(String.valueOf(i));
			Element me = head.addElement("meta");
			me.addAttribute("http-equiv", "Content-Type");
			me.addAttribute("content", "text/html; charset=utf-8");
			Element body = html.addElement("body");
			body.addAttribute("style", "margin:0px");
			Element img = body.addElement("img");
			img.addAttribute("style", "width:100%");
			img.addAttribute("src", new StringBuffer("images/img").append(i)
					.append(".png").toString());

			writeXml(zos, new StringBuffer(OPS_DIR).append("/c").append(i)
					.append(".html").toString(), df);
		}

		PageSetup ps = doc.getPaper();
		int w = ps.getScaledWidth();
		int h = ps.getScaledHeight();
		// A BufferedImage cannot have a zero width or height, so an empty paper size is raised to
		// 1 pixel rather than failing.
		if (w == 0) {
			w = 1;
		}
		if (h == 0) {
			h = 1;
		}
		for (int i = 0; i < doc.pageCount; i++) {
			BufferedImage bm = new BufferedImage(w, h,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bm.createGraphics();
			// A TYPE_INT_RGB image starts black, so it is filled white first. Any area the print
			// pass leaves unpainted then shows as white paper.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			ImageUtil.applyRenderHints(g);
			doc.print.print(g, null, i); // 打印为图像

			g.dispose();

			zos.putNextEntry(new ZipEntry(OPS_DIR + "/images/img" + i + ".png"));
			ImageIO.write(bm, "png", zos);

			zos.flush();
		}
	}

	/**
	 * Flattens the document's thumbnail onto white, writes it as a top-quality JPEG, then writes
	 * cover.html, which shows that image at full width.
	 */
	private void writeCover(ZipOutputStream zos, XDoc doc) throws Exception {
		BufferedImage im = doc.getThumb(true);
		zos.putNextEntry(new ZipEntry(OPS_DIR + "/" + COVER_IMAGE_PATH));

		// JPEG has no alpha channel, so transparent thumbnail pixels are drawn over a white canvas
		// instead of being written as they are.
		BufferedImage bm = new BufferedImage(im.getWidth(), im.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = bm.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, im.getWidth(), im.getHeight());
		g.drawImage(im, 0, 0, null);

		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam params = w.getDefaultWriteParam();
		params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// A quality of 1.0 is the highest the writer accepts, trading file size for the fewest
		// artifacts.
		params.setCompressionQuality(1.0F);
		// Closing this ImageOutputStream flushes it but leaves the zip stream open for the entries
		// that follow.
		ImageOutputStream ios = ImageIO.createImageOutputStream(zos);
		w.setOutput(ios);
		w.write(null, new IIOImage(bm, null, null), params);
		ios.flush();
		ios.close();
		w.dispose();
		zos.flush();

		Document df = DocumentHelper.createDocument();

		df.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
				"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");

		Element html = df.addElement("html", "http://www.w3.org/1999/xhtml");
		html.addAttribute("xml:lang", "zh-CN");
		html.addAttribute("lang", "zh-CN");

		Element head = html.addElement("head");
		head.addElement("title").setText(doc.getMeta("title"));
		Element me = head.addElement("meta");
		me.addAttribute("http-equiv", "Content-Type");
		me.addAttribute("content", "text/html; charset=utf-8");
		Element body = html.addElement("body");
		body.addAttribute("style", "margin:0px");
		Element img = body.addElement("img");
		img.addAttribute("style", "width:100%");
		img.addAttribute("src", COVER_IMAGE_PATH);

		writeXml(zos, OPS_DIR + "/cover.html", df);
	}

	/**
	 * Readers open container.xml first; the full-path written here must name the same file that
	 * writeOpf writes, OPS/fb.opf.
	 */
	private void writeContainer(ZipOutputStream zos) throws Exception {
		Document df = DocumentHelper.createDocument();
		Element el = df.addElement("container",
				"urn:oasis:names:tc:opendocument:xmlns:container");
		el.addAttribute("version", "1.0");

		Element d = el.addElement("rootfiles");
		d = d.addElement("rootfile");
		d.addAttribute("full-path", OPS_DIR + "/" + BOOK_FILE_BASE + ".opf");
		d.addAttribute("media-type", "application/oebps-package+xml");

		writeXml(zos, "META-INF/container.xml", df);
	}

	/**
	 * Builds one c<i>.html per chapter, with one element per paragraph, and collects every child
	 * that is not a TextElement into images. Each object's index in that list becomes its image
	 * number, and the images are rendered only after all chapters have been written.
	 */
	private void writeFlowPages(ZipOutputStream zos, XDoc doc) throws Exception {
		List images = new ArrayList();
		StringBuffer prop = new StringBuffer();

		String bodyStyle = null;
		// A background fill image takes precedence over a fill color. A white fill color, or no
		// color at all, leaves the body without a style.
		if (doc.backRect.fillImage.length() > 0) {
			bodyStyle = "background-image:url(images/back.png)";
			// 处理背景图片
			zos.putNextEntry(new ZipEntry(OPS_DIR + "/images/back.png"));
			BufferedImage bm = ImageUtil.loadImage(null, null, doc.backRect.fillImage,
					Color.BLACK, Color.WHITE, false);
			ImageIO.write(bm, "png", zos);
			zos.flush();
		} else if (doc.backRect.fillColor != null
				&& !doc.backRect.fillColor.equals(Color.WHITE)) {
			bodyStyle = new StringBuffer("background-color:").append(
					ColorParser.toHexString(doc.backRect.fillColor)).toString();
		}

		for (int i = 0; i < chapters.size(); i++) {
			Document df = DocumentHelper.createDocument();

			df.addDocType("html", "-//W3C//DTD XHTML 1.0 Transitional//EN",
					"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");

			Element htmlEl = df.addElement("html",
					"http://www.w3.org/1999/xhtml");
			htmlEl.addAttribute("xml:lang", "zh-CN");
			htmlEl.addAttribute("lang", "zh-CN");

			Element head = htmlEl.addElement("head");
			Element me = head.addElement("meta");
			me.addAttribute("http-equiv", "Content-Type");
			me.addAttribute("content", "text/html; charset=utf-8");
			Element body = htmlEl.addElement("body");
			if (bodyStyle != null) {
				body.addAttribute("style", bodyStyle);
			}

			List chap = (List) chapters.get(i);
			Paragraph2 p;
			Element es, e;
			for (int j = 0; j < chap.size(); j++) {
				p = (Paragraph2) chap.get(j);

				if (j == 0)
					head.addElement("title").setText(p.getText());

				// prop is shared by all paragraphs, so it is reset before each one to keep rules
				// from leaking into the next paragraph.
				prop.setLength(0);
				// Heading levels 1 to 6 become h1 to h6. Any other level becomes a p, indented 2em
				// unless its only child is an Element2, which gets 0em.
				if (p.heading > 0 && p.heading < 7) {
					es = body.addElement(new StringBuffer("h").append(p.heading)
							.toString());
				} else {
					es = body.addElement("p");
					prop
							.append("text-indent:")
							.append(
									p.children.size() == 1
											&& p.children.get(0) instanceof Element2 ? "0"
											: "2").append("em;");
				}

				// Only right and center produce a text-align rule; left and other values fall back
				// to the reader's default.
				if (p.align.length() > 0 && p.align.equals("right")
						|| p.align.equals("center")) {
					prop.append("text-align:").append(p.align).append(";");
				}
				if (p.indent > 0) {
					prop.append("padding-left:").append(p.indent).append(";");
				}
				if (p.backColor != null) {
					prop.append("background-color:").append(
							ColorParser.toHexString(p.backColor)).append(";");
				}
				if (prop.length() > 0) {
					es.addAttribute("style", prop.toString());
				}

				List allList;
				// Prefix items are placed before the paragraph's own children, so they render
				// first within the same element.
				if (p.prefix.length() > 0) {
					allList = p.prefixItems();
				} else {
					allList = new ArrayList();
				}
				allList.addAll(p.children);

				// A non-text item gets the number images.size() before it is added. For example,
				// the third object collected anywhere in the book becomes img2.png, and that is
				// the object rendered as img2.png below.
				for (int k = 0; k < allList.size(); k++) {
					if (allList.get(k) instanceof TextElement) {
						appendTextRun(es, (TextElement) allList.get(k));
					} else {
						e = es.addElement("img");
						e.addAttribute("src", new StringBuffer("images/img")
								.append(images.size()).append(".png")
								.toString());
						images.add(allList.get(k));
					}
				}
			}

			writeXml(zos, new StringBuffer(OPS_DIR).append("/c").append(i)
					.append(".html").toString(), df);
		}

		for (int i = 0; i < images.size(); i++) {
			zos.putNextEntry(new ZipEntry(new StringBuffer(OPS_DIR).append(
					"/images/img").append(i).append(".png").toString()));
			// Every collected object is cast to Control here to be rendered.
			ImageIO.write(Control.toImage((Control) images.get(i)),
					"png", zos);

			zos.flush();
		}
	}

	/**
	 * Adds a span only for a non-empty run. When href is set, an a element inside the span
	 * receives the style and text instead of the span itself.
	 */
	private void appendTextRun(Element ele, TextElement st) {
		if (st.text.length() > 0) {
			Element se = ele.addElement("span");
			if (st.href.length() > 0) {
				se = se.addElement("a");
				// The link text holds the target after a newline. For example, "page.html\n_blank"
				// gives href page.html and target _blank, and without a newline only href is set.
				String[] vs = st.href.split("\n");
				se.addAttribute("href", vs[0]);
				if (vs.length > 1) {
					se.addAttribute("target", vs[1]);
				}

			}

			StringBuffer sps = new StringBuffer();
			if (st.valign != null) {
				// top maps to top and center maps to middle. Any other value adds no
				// vertical-align.
				if (st.valign.equals("top")) {
					sps.append("vertical-align:top;");
				} else if (st.valign.equals("center")) {
					sps.append("vertical-align:middle;");
				}
			}
			if (st.font.getName().length() > 0) {
				sps.append("font-family:").append(st.font.getName()).append(";");
			}
			// The size is divided by 1.33, rounded, then passed through the document's intScale.
			// For example, a font size of 16 gives 12.03, which rounds to 12 before scaling.
			sps.append("font-size:").append(
					st.doc.intScale((int) Math.round(st.font.getSize()
							/ 1.33))).append("pt;");
			if (st.font.isBold()) {
				sps.append("font-weight:bold;");
			}
			if (st.font.isItalic()) {
				sps.append("font-style:italic;");
			}
			// Underline wins over strikethrough, so at most one text-decoration is written.
			if (st.underline > 0) {
				sps.append("text-decoration:underline;");
			} else if (st.strikethrough) {
				sps.append("text-decoration:line-through;");
			}
			if (st.fontColor != null) {
				sps
						.append("color:")
						.append(ColorParser.toHexString(st.fontColor)).append(";");
			}
			if (st.backColor != null) {
				sps.append("background-color:").append(
						ColorParser.toHexString(st.backColor)).append(";");
			}
			se.addAttribute("style", sps.toString());

			String text = st.getDisplayText();
			// Each newline becomes a br between text nodes, so "a\nb" gives a, br, b. String.split
			// drops trailing empty pieces, so "a\n" gives only a, with no br.
			if (text.indexOf('\n') >= 0) {
				String[] lines = text.split("\n");
				for (int k = 0; k < lines.length; k++) {
					if (k > 0) {
						se.addElement("br");
					}
					se.addText(lines[k]);
				}
			} else {
				se.setText(text);
			}
		}
	}

	/**
	 * Builds the OPF package: Dublin Core metadata from the document's meta values, a manifest of
	 * the files the other steps write, and a spine that reads the cover and then c0 up to the last
	 * chapter or page. In flow mode it also splits paraList into chapters, and the counts it
	 * computes decide which c<i>.html and img<i>.png items are listed.
	 */
	private void writeOpf(ZipOutputStream zos, XDoc doc) throws Exception {
		Document df = DocumentHelper.createDocument();

		Element el = df.addElement("package", "http://www.idpf.org/2007/opf");
		el.addAttribute("unique-identifier", "PrimaryID");
		el.addAttribute("version", "2.0");

		Element em = el.addElement("metadata");
		em.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
		em.addNamespace("opf", "http://www.idpf.org/2007/opf");
		em.addElement("dc:title").setText(doc.getMeta("title"));
		// Keywords are separated by single spaces. For example, "a  b" splits into a, an empty
		// piece and b, and the empty piece is skipped.
		String[] kws = doc.getMeta("keywords").split(" ");
		for (int i = 0; i < kws.length; i++) {
			if (kws[i].length() > 0) {
				em.addElement("dc:subject").setText(kws[i]);
			}
		}
		em.addElement("dc:language").setText("zh-CN");
		em.addElement("dc:description").setText(doc.getMeta("description"));
		Element el2;
		el2 = em.addElement("dc:creator");
		el2.setText(doc.getMeta("author"));
		el2.addAttribute("opf:role", "aut");
		el2.addAttribute("opf:file-as", el2.getText());
		em.addElement("dc:type").setText(doc.getMeta("type"));
		em.addElement("dc:publisher").setText(doc.getMeta("organization"));
		em.addElement("dc:date").setText(DateFormats.currentDate());
		em.addElement("dc:builder").setText("XDOC");
		em.addElement("dc:builder_version").setText("8.3.5");

		// unique-identifier对应的标识
		el2 = em.addElement("dc:identifier");
		el2.addAttribute("id", "PrimaryID");
		uniqueId = TextUtils.randomUuid();
		el2.setText(uniqueId);
		// 封面
		el2 = em.addElement("meta");
		el2.addAttribute("name", "cover");
		el2.addAttribute("content", "cover-image");

		Element ele = el.addElement("manifest");

		// ncx目录信息
		el2 = ele.addElement("item");
		el2.addAttribute("id", "ncx");
		el2.addAttribute("href", BOOK_FILE_BASE + ".ncx");
		el2.addAttribute("media-type", "application/x-dtbncx+xml");

		el2 = ele.addElement("item");
		el2.addAttribute("id", "cover");
		el2.addAttribute("href", "cover.html");
		el2.addAttribute("media-type", "application/xhtml+xml");

		// 固定版式的电子书,页面数相等
		int pages = 0, imgs = 0;
		if (!fixedLayout) {
			// 先把每章的段落归类
			if (doc.backRect.fillImage.length() > 0) {
				el2 = ele.addElement("item");
				el2.addAttribute("id", "back-image");
				el2.addAttribute("href", "images/back.png");
				el2.addAttribute("media-type", "image/png");
			}
	
			List ch = null;
			int min = Integer.MAX_VALUE;
			// Either branch fires when i is 0, so ch is set before the first add, and an empty
			// paraList gives no chapters. After that, a chapter starts at any heading whose level
			// is at most the smallest seen so far. For example, levels 2, 1, 2, 1 start chapters
			// at paragraphs 0, 1 and 3, since the first branch leaves min unchanged.
			for (int i = 0; i < doc.paraList.size(); i++) {
				Paragraph2 p = (Paragraph2) doc.paraList.get(i);
				if (i == 0 && p.heading != 1) {
					ch = new ArrayList();
					chapters.add(ch);
				} else if (p.heading > 0 && p.heading <= min) {
					min = p.heading;
					ch = new ArrayList();
					chapters.add(ch);
				}
	
				for (int k = 0; k < p.children.size(); k++) {
					// Only Control children are counted, and this count alone sets how many
					// img<i>.png items the manifest lists.
					if (p.children.get(k) instanceof Control) {
						imgs++;
					}
				}
	
				ch.add(p);
			}
	
			pages = chapters.size();
		} else {
			// 固定版式,简单处理,每页作一个章节
			new PrintState(doc); // 预处理
			pages = doc.pageCount;
			imgs = doc.pageCount;
		}

		// These ids and hrefs match the files written by writeFixedPages or writeFlowPages and the
		// navPoints in the NCX.
		for (int i = 0; i < pages; i++) {
			el2 = ele.addElement("item");
			el2.addAttribute("id", new StringBuffer("c").append(i).toString());
			el2.addAttribute("href",
					new StringBuffer("c").append(i).append(".html")
							.toString());
			el2.addAttribute("media-type", "application/xhtml+xml");
		}

		el2 = ele.addElement("item");
		el2.addAttribute("id", "cover-image");
		el2.addAttribute("href", COVER_IMAGE_PATH);
		el2.addAttribute("media-type", "image/jpeg");

		for (int i = 0; i < imgs; i++) {
			el2 = ele.addElement("item");
			el2.addAttribute("id", new StringBuffer("img").append(i)
					.toString());
			el2.addAttribute("href", new StringBuffer("images/img").append(i)
					.append(".png").toString());
			el2.addAttribute("media-type", "image/png");
		}

		el2 = ele.addElement("item");
		el2.addAttribute("id", "XDOC");
		el2.addAttribute("href", "xdoc.xml");
		el2.addAttribute("media-type", "text/xml");

		ele = el.addElement("spine");
		ele.addAttribute("toc", "ncx");

		// The cover page is first in reading order, before any chapter or page.
		el2 = ele.addElement("itemref");
		el2.addAttribute("idref", "cover");
		el2.addAttribute("linear", "yes");

		for (int i = 0; i < pages; i++) {
			el2 = ele.addElement("itemref");
			el2.addAttribute("idref", new StringBuffer("c").append(i)
					.toString());
			el2.addAttribute("linear", "yes");
		}

		ele = el.addElement("guide");
		el2 = ele.addElement("reference");
		el2.addAttribute("href", "cover.html");
		el2.addAttribute("type", "cover");
		el2.addAttribute("title", doc.getMeta("title"));

		writeXml(zos, OPS_DIR + "/" + BOOK_FILE_BASE + ".opf", df);
	}

	/**
	 * Builds a flat NCX navMap with one navPoint per page (fixed) or per chapter (flow), numbered
	 * from 1 and pointing at c<i>.html. It reads the uniqueId and chapters that writeOpf already
	 * set.
	 */
	private void writeNcx(ZipOutputStream zos, XDoc doc) throws Exception {
		Document df = DocumentHelper.createDocument();
		df.addDocType("ncx", "-//NISO//DTD ncx 2005-1//EN",
				"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd");

		Element el = df.addElement("ncx", "http://www.daisy.org/z3986/2005/ncx/");
		el.addAttribute("xml:lang", "zh-CN");
		el.addAttribute("version", "2005-1");

		Element h, h2;
		h = el.addElement("head");
		h2 = h.addElement("meta");
		h2.addAttribute("name", "dtb:uid");
		h2.addAttribute("content", uniqueId);
		h2 = h.addElement("meta");
		h2.addAttribute("name", "dtb:depth");
		// The depth is 1 because every navPoint sits directly under navMap, with no nesting.
		h2.addAttribute("content", "1");
		h2 = h.addElement("meta");
		h2.addAttribute("name", "dtb:totalPageCount");
		h2.addAttribute("content", "0");
		h2 = h.addElement("meta");
		h2.addAttribute("name", "dtb:maxPageNumber");
		h2.addAttribute("content", "0");

		el.addElement("docTitle").addElement("text").setText(
				doc.getMeta("title"));
		el.addElement("docAuthor").addElement("text").setText(
				doc.getMeta("author"));
		Element n = el.addElement("navMap");

		Element nd;
		if (fixedLayout) {
			for (int i = 0; i < doc.pageCount; i++) {
				nd = n.addElement("navPoint");
				nd.addAttribute("id", new StringBuffer("c").append(i)
						.toString());
				nd.addAttribute("playOrder", String.valueOf(i + 1));
				nd.addElement("navLabel").addElement("text").setText(
						String.valueOf(i + 1));
				nd.addElement("content").addAttribute(
						"src",
						new StringBuffer("c").append(i).append(".html")
								.toString());
			}
		} else {
			// 章节
			String title;
			for (int i = 0; i < chapters.size(); i++) {
				nd = n.addElement("navPoint");
				nd.addAttribute("id", new StringBuffer("c").append(i)
						.toString());
				nd.addAttribute("playOrder", String.valueOf(i + 1));
				if (((List) chapters.get(i)).size() > 0) {
					Paragraph2 first = (Paragraph2) ((List) chapters
							.get(i)).get(0);
					// A first chapter that did not start at a heading 1 is labelled with the
					// document's title. Every other chapter uses its first paragraph's text.
					if (i == 0 && first.heading != 1) {
						title = doc.getMeta("title");
					} else {
						title = first.getText();
					}
				} else {
					title = "";
				}
				nd.addElement("navLabel").addElement("text").setText(title);
				nd.addElement("content").addAttribute(
						"src",
						new StringBuffer("c").append(i).append(".html")
								.toString());
			}
		}

		writeXml(zos, OPS_DIR + "/" + BOOK_FILE_BASE + ".ncx", df);
	}

	/**
	 * Each call opens a new entry. The XMLWriter is flushed but not closed, because closing it
	 * would close the zip stream underneath.
	 */
	private void writeXml(ZipOutputStream zos, String name, Document df)
			throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		XMLWriter writer = new XMLWriter(zos);
		writer.write(df);
		writer.flush();
	}

	private void writeTextEntry(ZipOutputStream zos, String name,
			String content) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		// The text is encoded as UTF-8.
		zos.write(content.getBytes("UTF-8"));
		zos.flush();
	}
}
