package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

/**
 * Canvas element for a cross table, typed "crosstable".
 */
public class CrossTableView
    extends CanvasElement {
  public CrossTableView(DesignerWindow window, CrossTabElement node) {
    super(window, node);
  }

  public RowSet fetchRows(SqlSession params) throws HgException {
    // Rows come from the model, which must be a RowSetDocument.
    RowSetDocument doc = (RowSetDocument) model;
    return doc.getRowSet(params);
  }

  public CrossTableView(DesignerWindow window, XDoc doc) {
    this(window, new CrossTabElement(doc));
  }

  protected CanvasElement createCopy() {
    // The copy is built on model.clone() instead of sharing model.
    CrossTableView copy = new CrossTableView(window, (CrossTabElement) model.clone());
    return copy;
  }

  protected String getTypeName() {
    return "crosstable";
  }
}
