package com.obdatix.doc;

/* 图表文档 
 **/
public class ChartDocument extends CanvasElement {

	public ChartDocument(DesignerWindow designer, ChartElement chart) {
		super(designer, chart);
	}
	
	public ChartDocument(DesignerWindow designer, XDoc doc) {
		this(designer, new ChartElement(doc));
	}

	/**
	 * The copy wraps a clone of the model, not the original model object.
	 */
	protected CanvasElement copy() {
		return new ChartDocument(this.designer, (ChartElement)model.clone());
	}
	
	protected String getTypeName() {
		return "chart";
	}
}
