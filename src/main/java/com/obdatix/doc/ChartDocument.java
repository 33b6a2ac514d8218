package com.obdatix.doc;

/* 图表文档 
 **/
public class ChartDocument extends CanvasElement {

	public ChartDocument(DocEditor frame, ChartElement chart) {
		super(frame, chart);
	}
	
	public ChartDocument(DocEditor frame, XDoc doc) {
		this(frame, new ChartElement(doc));
	}

	/**
	 * The copy wraps a clone of the element, not the original element object.
	 */
	protected CanvasElement createCopy() {
		return new ChartDocument(this.frame, (ChartElement)element.clone());
	}
	
	protected String getTypeName() {
		return "chart";
	}
}
