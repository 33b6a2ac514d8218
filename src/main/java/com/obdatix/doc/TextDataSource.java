package com.obdatix.doc;

/**
 * <b>功能说明：</b>文本数据源设计项<br>
 */
public class TextDataSource extends DesignItem {

	public TextDataSource(DesignerWindow designer, TextElement te) {
		super(designer, te);
	}

	public TextDataSource(DesignerWindow designer, XDoc doc){
		this(designer, new TextElement(doc));
	}
	
	/**
	 * The copy wraps a clone of the element, so edits to it do not reach the original TextElement.
	 */
	protected DesignItem createCopy() {
		return new TextDataSource(this.designer, (TextElement)element.clone());
	}
	
	protected String getTypeName() {
		return "text";
	}

}
