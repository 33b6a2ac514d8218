package com.hg.swing;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a List of Maps: each Map is a row, and column i shows the value under
 * columnKeys[i] with the header columnNames[i]. The list and the key arrays are used as given,
 * so callers may change them and then refresh the table.
 */
public class MapTableModel extends AbstractTableModel {
  public String[] columnKeys;
  public String[] columnNames;
  public List rows;
  public boolean editable = true;
  private final Class[] columnClasses;

  /**
   * @param columnClasses the class of each column, or null for Object everywhere
   */
  public MapTableModel(String[] columnKeys, String[] columnNames, Class[] columnClasses,
                       List rows) {
    this.columnKeys = columnKeys;
    this.columnNames = columnNames;
    this.columnClasses = columnClasses;
    this.rows = rows;
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return columnKeys.length;
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public Class getColumnClass(int column) {
    if (columnClasses != null && column < columnClasses.length && columnClasses[column] != null) {
      return columnClasses[column];
    }
    return Object.class;
  }

  public Object getValueAt(int row, int column) {
    return ((Map) rows.get(row)).get(columnKeys[column]);
  }

  public boolean isCellEditable(int row, int column) {
    return editable;
  }

  public void setValueAt(Object value, int row, int column) {
    ((Map) rows.get(row)).put(columnKeys[column], value);
    fireTableCellUpdated(row, column);
  }
}
