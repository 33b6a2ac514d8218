package com.obdatix.doc;

public class WhileElement extends CanvasElement {
	public WhileElement(DocEditor editor, WhileLoopBlock node) {
		super(editor, node);
	}

	public WhileElement(DocEditor editor, XDoc doc) {
		this(editor, new WhileLoopBlock(doc));
	}

	protected CanvasElement copy() {
		return new WhileElement(this.editor, (WhileLoopBlock) this.template.clone());
	}

	protected String getKeyword() {
		return "while";
	}
}
