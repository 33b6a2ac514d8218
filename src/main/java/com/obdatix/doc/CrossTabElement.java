package com.obdatix.doc;

import java.util.HashMap;

/**
 * A cross table, tag "crosstable": a list block over a query. Only the list behaviour of
 * RowSetDocument is there; the cross tabulation itself is not written.
 */
public class CrossTabElement extends RowSetDocument {
	public CrossTabElement(XDoc doc) {
		super(doc);
	}

	public CrossTabElement(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "crosstable";
	}

	protected DocNode createCopy(XDoc doc) {
		return new CrossTabElement(doc, getAttMap());
	}

	public Object clone() {
		return new CrossTabElement(doc, getAttMap());
	}
}
