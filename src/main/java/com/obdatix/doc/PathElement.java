/*
 * Canvas shape for a PathElement2, built from one or from an XDoc node. It copies by cloning that
 * element and reports the type name "path".
 */
package com.obdatix.doc;

public class PathElement extends CanvasElement
{

	public PathElement(DocEditor frame,PathElement2 element)
	{
		super(frame, element);
	}

	public PathElement(DocEditor frame,XDoc d)
	{
		this(frame,new PathElement2(d));
	}

	protected CanvasElement createCopy()
	{
		return new PathElement(frame, (PathElement2) element.clone());
	}

	protected String getTypeName()
	{
		return "path";
	}
}
