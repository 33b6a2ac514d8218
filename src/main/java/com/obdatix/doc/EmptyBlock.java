package com.obdatix.doc;

import java.util.HashMap;

/**
 * A box without border or fill: its init hook clears both inherited colors.
 */
public class EmptyBlock extends Element2 {
	public EmptyBlock(XDoc pt) {
		super(pt);
	}

	public EmptyBlock(XDoc pt, HashMap map) {
		super(pt, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		lineColor=null;
		fillColor=null;
	}
}
