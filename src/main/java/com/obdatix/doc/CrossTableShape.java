/*
 * Wraps a ValueProperties element on the editor canvas; a copy clones that element, and the shape
 * reports the type name "column".
 */
package com.obdatix.doc;

/**
 * Canvas element of ValueProperties, type "column".
 */
public class CrossTableShape extends CanvasElement {
	public CrossTableShape(DocEditor frame, ValueProperties element) {
		super(frame, element);
	}

	public CrossTableShape(DocEditor frame, XDoc doc) {
		this(frame, new ValueProperties(doc));
	}

	protected CanvasElement createCopy() {
		return new CrossTableShape(frame, (ValueProperties) element.clone());
	}

	protected String getTypeName() {
		return "column";
	}
}
