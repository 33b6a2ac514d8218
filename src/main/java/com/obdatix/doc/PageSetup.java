/*
 * Holds a page's paper size and margins in pixels at 96 per inch, starting as A4 with a one-inch
 * margin, and can store the values that differ from those defaults as a dom4j "paper" element.
 * Each side margin is -1 until it is set, and its getter then falls back to the shared margin. The
 * print width and height subtract these resolved margins. The scaled sizes go through the owning
 * document's intScale.
 */
package com.obdatix.doc;

import java.awt.Dimension;

import javax.print.attribute.standard.MediaSize;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageSetup {
	public String name;
	public int width;
	public int height;
	public int margin;
	/**
	 * -1 means not set, and the matching getter then uses margin.
	 */
	private int topMargin;
	private int leftMargin;
	private int rightMargin;
	private int bottomMargin;

	private XDoc doc;

	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getScaledWidth() {
		return doc.intScale(width);
	}
	public int getScaledHeight() {
		return doc.intScale(height);
	}
	public int getPrintWidth() {
		// With the default A4 width of 793 and a margin of 96 on each side, the print width is 793
		// - 96 - 96 = 601.
		return width - getLeftMargin()-getRightMargin();
	}

	public int getPrintHeight() {
		return height-getTopMargin() - getBottomMargin();
	}
	public Dimension getPrintSize(){
		return new Dimension(getPrintWidth(), getPrintHeight());
	}

	public PageSetup(XDoc doc) {
		this.doc = doc;
		// The casts cut off the fractions: A4 is about 8.27 by 11.69 inches, which gives 793 by
		// 1122.
		width = (int)(MediaSize.ISO.A4.getX(MediaSize.INCH) * 96);
		height = (int)(MediaSize.ISO.A4.getY(MediaSize.INCH) * 96);
		margin = 96;
		topMargin = -1;
		bottomMargin = -1;
		leftMargin = -1;
		rightMargin = -1;
	}

	/**
	 * Everything except doc is copied, so this setup keeps its own document for scaling.
	 */
	public void copyFrom(PageSetup ps) {
		name = ps.name;
		width = ps.width;
		height = ps.height;
		margin = ps.margin;
		topMargin = ps.topMargin;
		bottomMargin = ps.bottomMargin;
		leftMargin = ps.leftMargin;
		rightMargin = ps.rightMargin;
	}

	public int getBottomMargin() {
		// Any value of zero or more, zero included, is an explicit margin, and any negative value
		// falls back to margin.
		return bottomMargin >= 0 ? bottomMargin : margin;
	}

	public int getLeftMargin() {
		return leftMargin >= 0 ? leftMargin : margin;
	}

	public int getRightMargin() {
		return rightMargin >= 0 ? rightMargin : margin;
	}

	public int getTopMargin() {
		return topMargin >= 0 ? topMargin : margin;
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	/**
	 * Each attribute is added only when its value differs from the default the constructor sets.
	 * When nothing differs, the result is null rather than an empty element.
	 */
	public Element toElement() {
		Element se = DocumentHelper.createElement("paper");
		if (width != (int)(MediaSize.ISO.A4.getX(MediaSize.INCH) * 96))
			se.addAttribute("width", String.valueOf(width));
		if (height != (int)(MediaSize.ISO.A4.getY(MediaSize.INCH) * 96))
			se.addAttribute("height", String.valueOf(height));
		if (margin != 96.0F)
			se.addAttribute("margin", String.valueOf(margin));
		if (topMargin != -1)
			se.addAttribute("topMargin", String.valueOf(topMargin));
		if (leftMargin != -1)
			se.addAttribute("leftMargin", String.valueOf(leftMargin));
		if (rightMargin != -1)
			se.addAttribute("rightMargin", String.valueOf(rightMargin));
		if (topMargin != -1)
			se.addAttribute("topMargin", String.valueOf(topMargin));
		if (bottomMargin != -1)
			se.addAttribute("bottomMargin", String.valueOf(bottomMargin));
		if (se.attributeCount() > 0)
			return se;
		else
			return null;
	}
}
