/*
 * Canvas element for a GShapeRef: it is built from one or from a document, copies itself by
 * cloning that element, and reports the type name "gshape".
 */
package com.obdatix.doc;

/**
 * Canvas element of GShapeRef, type "gshape".
 */
public class XmlShape extends CanvasElement {
	public XmlShape(DocEditor frame, GShapeRef element) {
		super(frame, element);
	}

	public XmlShape(DocEditor frame, XDoc doc) {
		this(frame, new GShapeRef(doc));
	}

	protected CanvasElement createCopy() {
		return new XmlShape(frame, (GShapeRef) element.clone());
	}

	protected String getTypeName() {
		return "gshape";
	}
}
