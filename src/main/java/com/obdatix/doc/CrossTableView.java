package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

/**
 * Canvas element for a cross table, typed "crosstable".
 */
public class CrossTableView
    extends CanvasElement {
  public CrossTableView(DocEditor frame, CrossTabElement node) {
    super(frame, node);
  }

  public RowSet fetchRows(SqlSession params) throws HgException {
    // Rows come from the element, which must be a RowSetDocument.
    RowSetDocument doc = (RowSetDocument) element;
    return doc.getRowSet(params);
  }

  public CrossTableView(DocEditor frame, XDoc doc) {
    this(frame, new CrossTabElement(doc));
  }

  protected CanvasElement createCopy() {
    // The copy is built on element.clone() instead of sharing element.
    CrossTableView copy = new CrossTableView(frame, (CrossTabElement) element.clone());
    return copy;
  }

  protected String getTypeName() {
    return "crosstable";
  }
}
