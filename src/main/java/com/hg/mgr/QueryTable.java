/*
 * JTable that, before an edit starts in column 2 (the value column), has the dialog load that
 * row's distinct values into the value combo.
 */
package com.hg.mgr;

import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.table.TableModel;

final class QueryTable extends JTable {

  final QueryDialog dialog;

  QueryTable(QueryDialog d, TableModel model) {
    super(model);
    this.dialog = d;
  }

  @Override
  public boolean editCellAt(int row, int column, EventObject e) {
    if (column == 2) {
      dialog.loadDistinctValues(row);
    }
    return super.editCellAt(row, column, e);
  }
}
