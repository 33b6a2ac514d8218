package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An image filter plug-in, loaded by class name from the property doc.xImgFilter (comma list).
 */
public interface XImgFilter
{
  /** The key an element's filter attribute names. */
  public abstract String getName();

  /** The text shown in the filter lists. */
  public abstract String getDescription();

  /** Returns the filtered image; params is the element's filterParam text. */
  public abstract BufferedImage filter(BufferedImage img, String params);

  /** Returns the editor for the parameters, or null for the generic comma list editor. */
  public abstract XImgFilterEditor createEditor();
}
