package com.obdatix.doc;

import com.talvezo.util.TextUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes the document in its full page layout as one HTML page: every page as an image (embedded
 * as data URI) in its own block, so the page can be embedded in other pages; with thumbnails a
 * column of small page images that link to the pages.
 */
public class HtmlPageWriter {
	private final XDoc doc;
	/** Adds the thumbnail column. */
	public boolean thumbnails;

	public HtmlPageWriter(XDoc doc) {
		this.doc = doc;
	}

	public void writeTo(OutputStream os) throws Exception {
		PrintState print = new PrintState(doc);
		PageSetup ps = doc.getPaper();
		int w = Math.max(1, ps.getScaledWidth());
		int h = Math.max(1, ps.getScaledHeight());
		String[] pages = new String[doc.pageCount];
		for (int i = 0; i < doc.pageCount; i++) {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			ImageUtil.applyRenderHints(g);
			print.print(g, null, i);
			g.dispose();
			pages[i] = ImageUtil.encode(image);
		}
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
		pw.println("<!DOCTYPE html>");
		pw.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
		pw.println("<title>" + TextUtils.escapeHtml(doc.getMeta("title", "")) + "</title></head>");
		pw.println("<body style=\"margin:0;background-color:#c0c0c0;\">");
		if (thumbnails) {
			int tw = w > h ? 100 : w * 100 / h;
			int th = w > h ? h * 100 / w : 100;
			pw.println("<div style=\"position:fixed;left:0;top:0;bottom:0;width:130px;overflow:auto;\">");
			for (int i = 0; i < pages.length; i++) {
				pw.println("<div align=center style=\"padding:2px;\"><a href=\"#p" + i + "\"><img width=\"" + tw
						+ "\" height=\"" + th + "\" src=\"" + pages[i] + "\"></a><div>" + (i + 1) + "</div></div>");
			}
			pw.println("</div>");
			pw.println("<div style=\"margin-left:130px;\">");
		} else {
			pw.println("<div>");
		}
		for (int i = 0; i < pages.length; i++) {
			pw.println("<div id=\"p" + i + "\" style=\"width:" + w + "px;height:" + h
					+ "px;margin:8px auto;background-color:white;\"><img width=\"" + w + "\" height=\"" + h
					+ "\" alt=\"" + (i + 1) + "\" src=\"" + pages[i] + "\"></div>");
		}
		pw.println("</div></body></html>");
		pw.flush();
	}
}
