/*
 * Puts an ImageElement on the canvas under the type name "img"; copies wrap a clone of the
 * element, not the same one.
 */
package com.obdatix.doc;

/**
 * Canvas element of ImageElement, type "img".
 */
public class XDocShape extends CanvasElement {
	public XDocShape(DocEditor frame, ImageElement element) {
		super(frame, element);
	}

	public XDocShape(DocEditor frame, XDoc doc) {
		this(frame, new ImageElement(doc));
	}

	protected CanvasElement createCopy() {
		return new XDocShape(frame, (ImageElement) element.clone());
	}

	protected String getTypeName() {
		return "img";
	}
}
