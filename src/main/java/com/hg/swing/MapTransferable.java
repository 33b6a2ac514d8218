/*
 * HashMap that acts as a transfer payload. Each entry becomes a DataFlavor with the value's class
 * and the key as its human-presentable name, and getTransferData looks the value up by that name.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class MapTransferable extends HashMap implements Transferable {

  private DataFlavor[] flavors;


  public DataFlavor[] getTransferDataFlavors() {
    flavors = new DataFlavor[size()];
    int i = 0;
    for (final Iterator iterator = keySet().iterator(); iterator.hasNext(); ) {
      Object key = iterator.next();
      flavors[i] = new DataFlavor(get(key).getClass(), key.toString());
      i++;
    }
    return flavors;
  }


  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Every flavor is reported as supported. A flavor whose name matches no key yields null from
    // getTransferData.
    return true;
  }


  public Object getTransferData(DataFlavor flavor) throws
    UnsupportedFlavorException, IOException {
    return get(flavor.getHumanPresentableName());
  }
}
