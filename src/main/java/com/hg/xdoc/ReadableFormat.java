package com.hg.xdoc;

import java.io.InputStream;

/**
 * A reader plug-in for one input format, named with its class in the list that doc.xFormat points
 * to (see com.obdatix.doc.FormatConfig).
 */
public interface ReadableFormat
{
  /** Reads a document from the stream. */
  public abstract XDoc read(InputStream in) throws Exception;
}
