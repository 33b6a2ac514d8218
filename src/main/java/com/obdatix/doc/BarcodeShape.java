/*
 * Binds EleBarcode to the generic canvas element, supplying a barcode copy and the "barcode"
 * insert-tool name.
 */
package com.obdatix.doc;

/**
 * Canvas element of EleBarcode, type "barcode".
 */
public class BarcodeShape extends CanvasElement {
	public BarcodeShape(DocEditor frame, EleBarcode element) {
		super(frame, element);
	}

	public BarcodeShape(DocEditor frame, XDoc doc) {
		this(frame, new EleBarcode(doc));
	}

	protected CanvasElement createCopy() {
		return new BarcodeShape(frame, (EleBarcode) element.clone());
	}

	protected String getTypeName() {
		return "barcode";
	}
}
