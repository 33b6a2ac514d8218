package com.obdatix.doc;

import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Stands in for an extension element that could not be loaded: paints the error message.
 */
public class ErrorExtEle extends ExtEle {
	private final String message;

	public ErrorExtEle(String message) {
		this.message = message;
	}

	public void paint(Graphics2D g) {
		g.setColor(Color.RED);
		g.drawString(message, 2, 2 + TextElement.ascent);
	}
}
