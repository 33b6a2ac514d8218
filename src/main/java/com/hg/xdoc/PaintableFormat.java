package com.hg.xdoc;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * A page-graphics plug-in for one output format: the converter opens it with the page size, paints
 * every page into the graphics that nextPage() gives, and ends it.
 */
public interface PaintableFormat
{
  /** Starts the output; every page is width x height pixels. */
  public abstract void begin(OutputStream out, int width, int height) throws Exception;

  /** The graphics of the next page, or null to skip that page. */
  public abstract Graphics2D nextPage() throws Exception;

  /** Finishes the output. */
  public abstract void end() throws Exception;
}
