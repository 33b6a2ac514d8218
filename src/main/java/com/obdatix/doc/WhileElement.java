/*
 * Wraps a WhileLoopBlock for the canvas under the type name "while"; a copy wraps a clone of the
 * block, so the two do not share one loop.
 */
package com.obdatix.doc;

public class WhileElement extends CanvasElement {
	public WhileElement(DocEditor frame, WhileLoopBlock element) {
		super(frame, element);
	}

	public WhileElement(DocEditor frame, XDoc doc) {
		this(frame, new WhileLoopBlock(doc));
	}

	protected CanvasElement createCopy() {
		return new WhileElement(this.frame, (WhileLoopBlock) this.element.clone());
	}

	protected String getTypeName() {
		return "while";
	}
}
