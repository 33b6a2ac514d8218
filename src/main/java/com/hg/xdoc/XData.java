/*
 * Contract for a named data source: object returns a list, model returns a map and data returns a
 * list for a given name and parameter map, and each of them may throw.
 */
package com.hg.xdoc;

import java.util.List;
import java.util.Map;

public interface XData
{
  public static final String KEY_NAME = "name";
  public static final String KEY_ID = "id";
  public static final String KEY_TYPE = "type";

  public abstract String getName();

  public abstract List object() throws Exception;

  public abstract Map model(String name, Map params) throws Exception;

  public abstract List data(String name, Map params)
    throws Exception;
}
