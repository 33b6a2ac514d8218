/*
 * Carries several representations of one transfer, pairing each flavor with the object at the same
 * index; a request scans the flavors in order and returns the paired object or throws
 * UnsupportedFlavorException.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A Transferable offering one object per flavor: data[i] is the data of flavors[i].
 */
public class MultiTransferable implements Transferable {
  private final Object[] data;
  private final DataFlavor[] flavors;

  public MultiTransferable(Object[] data, DataFlavor[] flavors) {
    this.data = data;
    this.flavors = flavors;
  }

  public MultiTransferable(Object data, DataFlavor flavor) {
    this(new Object[] { data }, new DataFlavor[] { flavor });
  }

  public DataFlavor[] getTransferDataFlavors() {
    // Returning a clone stops callers from reordering or replacing the flavors that indexOf scans.
    return flavors.clone();
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return indexOf(flavor) >= 0;
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    int i = indexOf(flavor);
    if (i < 0) {
      throw new UnsupportedFlavorException(flavor);
    }
    return data[i];
  }

  private int indexOf(DataFlavor flavor) {
    for (int i = 0; i < flavors.length; i++) {
      // The first equal flavor wins, so the data of a later duplicate flavor is never returned.
      if (flavors[i].equals(flavor)) {
        return i;
      }
    }
    return -1;
  }
}
