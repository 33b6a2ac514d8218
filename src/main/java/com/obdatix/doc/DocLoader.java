package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.hg.swing.ExtensionFilter;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Static document helpers: the readable formats and their detection, load and save by path,
 * element parsing and copying between documents, the error document, the meta keys, outline
 * building, class-path resources and the connected server (XDocClient).
 */
public class DocLoader {

	/**
	 * Prefix that marks a path as a document on the connected server: the server's address and
	 * "/", set when the client logs in. load and save reach such paths through connector.
	 */
	public static String pathPrefix = "";

	/** The connected XDoc server, null when none; it serves POJO data, SQL and the xdata links. */
	public static XDocClient connector;

	/** Document meta keys and their labels. */
	public static final String[] metaKeys = { "title", "author", "organization", "description", "keywords",
			"createDate", "version", "view", "runTip", "printBack" };
	public static final String[] metaLabels = { "标题", "作者", "单位", "描述", "关键字", "创建日期", "版本", "视图",
			"运行提示", "打印背景" };

	/** Shape attributes that a format brush does not copy. */
	public static final String[] NON_STYLE_ATTRS = { "name", "class", "left", "top", "width", "height", "text", "src",
			"value" };

	private static final String[] FORMATS = { "xdoc", "zip", "txt", "htm", "rtf", "doc", "docx", "epub", "ppt",
			"pptx", "xls", "xlsx", "pdf", "csv", "jpd", "jar" };

	private static final String[] EXTENSIONS = { "xdoc", "zip", "txt", "htm", "html", "rtf", "doc", "docx",
			"epub", "ppt", "pptx", "xls", "xlsx", "pdf", "csv", "jpd", "jar" };

	private static Font defaultFont;

	/** The formats DocIO reads. */
	public static String[] getFormats() {
		return FORMATS.clone();
	}

	/** The file extensions of those formats. */
	public static String[] getExtensions() {
		return EXTENSIONS.clone();
	}

	/** Whether DocIO reads the format (or extension) as a document, source code types included. */
	public static boolean isSupported(String format) {
		String f = format.toLowerCase();
		for (int i = 0; i < EXTENSIONS.length; i++) {
			if (EXTENSIONS[i].equals(f)) {
				return true;
			}
		}
		return SyntaxHelper.toMimeType(f) != null;
	}

	/** A file filter for the documents DocIO reads. */
	public static FileFilter fileFilter() {
		return new ExtensionFilter(getExtensions());
	}

	/**
	 * The format of the file or URL by its content: zip-based (docx, xlsx, pptx, epub, jar, zip),
	 * OLE2 (doc, xls, ppt), pdf, rtf, xdoc, htm, ImageIO images; anything else is "txt".
	 */
	public static String detectFormat(String path) throws Exception {
		InputStream in = new BufferedInputStream(new com.talvezo.util.UrlStream(path).openStream());
		try {
			return detectFormat(in);
		} finally {
			in.close();
		}
	}

	private static String detectFormat(InputStream in) throws Exception {
		in.mark(1024);
		byte[] head = new byte[1024];
		int n = 0;
		for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0;) {
			n += r;
		}
		in.reset();
		String text = new String(head, 0, n, "ISO-8859-1");
		if (text.startsWith("PK")) {
			ZipInputStream zis = new ZipInputStream(in);
			String first = null;
			for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
				String name = e.getName();
				if (first == null) {
					first = name;
				}
				if (name.equals("mimetype") || name.startsWith("OEBPS/")) {
					return "epub";
				} else if (name.startsWith("word/")) {
					return "docx";
				} else if (name.startsWith("xl/")) {
					return "xlsx";
				} else if (name.startsWith("ppt/")) {
					return "pptx";
				} else if (name.startsWith("META-INF/MANIFEST.MF")) {
					return "jar";
				}
			}
			return "zip";
		}
		if (n >= 8 && (head[0] & 0xff) == 0xD0 && (head[1] & 0xff) == 0xCF && (head[2] & 0xff) == 0x11
				&& (head[3] & 0xff) == 0xE0) {
			POIFSFileSystem fs = new POIFSFileSystem(in);
			if (hasEntry(fs, "WordDocument")) {
				return "doc";
			} else if (hasEntry(fs, "Workbook") || hasEntry(fs, "Book")) {
				return "xls";
			} else if (hasEntry(fs, "PowerPoint Document")) {
				return "ppt";
			}
			return "txt";
		}
		if (text.startsWith("%PDF")) {
			return "pdf";
		}
		if (text.startsWith("{\\rtf")) {
			return "rtf";
		}
		String lower = text.trim().toLowerCase();
		if (lower.startsWith("<?xml") && lower.indexOf("<xdoc") > 0 || lower.startsWith("<xdoc")) {
			return "xdoc";
		}
		if (lower.indexOf("<html") >= 0 || lower.startsWith("<!doctype html")) {
			return "htm";
		}
		javax.imageio.stream.ImageInputStream iis = ImageIO.createImageInputStream(in);
		try {
			java.util.Iterator it = ImageIO.getImageReaders(iis);
			if (it.hasNext()) {
				String name = ((javax.imageio.ImageReader) it.next()).getFormatName().toLowerCase();
				return name.equals("jpeg") ? "jpg" : name;
			}
		} finally {
			iis.close();
		}
		return "txt";
	}

	private static boolean hasEntry(POIFSFileSystem fs, String name) {
		try {
			fs.getRoot().getEntry(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static XDoc load(String path) throws Exception {
		return load(path, "");
	}

	public static XDoc load(String path, String format) throws Exception {
		if (isServerPath(path)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			connector.download(bos, path.substring(pathPrefix.length()));
			return DocIO.load(new ByteArrayInputStream(bos.toByteArray()),
					format.length() > 0 ? format : new com.talvezo.util.UrlStream(path).getFormat(), path);
		}
		return DocIO.load(path, format);
	}

	public static void save(XDoc doc, String path) throws HgException {
		if (isServerPath(path)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DocIO.writeFormat(doc, bos, DocIO.extensionOf(path));
			try {
				connector.upload(new ByteArrayInputStream(bos.toByteArray()), path.substring(pathPrefix.length()));
			} catch (Exception e) {
				throw new HgException(e);
			}
		} else {
			DocIO.save(doc, path);
		}
	}

	/** Whether the path is a document on the server the client logged in to (see pathPrefix). */
	public static boolean isServerPath(String path) {
		return pathPrefix.length() > 0 && path.startsWith(pathPrefix) && connector != null;
	}

	/** Parses element markup (one box element) into an element of doc; null if it is not one. */
	public static Element2 parse(XDoc doc, String xml) {
		try {
			DocNode n = XmlWriter.fromElement(doc, org.dom4j.DocumentHelper.parseText(xml).getRootElement());
			return n instanceof Element2 ? (Element2) n : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** A copy of the element (and its children) that belongs to doc; null for null. */
	public static Element2 copyElement(XDoc doc, Element2 e) {
		try {
			return e == null ? null : (Element2) DocNode.copyTree(doc, e);
		} catch (HgException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The sheets (table elements) of a table-view document: the tables among its shapes and in its paragraphs. */
	public static List parseSheets(XDoc doc) {
		List ret = new ArrayList();
		for (int i = 0; i < doc.shapeList.size(); i++) {
			if (doc.shapeList.get(i) instanceof QueryItem) {
				ret.add(doc.shapeList.get(i));
			}
		}
		for (int i = 0; i < doc.paraList.size(); i++) {
			DocNode p = (DocNode) doc.paraList.get(i);
			for (int j = 0; j < p.children.size(); j++) {
				if (p.children.get(j) instanceof QueryItem) {
					ret.add(p.children.get(j));
				}
			}
		}
		return ret;
	}

	/** The first page of the document as an image. */
	public static BufferedImage toImage(XDoc doc) throws Exception {
		PrintState print = new PrintState(doc);
		PageSetup ps = doc.getPaper();
		BufferedImage img = new BufferedImage(Math.max(1, ps.getScaledWidth()), Math.max(1, ps.getScaledHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		ImageUtil.applyRenderHints(g);
		print.print(g, null, 0);
		g.dispose();
		return img;
	}

	/** A document that shows the error message in red. */
	public static XDoc errorDocument(Exception e) {
		XDoc doc = new XDoc();
		Paragraph2 p = new Paragraph2(doc);
		TextElement t = p.textRun();
		t.setText(e.getMessage() == null ? e.toString() : e.getMessage());
		t.fontColor = Color.RED;
		doc.paraList.add(p);
		doc.metaMap.put("title", "错误");
		return doc;
	}

	public static Font defaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font("Dialog", Font.PLAIN, 12);
		}
		return defaultFont;
	}

	/** Makes the paragraph an outline heading of the level (1 = top), 0 for body text. */
	public static void setHeadingLevel(Paragraph2 p, int level) {
		p.heading = level;
	}

	/**
	 * Nests the flat doc.heads list (in page order) by level: every heading becomes a child of the
	 * nearest earlier heading of a lower level; doc.heads keeps the top ones.
	 */
	public static void buildOutline(XDoc doc) {
		ArrayList flat = new ArrayList();
		collect(doc.heads, flat);
		ArrayList top = new ArrayList();
		ArrayList stack = new ArrayList();
		for (int i = 0; i < flat.size(); i++) {
			Heading h = (Heading) flat.get(i);
			h.children = new ArrayList();
			while (stack.size() > 0 && ((Heading) stack.get(stack.size() - 1)).level >= h.level) {
				stack.remove(stack.size() - 1);
			}
			if (stack.isEmpty()) {
				top.add(h);
			} else {
				((Heading) stack.get(stack.size() - 1)).children.add(h);
			}
			stack.add(h);
		}
		doc.heads.clear();
		doc.heads.addAll(top);
	}

	private static void collect(List heads, List out) {
		for (int i = 0; i < heads.size(); i++) {
			Heading h = (Heading) heads.get(i);
			out.add(h);
			if (h.children != null) {
				collect(h.children, out);
			}
		}
	}

	/** The first element named name in the document, or null; a name holding markup, as 组合 writes, is parsed. */
	public static Element2 findGroup(XDoc doc, String name) {
		if (name.startsWith("<")) {
			return parse(doc, name);
		}
		DocNode n = doc.getElement(name);
		return n instanceof Element2 ? (Element2) n : null;
	}

	/** Drops the layout of an element whose children were replaced. */
	public static void finishLayout(Element2 ele) {
		ele.invalidate();
	}

	/**
	 * The options of an input item whose note is "sql:" + query: one "value,label" line per row of
	 * the query on the document's connection.
	 */
	public static String loadSqlOptions(XDoc doc, String note) throws HgException {
		SqlSession qp = DocEngine.openConnection(doc);
		RowSet rs = doc.getRowSet(qp, "", note.substring(4));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rs.size(); i++) {
			Object v = rs.getCellValue(i, 0);
			Object l = rs.fieldSize() > 1 ? rs.getCellValue(i, 1) : v;
			sb.append(v).append(',').append(l).append('\n');
		}
		return sb.toString();
	}

	/** A resource next to the XDoc class, null if absent. */
	public static InputStream openResource(String name) {
		return XDoc.class.getResourceAsStream(name);
	}

	/** Option "_quick": import text only, without images. */
	public static boolean isQuick(Map options) {
		return AttrUtil.getBoolean(options, "_quick", false);
	}

	/** Option "firstPage" (XDocIO.READ_PARAM_FIRST_PAGE): import the first page only. */
	public static boolean isFirstPageOnly(Map options) {
		return AttrUtil.getBoolean(options, "firstPage", false);
	}
}
