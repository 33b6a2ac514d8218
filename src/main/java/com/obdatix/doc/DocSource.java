package com.obdatix.doc;

import java.util.HashMap;

/**
 * A group table, tag "group": a list block over a query. Only the list behaviour of
 * RowSetDocument is there; the grouping itself is not written.
 */
public class DocSource extends RowSetDocument {
	public DocSource(XDoc doc) {
		super(doc);
	}

	public DocSource(XDoc doc, HashMap map) {
		super(doc, map);
	}

	protected void initIdentity() {
		super.initIdentity();
		bodyText = "group";
	}

	protected DocNode createCopy(XDoc doc) {
		return new DocSource(doc, getAttMap());
	}

	public Object clone() {
		return new DocSource(doc, getAttMap());
	}
}
