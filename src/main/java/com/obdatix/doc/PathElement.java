package com.obdatix.doc;

public class PathElement extends CanvasElement
{

	public PathElement(DesignerWindow designer,PathElement2 element)
	{
		super(designer, element);
	}

	public PathElement(DesignerWindow designer,XDoc d)
	{
		this(designer,new PathElement2(d));
	}

	/**
	 * The copy wraps element.clone() rather than the same element object.
	 */
	protected CanvasElement copyElement()
	{
		return new PathElement(designer, (PathElement2) element.clone());
	}

	protected String getTypeName()
	{
		return "path";
	}
}
