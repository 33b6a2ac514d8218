/*
 * Canvas element wrapping a ForData item; a copy clones the wrapped item, and the type name is
 * text.
 */
package com.obdatix.doc;

/**
 * <b>功能说明：</b>文本数据源设计项<br>
 */
public class TextDataSource extends CanvasElement {

	public TextDataSource(DocEditor frame, ForData te) {
		super(frame, te);
	}

	public TextDataSource(DocEditor frame, XDoc doc){
		this(frame, new ForData(doc));
	}
	
	protected CanvasElement createCopy() {
		return new TextDataSource(this.frame, (ForData)element.clone());
	}
	
	protected String getTypeName() {
		return "text";
	}

}
