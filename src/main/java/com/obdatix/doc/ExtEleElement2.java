package com.obdatix.doc;

public class ExtEleElement2 extends CanvasElement
{
	public ExtEleElement2(DocEditor frame, ExtEleElement element)
	{
		super(frame, element);
	}

	public ExtEleElement2(DocEditor frame, XDoc d)
	{
		this(frame, new ExtEleElement(d));
	}

	/**
	 * The copy wraps element.clone() rather than the same element object.
	 */
	protected CanvasElement createCopy()
	{
		return new ExtEleElement2(frame, (ExtEleElement) element.clone());
	}

	protected String getTypeName()
	{
		return "extele";
	}
}
