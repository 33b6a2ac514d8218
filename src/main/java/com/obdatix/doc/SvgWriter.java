package com.obdatix.doc;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * Paints one element into an SVG document (freehep), for copying a selection as SVG.
 */
public class SvgWriter {

	public static String write(Element2 e) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SVGGraphics2D g = new SVGGraphics2D(bos, new Dimension(Math.max(1, e.width), Math.max(1, e.height)));
		g.startExport();
		e.paint(g);
		g.endExport();
		return bos.toString("UTF-8");
	}
}
