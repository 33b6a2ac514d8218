/*
 * Renders an XDoc to vector formats through FreeHEP graphics. export prints the pages through a
 * PrintState stored on the document. pdf and ps share one multi-page graphics on the output
 * stream. swf, svg, emf and eps render each page into its own buffer, which is copied to the
 * output, one zip entry per page when the output is a ZipOutputStream. The links, tooltips and
 * inputs gathered on each page are stamped with its index and written as metadata for zip output.
 * toSvgString paints one element to SVG and strips descriptions and comments from the markup.
 */
package com.obdatix.doc;

import com.hg.swing.BaseShape;
import com.talvezo.util.HgException;
import com.talvezo.util.XmlUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

/**
 * 文档导出器
 */
public class DocExporter {

	static {
		// These static defaults hold for every SWF and SVG graphics created afterwards in this
		// JVM: SWF images are zlib-compressed, and SVG output is uncompressed and given a title.
		SWFGraphics2D.getDefaultProperties().setProperty(SWFGraphics2D.WRITE_IMAGES_AS, "ZLIB");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.COMPRESS, "false");
		SVGGraphics2D.getDefaultProperties().setProperty(SVGGraphics2D.TITLE, "XDOC 8.3.5");	
	}

	/**
	 * 导出
	 */
	public static void export(XDoc doc, String format, OutputStream out)
		throws HgException {
		try {
			boolean multi = format.equals("pdf") || format.equals("ps"); // 是否支持多页
			PrintState state = new PrintState(doc, !multi && !(out instanceof ZipOutputStream));
			doc.print = state;
			PageSetup page = doc.getPaper();
			// The scaled paper size sets every page, both for the multi-page graphics and for each
			// per-page buffer.
			int width = page.getScaledWidth();
			int height = page.getScaledHeight();

			Graphics2D g = null;
			java.awt.Dimension size = new java.awt.Dimension(width, height);

			if (format.equals("pdf")) {
				g = new PDFGraphics2D(out, new java.awt.Dimension(width, height));
				((MultiPageDocument)g).setMultiPage(true);
			} else if (format.equals("ps")) {
				g = new PSGraphics2D(out, new java.awt.Dimension(width, height));
				((MultiPageDocument)g).setMultiPage(true);
			}
			// Only pdf and ps have a graphics at this point; export starts once for the whole
			// document and ends after the page loop.
			if (multi) {
				ImageUtil.applyRenderHints(g);
				((VectorGraphics)g).startExport();
			}
		
			ByteArrayOutputStream data = null;
			doc.heads.clear();
			List imageList = new ArrayList();
			List textList = new ArrayList();
			List shapeList = new ArrayList();

			for (int i = 0; i < doc.pageCount; i++) {
				// The collected shapes are cleared on each pass, so the lists hold only what page
				// i printed.
				state.hrefs.clear();
				state.toolTips.clear();
				state.inputs.clear();
				if (multi) {
					((MultiPageDocument)g).openPage(new java.awt.Dimension(width, height), String.valueOf(i+1));
					state.print(g, null, i);
					((MultiPageDocument)g).closePage();
				} else {
					// For page index 1 and later, a zip closes the previous entry and opens one
					// named like "2.svg" for index 1; any other stream breaks out here, so
					// single-page formats write page one only. Page 0 is written to the current
					// entry, so a zip needs one open already.
					if (i > 0) {
						if (out instanceof ZipOutputStream) ((ZipOutputStream)out).closeEntry();
						else break;
						((ZipOutputStream)out).putNextEntry(new ZipEntry((i+1) + "." + format));
					}
					// A fresh buffer and graphics per page make each page a complete standalone
					// file; the bytes reach out only after endExport.
					data = new ByteArrayOutputStream();
					if (format.equals("swf")) g = new SWFGraphics2D(data, size);
					else if (format.equals("svg")) {
						g = new SVGGraphics2D(data, size);
						((VectorGraphics)g).setDeviceIndependent(true);
					} else if (format.equals("emf")) {
						g = new EMFGraphics2D(data, size);
						((VectorGraphics)g).setDeviceIndependent(true);
					} else if (format.equals("eps")) g = new org.freehep.graphicsio.ps.EPSGraphics2D(data, size);

					ImageUtil.applyRenderHints(g);
					((VectorGraphics)g).startExport();
					state.print(g, null, i);
					((VectorGraphics)g).dispose();
					((VectorGraphics)g).endExport();
					out.write(data.toByteArray());
				}
				// shape.page keeps the zero-based page index, because the shapes of all pages are
				// merged into one list per kind.
				for (int j = 0; j < state.hrefs.size(); j++) {
					BaseShape shape = state.hrefs.get(j);
					shape.page = i;
					
					imageList.add(shape);
				}
				for (int j = 0; j < state.toolTips.size(); j++) {
					BaseShape shape = state.toolTips.get(j);
					shape.page = i;
					
					textList.add(shape);
				}
				for (int j = 0; j < state.inputs.size(); j++) {
					BaseShape shape = (BaseShape)state.inputs.get(j);
					shape.page = i;
					
					shapeList.add(shape);
				}
			}
			if (multi) {
				((VectorGraphics)g).dispose();
				((VectorGraphics)g).endExport();
			}
			// Only zip output gets metadata, made of the scaled size, the three shape lists and
			// the print background.
			if (out instanceof ZipOutputStream) {
				DocIO.writeMeta((ZipOutputStream)out, doc, width, height, imageList, textList, shapeList, state.getBackground());
			}
			// out is closed only on success; any exception is wrapped in an HgException whose
			// message names the format.
			out.close();
		} catch (Exception e) {
			throw new HgException("写入" + format + "文件错误", e);
		}
	}
	
	/**
	 * 导出为SVG字符串
	 */
	public static String toSvgString(Element2 obj) {
		// Painting runs outside the try, so a paint failure propagates, while any parse or write
		// failure returns an empty string.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// 1. 生成文档
		SVGGraphics2D g = new SVGGraphics2D(bos, new Dimension(obj.width, obj.height));
		g.setDeviceIndependent(true);
		g.startExport();
		obj.paint(g);
		g.dispose();
		g.endExport();
		// 2. 清除文档中的无用信息
		try {
			StringWriter writer = new StringWriter();
			Document doc = XmlUtil.createSAXReader().read(new ByteArrayInputStream(bos.toByteArray()));
			Element root = doc.getRootElement();
			// The root's desc child goes first, then comment and desc nodes sitting directly under
			// the document.
			Element desc = root.element("desc");
			if (desc != null) root.remove(desc);
			// 2.1 顶级注释
			Iterator itr = doc.nodeIterator();
			// Matches are collected and removed after the walk, so the node list isn't changed
			// while it is iterated.
			List list = new ArrayList();
			while (itr.hasNext()) {
				Node child = (Node)itr.next();
				if (child instanceof Comment || (child instanceof Element && child.getName().equals("desc"))) {
					list.add(child);
				}
			}
			for (int i = 0; i < list.size(); i++) {
				Node child = (Node)list.get(i);
				doc.remove(child);
			}
			// 2.2 分组注释
			removeComments(root);
			// 3. 输出
			OutputFormat format = OutputFormat.createPrettyPrint();
			// Trimming is off, so text content keeps its whitespace exactly.
			format.setTrimText(false);
			XMLWriter xmlWriter = new XMLWriter(writer, format);
			xmlWriter.write(doc);
			xmlWriter.close();
			return writer.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Removes the comment children of node, then recurses depth-first into each child element, so
	 * comments are removed at every nesting level.
	 */
	private static void removeComments(Element node) {
		Iterator itr = node.nodeIterator();
		List list = new ArrayList();
		while (itr.hasNext()) {
			Node child = (Node)itr.next();
			if (child instanceof Comment) {
				list.add(child);
			}
		}
		for (int i = 0; i < list.size(); i++) {
			Node child = (Node)list.get(i);
			node.remove(child);
		}
		itr = node.elementIterator();
		while (itr.hasNext()) {
			removeComments((Element)itr.next());
		}
	}
}
