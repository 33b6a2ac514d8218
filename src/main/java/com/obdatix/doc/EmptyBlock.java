package com.obdatix.doc;

/**
 * Clears both inherited colors after the base constructor has run.
 */
public class EmptyBlock extends Element2 {
	public EmptyBlock(XDoc pt) {
		super(pt);
		lineColor=null;
		fillColor=null;
	}
}
