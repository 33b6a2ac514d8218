package com.hg.xdoc;

import java.io.OutputStream;

/**
 * A writer plug-in for one output format, named with its class in the list that doc.xFormat
 * points to (see com.obdatix.doc.FormatConfig).
 */
public interface WriteableFormat
{
  /** Writes the document to the stream. */
  public abstract void write(OutputStream out, XDoc doc) throws Exception;
}
