package com.hg.xdoc;

import java.awt.Shape;

/**
 * A shape library plug-in, loaded by class name from the property doc.xShapeLib or doc.sxShapeLib
 * (comma list).
 */
public interface XShapeLib
{
  /** Shapes given as objects; may be null. */
  public abstract Shape[] getShapes();

  /** Shapes given as path text (as read by ImageUtil.parseShape); may be null. */
  public abstract String[] getStrShapes();
}
