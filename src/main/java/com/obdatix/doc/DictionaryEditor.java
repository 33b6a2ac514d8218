/*
 * A canvas element wrapping an embedded text shape; it reports the type name "dic" and copies
 * itself by cloning that shape.
 */
package com.obdatix.doc;

/**
 * 字典库编辑器
 *
 */
public class DictionaryEditor extends CanvasElement {

	public DictionaryEditor(DocEditor frame, EmbeddedTextShape shape) {
		super(frame, shape);
	}

	public DictionaryEditor(DocEditor doc, XDoc doc2) {
		this(doc,new EmbeddedTextShape(doc2));
	}

	protected CanvasElement createCopy() {
		return new DictionaryEditor(frame,(EmbeddedTextShape) element.clone());
	}

	protected String getTypeName() {
		return "dic";
	}

}
