/*
 * Canvas shape for an ExtEleElement, built from one or from an XDoc node. It copies by cloning
 * that element and reports the type name "extele".
 */
package com.obdatix.doc;

public class ExtEleShape extends CanvasElement
{
	public ExtEleShape(DocEditor frame, ExtEleElement element)
	{
		super(frame, element);
	}

	public ExtEleShape(DocEditor frame, XDoc d)
	{
		this(frame, new ExtEleElement(d));
	}

	protected CanvasElement createCopy()
	{
		return new ExtEleShape(frame, (ExtEleElement) element.clone());
	}

	protected String getTypeName()
	{
		return "extele";
	}
}
