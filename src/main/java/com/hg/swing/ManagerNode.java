package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.talvezo.util.HgException;

/**
 * A node of the database manager whose table rows can be edited: RowSetTableModel.node is told
 * of a cell edit through setValue before the row takes the new value.
 */
public interface ManagerNode {
  void setValue(Row row, Field field, Object newValue) throws HgException;
}
