package com.hg.swing;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.mgr.NoOpListener;
import com.talvezo.util.HgException;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a RowSet. Callers set the public fields after construction:
 * <ul>
 * <li>comments: column name to header text; a column without one shows its name;</li>
 * <li>columnIndexes: the RowSet columns shown, in order (all when null); commentsEnabled also
 * shows the COMMENT column when the RowSet has one;</li>
 * <li>editable, editableColumns and readOnlyColumns (RowSet column indexes): which cells can be
 * edited;</li>
 * <li>listener, else node: told of an edit before the row takes the new value; an HgException
 * from it is shown and the edit is dropped.</li>
 * </ul>
 */
public class RowSetTableModel extends AbstractTableModel {
  public RowSet rowSet;
  public boolean editable = true;
  public HashMap comments;
  public boolean commentsEnabled = false;
  public int[] columnIndexes;
  public int[] editableColumns;
  public int[] readOnlyColumns;
  public NoOpListener listener;
  public ManagerNode node;
  /**
   * Kept for the node that owns the table: whether its rows can be filtered, and the values of a
   * new row.
   */
  public boolean filterable = true;
  public HashMap defaultValues;

  public RowSetTableModel(RowSet rowSet) {
    this.rowSet = rowSet;
  }

  /**
   * The RowSet column shown at each table column.
   */
  private int[] shownColumns() {
    int[] cols = columnIndexes;
    if (cols == null) {
      cols = new int[rowSet.fieldSize()];
      for (int i = 0; i < cols.length; i++) {
        cols[i] = i;
      }
    }
    if (commentsEnabled) {
      int comment = rowSet.fieldIndex("COMMENT");
      if (comment >= 0 && !contains(cols, comment)) {
        int[] more = new int[cols.length + 1];
        System.arraycopy(cols, 0, more, 0, cols.length);
        more[cols.length] = comment;
        cols = more;
      }
    }
    return cols;
  }

  private static boolean contains(int[] values, int value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return true;
      }
    }
    return false;
  }

  private int fieldIndex(int column) {
    return shownColumns()[column];
  }

  public int getRowCount() {
    return rowSet == null ? 0 : rowSet.size();
  }

  public int getColumnCount() {
    return rowSet == null ? 0 : shownColumns().length;
  }

  public String getColumnName(int column) {
    String name = rowSet.fieldAt(fieldIndex(column)).name;
    if (comments != null) {
      Object comment = comments.get(name);
      if (comment != null && comment.toString().length() > 0) {
        return comment.toString();
      }
    }
    return name;
  }

  public Object getValueAt(int row, int column) {
    try {
      return rowSet.get(row).get(fieldIndex(column));
    }
    catch (HgException e) {
      return null;
    }
  }

  public boolean isCellEditable(int row, int column) {
    if (!editable) {
      return false;
    }
    int index = fieldIndex(column);
    if (editableColumns != null && !contains(editableColumns, index)) {
      return false;
    }
    return readOnlyColumns == null || !contains(readOnlyColumns, index);
  }

  /**
   * An unchanged value does nothing. Otherwise listener, or else node, is told first; the row
   * takes the value only when that succeeds. A combo box editor's ComboItem gives its key.
   */
  public void setValueAt(Object value, int row, int column) {
    if (value instanceof ComboItem) {
      value = ((ComboItem) value).key;
    }
    int index = fieldIndex(column);
    try {
      Row r = rowSet.get(row);
      Object old = r.get(index);
      if (value == null ? old == null : value.equals(old)) {
        return;
      }
      Field field = rowSet.fieldAt(index);
      if (listener != null) {
        listener.onChange(r, field, value);
      }
      else if (node != null) {
        node.setValue(r, field, value);
      }
      r.set(index, value);
      fireTableCellUpdated(row, column);
    }
    catch (HgException e) {
      ErrorDialog.show(e);
    }
  }
}
