/*
 * Canvas element backed by a ConditionElement that reports the type name "if"; a copy wraps a
 * clone of that element.
 */
package com.obdatix.doc;

public class ShapeDocument extends CanvasElement {
	public ShapeDocument(DocEditor document, ConditionElement element) {
		super(document, element);
	}
	
	public ShapeDocument(DocEditor document, XDoc xdoc) {
		this(document, new ConditionElement(xdoc));
	}

	protected CanvasElement createCopy() {
		return new ShapeDocument(frame, (ConditionElement)element.clone());
	}

	protected String getTypeName() {
		return "if";
	}
}
