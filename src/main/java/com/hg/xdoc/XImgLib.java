package com.hg.xdoc;

import java.awt.image.BufferedImage;

/**
 * An image library plug-in, loaded by class name from the property doc.xImgLib (comma list).
 * Its images are named "x" + getName() + "_" + image name in documents.
 */
public interface XImgLib
{
  public abstract String getName();

  /** The names of the library's images. */
  public abstract String[] getImgs();

  /** Returns the named image (one of getImgs()), or null. */
  public abstract BufferedImage getImg(String name);
}
