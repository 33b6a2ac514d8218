/*
 * Holds the library version string, the same value that XDoc.VERSION carries.
 */
package com.hg.xdoc;

public class Version
{
  public static final String VERSION = "8.3.5";
}
