/*
 * Checks two Swing table models. MapTableModel shows a list of maps, one per row, with keys as
 * columns and separate captions as headers, and writes edits back into the maps. RowSetTableModel
 * shows a RowSet. It tells its listener about a change before storing it, can pick columns and
 * take headers from comments, and limits editing by column lists and an editable flag. The
 * recorder logs each TableModelEvent as firstRow:column, so a test can check which cell was
 * reported.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.mgr.NoOpListener;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

public class TableModelsTest {
  /**
   * JUnit builds a new instance for each test method, so each test starts with an empty log.
   */
  private final List events = new ArrayList();

  private final TableModelListener recorder = new TableModelListener() {
    public void tableChanged(TableModelEvent e) {
      events.add(e.getFirstRow() + ":" + e.getColumn());
    }
  };

  @Test
  public void mapTableModelEditsTheRowMaps() {
    List rows = new ArrayList();
    HashMap row = new HashMap();
    row.put("var", "x");
    rows.add(row);
    // An empty map still counts as a row; setting val on it adds that key.
    rows.add(new HashMap());
    MapTableModel model = new MapTableModel(new String[] { "var", "val" },
                                            new String[] { "变量", "值" }, null, rows);
    model.addTableModelListener(recorder);
    assertEquals(2, model.getRowCount());
    assertEquals("值", model.getColumnName(1));
    assertEquals("x", model.getValueAt(0, 0));
    model.setValueAt("3", 1, 1);
    assertEquals("3", ((HashMap) rows.get(1)).get("val"));
    // Exactly one event, for the edited cell at row 1, column 1.
    assertEquals("[1:1]", events.toString());
    model.editable = false;
    assertFalse(model.isCellEditable(0, 0));
  }

  private static RowSet rowSet() throws Exception {
    ArrayList fields = new ArrayList();
    fields.add(new Field("COLUMN_NAME", Types.VARCHAR));
    fields.add(new Field("DATA_TYPE", Types.VARCHAR));
    fields.add(new Field("COMMENT", Types.VARCHAR));
    RowSet rs = new RowSet(fields);
    Row r = rs.add();
    r.set(0, "A");
    r.set(1, "INT");
    r.set(2, "");
    return rs;
  }

  @Test
  public void rowSetTableModelTellsTheListenerBeforeTheRowChanges() throws Exception {
    RowSet rs = rowSet();
    RowSetTableModel model = new RowSetTableModel(rs);
    model.addTableModelListener(recorder);
    final List seen = new ArrayList();
    // The listener gets the field, the row and the new value. Because row.get(0) still reads A
    // inside onChange, the call comes before the row is written.
    model.listener = new NoOpListener() {
      public void onChange(Row row, Field field, Object value) {
        seen.add(field.name + " " + row.get(0) + "->" + value);
      }
    };
    model.setValueAt("B", 0, 0);
    assertEquals("[COLUMN_NAME A->B]", seen.toString());
    assertEquals("B", rs.get(0).get(0));
    assertEquals("[0:0]", events.toString());
    // An unchanged value is no edit.
    model.setValueAt("B", 0, 0);
    assertEquals(1, seen.size());
  }

  @Test
  public void rowSetTableModelShowsTheChosenColumnsAndHeaders() throws Exception {
    RowSetTableModel model = new RowSetTableModel(rowSet());
    // With columnIndexes {0, 1} over three RowSet columns, the model still reports three, with
    // COMMENT last.
    model.columnIndexes = new int[] { 0, 1 };
    model.commentsEnabled = true;
    HashMap comments = new HashMap();
    comments.put("DATA_TYPE", "数据类型");
    // With commentsEnabled, a header comes from comments keyed by column name where one exists.
    // COLUMN_NAME and COMMENT have no entry and keep their own names.
    model.comments = comments;
    assertEquals(3, model.getColumnCount());
    assertEquals("COLUMN_NAME", model.getColumnName(0));
    assertEquals("数据类型", model.getColumnName(1));
    assertEquals("COMMENT", model.getColumnName(2));
    assertEquals("INT", model.getValueAt(0, 1));

    // Column 0 is in both lists and is not editable, so readOnlyColumns wins. Column 1 is in
    // neither list, and column 2 is only in editableColumns.
    model.editableColumns = new int[] { 0, 2 };
    model.readOnlyColumns = new int[] { 0 };
    assertFalse(model.isCellEditable(0, 0));
    assertFalse(model.isCellEditable(0, 1));
    assertTrue(model.isCellEditable(0, 2));
    // Clearing editable shuts every cell, even one listed in editableColumns.
    model.editable = false;
    assertFalse(model.isCellEditable(0, 2));
  }
}
