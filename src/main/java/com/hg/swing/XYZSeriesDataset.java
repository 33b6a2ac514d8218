/*
 * JFreeChart XYZ dataset that groups (x, y, z) triples by series name, keeping series in order of
 * first insertion. Each per-series read turns the series index into its name by walking the keys,
 * so each lookup costs time in proportion to that index.
 */
package com.hg.swing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jfree.data.xy.AbstractXYZDataset;

/**
 * A minimal XYZ dataset keyed by series name.
 */
class XYZSeriesDataset extends AbstractXYZDataset {

  private LinkedHashMap seriesMap = new LinkedHashMap();

  public Comparable getSeriesKey(int series) {
    int m = 0;
    for (Iterator it = seriesMap.keySet().iterator(); it.hasNext(); m++) {
      String key = (String) it.next();
      if (m == series) {
        return key;
      }
    }
    // An index outside the series count yields an empty key.
    return "";
  }

  public void addItem(String series, Number x, Number y, Number z) {
    List data;
    if (!seriesMap.containsKey(series)) {
      data = new ArrayList();
      seriesMap.put(series, data);
    }
    else {
      data = (List) seriesMap.get(series);
    }
    // Each item is stored as a three-element array in x, y, z order, which getX, getY and getZ
    // read at indexes 0, 1 and 2.
    data.add(new Number[] {
             x, y, z});
  }

  public int getSeriesCount() {
    return seriesMap.size();
  }

  public int getItemCount(int series) {
    return ( (ArrayList) seriesMap.get(getSeriesKey(series))).size();
  }

  public Number getX(int series, int index) {
    return ( (Number[]) ( (ArrayList) seriesMap.get(getSeriesKey(series))).get(
        index))[0];
  }

  public Number getY(int series, int index) {
    return ( (Number[]) ( (ArrayList) seriesMap.get(getSeriesKey(series))).get(
        index))[1];
  }

  public Number getZ(int series, int index) {
    return ( (Number[]) ( (ArrayList) seriesMap.get(getSeriesKey(series))).get(
        index))[2];
  }

}
