package com.obdatix.doc;

public class ExtEleElement2 extends CanvasElement
{
	public ExtEleElement2(DesignerWindow designer, ExtEleElement element)
	{
		super(designer, element);
	}

	public ExtEleElement2(DesignerWindow designer, XDoc d)
	{
		this(designer, new ExtEleElement(d));
	}

	/**
	 * The copy wraps element.clone() rather than the same element object.
	 */
	protected CanvasElement copyElement()
	{
		return new ExtEleElement2(designer, (ExtEleElement) element.clone());
	}

	protected String getTypeName()
	{
		return "extele";
	}
}
