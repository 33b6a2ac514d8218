package com.obdatix.doc;

/**
 * <b>功能说明：</b>文本数据源设计项<br>
 */
public class TextDataSource extends CanvasElement {

	public TextDataSource(DesignerWindow designer, ForData te) {
		super(designer, te);
	}

	public TextDataSource(DesignerWindow designer, XDoc doc){
		this(designer, new ForData(doc));
	}
	
	/**
	 * The copy wraps a clone of the element, so edits to it do not reach the original TextElement.
	 */
	protected CanvasElement createCopy() {
		return new TextDataSource(this.designer, (ForData)element.clone());
	}
	
	protected String getTypeName() {
		return "text";
	}

}
