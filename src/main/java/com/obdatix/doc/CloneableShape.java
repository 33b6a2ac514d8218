/*
 * Canvas element wrapping an EllipseElement whose copy wraps a clone of that ellipse.
 */
package com.obdatix.doc;

// 可复制的画布元素
public class CloneableShape extends CanvasElement {

	public CloneableShape(DocEditor doc, EllipseElement node) {
		super(doc, node);
	}

	public CloneableShape(DocEditor doc, XDoc xdoc) {
		this(doc, new EllipseElement(xdoc));
	}

	protected CanvasElement createCopy() {
		// The cast requires clone of the wrapped element to return an EllipseElement.
		return new CloneableShape(frame, (EllipseElement) element.clone());
	}
}
