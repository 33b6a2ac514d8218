/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * A paged document: pages of one size recorded by drawing on JpdPage graphics, with its meta data,
 * thumbnail, page background, the document's source and an outline of headings. It is shown by a
 * JpdViewer (setViewer) and written by JpdGraphics as Java serialisation of this object.
 */
public class Jpd implements Serializable {
	private static final long serialVersionUID = 1L;

	/** An outline entry: level, title, page (from 0) and place on the page. */
	static class Heading implements Serializable {
		private static final long serialVersionUID = 1L;
		int level, page, x, y;
		String title;

		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (int i = 1; i < level; i++) {
				sb.append("    ");
			}
			return sb.append(title).toString();
		}
	}

	int width;
	int height;
	String title = "";
	String author = "";
	String organization = "";
	String description = "";
	transient BufferedImage thumb;
	transient BufferedImage back;
	boolean embedFont;
	/** 0 document, 1 slides (the viewer fits a whole page). */
	int viewerType;
	byte[] source;
	ArrayList<JpdPage.Data> pages = new ArrayList<JpdPage.Data>();
	ArrayList<Heading> headings = new ArrayList<Heading>();

	private transient ByteArrayOutputStream sourceOut;

	public Jpd(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setThumb(BufferedImage thumb) {
		this.thumb = thumb;
	}

	/** An image painted under every page, null for none. */
	public void setBack(BufferedImage back) {
		this.back = back;
	}

	/** With embedded fonts, text is recorded as glyph outlines, so it shows without the fonts. */
	public void setEmbedFont(boolean embedFont) {
		this.embedFont = embedFont;
	}

	/** A stream to write the document's source into; it is kept with the pages at close(). */
	public OutputStream setSource() {
		sourceOut = new ByteArrayOutputStream();
		return sourceOut;
	}

	/** A new page at the end; draw on it, then dispose() it. */
	public JpdPage addPage() {
		JpdPage.Data d = new JpdPage.Data();
		pages.add(d);
		return new JpdPage(this, d);
	}

	public void addHeading(int level, String title, int page, int x, int y) {
		Heading h = new Heading();
		h.level = level;
		h.title = title;
		h.page = page;
		h.x = x;
		h.y = y;
		headings.add(h);
	}

	/** Ends the document: takes in the source written so far. */
	public void close() throws IOException {
		if (sourceOut != null) {
			sourceOut.close();
			source = sourceOut.toByteArray();
		}
	}

	/** Shows this document in viewer. */
	public void setViewer(JpdViewer viewer) {
		viewer.setJpd(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(thumb == null ? null : JpdPage.png(thumb));
		out.writeObject(back == null ? null : JpdPage.png(back));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] b = (byte[]) in.readObject();
		thumb = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
		b = (byte[]) in.readObject();
		back = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
	}
}
