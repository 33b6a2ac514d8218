/*
 * Modal, single-instance dialog for editing a small table. setData turns a RowSet, or built-in
 * sample data when given null, into a map-backed table model whose columns are keyed by random ids
 * rather than field names, then shows the dialog and blocks. getData rebuilds a RowSet from the
 * visible columns' headers and cell values. Toolbar actions call back into the protected row and
 * column methods, which change the model's row list or column arrays and then refresh the table.
 */
package com.obdatix.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;
import com.talvezo.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 数据编辑窗口。
 */
public class TableEditorDialog extends InputDialog {
  private JTable table;
  /**
   * Replaced by each setData call; holds the row list and the column key and name arrays that the
   * edit methods change.
   */
  private com.hg.swing.MapTableModel model;
  /**
   * Suffix for the next appended column's default name; it starts at 3 and goes up by one with
   * each append.
   */
  private int newColumnCount = 3;

  /**
   * 构造器。
   */
  private TableEditorDialog() {
    // Actions are kept by short keys only so they can be looked up while building the toolbar and
    // buttons.
    HashMap actions = new HashMap();

    actions.put("rename", new RenameColumnAction(this, "修改列名",
        Resource.getIcon("edit"), this));
    actions.put("insertRow", new InsertRowAction(this, "插入行",
        Resource.getIcon("addRow"), this));
    actions.put("appendRow", new AppendRowAction(this, "追加行",
        Resource.getIcon("appendRow"), this));
    actions.put("insertMRow", new InsertMultipleRowsAction(this, "插入多行...",
        Resource.getIcon("addMRow"), this));
    actions.put("insertCol", new InsertColumnAction(this, "插入列",
        Resource.getIcon("addCol"), this));
    actions.put("appendCol", new AppendColumnAction(this, "追加列",
        Resource.getIcon("appendCol"), this));
    actions.put("insertMCol", new InsertMultipleColumnsAction(this, "插入多列...",
        Resource.getIcon("addMCol"), this));
    actions.put("delRow", new DeleteRowAction(this, "删除行",
        Resource.getIcon("delRow"), this));
    actions.put("delCol", new DeleteColumnAction(this, "删除列",
        Resource.getIcon("delCol"), this));

    actions.put("ok", new OkAction(this, "确定", null, this));
    actions.put("cancel", new CancelAction(this, "取消", null, this));

    JToolBar tb = new JToolBar();
    tb.setRollover(true);
    tb.add((Action)actions.get("rename"));
    tb.add((Action)actions.get("insertRow"));
    tb.add((Action)actions.get("appendRow"));
    tb.add((Action)actions.get("appendCol"));
    tb.add((Action)actions.get("delRow"));
    tb.add((Action)actions.get("delCol"));

    ArrayList data = new ArrayList();
    for (int i = 0; i < 5; i++) {
      HashMap row = new HashMap();
      data.add(row);
    }

    table = new JTable(model);
    table.setRowHeight(20);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    // Cell selection lets whole column ranges be selected, which rename and delete rely on.
    table.setCellSelectionEnabled(true);

    Container c = getContentPane();
    c.setLayout(new BorderLayout());

    c.add(tb, BorderLayout.NORTH);
    c.add(new JScrollPane(table), BorderLayout.CENTER);

    JPanel p = new JPanel();
    p.add(new JButton((Action)actions.get("ok")));
    p.add(new JButton((Action)actions.get("cancel")));
    c.add(p, BorderLayout.SOUTH);

    this.setTitle("编辑数据");
    this.setSize(300, 400);

    centerOnScreen();
    setModal(true);
  }

  /**
   * 重命名列。
   */
  protected void renameColumn() {
    int count = table.getSelectedColumnCount();
    int idx = table.getSelectedColumn();
    // With no column selected, only the first column is renamed.
    if (count == 0) {
      count = 1;
      idx = 0;
    }
    // Prompts once per selected column from left to right; e.g. columns 2 and 3 selected gives idx
    // 2 and count 2, so prompts for 2 then 3.
    for (int i = 0; i < count; i++) {
      TableColumn col = table.getColumnModel().getColumn(idx + i);
      String name = ErrorDialog.inputText(this, "修改列名",
          col.getHeaderValue().toString());
      if (name != null) {
        // A null from a cancelled prompt keeps the old header; only the view header changes, and
        // getData reads headers, so this becomes the output field name.
        col.setHeaderValue(name);
      }
    }
    table.updateUI();
  }

  /**
   * 删除列。
   */
  protected void deleteColumn(){
    int count = table.getSelectedColumnCount();
    int idx = table.getSelectedColumn();
    for (int i = 0; i < count; i++) {
      // Removes at the same index each pass because the next selected column shifts into it; e.g.
      // columns 1 to 3 selected removes index 1 three times. removeColumn drops only the view
      // column, leaving the model's key and row values.
      table.removeColumn(table.getColumnModel().getColumn(idx));
    }
    table.updateUI();
  }

  /**
   * 删除行。
   */
  protected void deleteRow() {
    int count = table.getSelectedRowCount();
    int idx = table.getSelectedRow();
    for (int i = 0; i < count; i++) {
      // Each pass removes at the same index; the size check stops once the list is empty.
      if (model.rows.size() > 0)
        model.rows.remove(idx);
    }
    if (model.rows.size() > 0) {
      // Selection goes back to the first row while any rows remain.
      table.setRowSelectionInterval(0, 0);
    }
    table.updateUI();
  }

  /**
   * 插入多列。
   */
  protected void insertMultipleColumns() {
  }

  /**
   * 追加列。
   */
  protected void appendColumn() {
    String[] ids = new String[model.columnKeys.length + 1];
    System.arraycopy(model.columnKeys, 0, ids, 0, model.columnKeys.length);
    // Grows the key array by one and puts a fresh random id at the end.
    ids[ids.length - 1] = TextUtils.randomUuid();
    model.columnKeys = ids;

    String[] names = new String[model.columnNames.length + 1];
    System.arraycopy(model.columnNames, 0, names, 0, model.columnNames.length);
    names[names.length - 1] = new StringBuffer("列").append(newColumnCount++).toString();
    model.columnNames = names;

    // The new view column points at the last model index, the key just added, and no row holds a
    // value for it yet.
    table.addColumn(new TableColumn(model.columnNames.length - 1));
  }

  /**
   * 插入列。
   */
  protected void insertColumn() {
  }

  /**
   * 插入多行。
   */
  protected void insertMultipleRows() {
  }

  /**
   * 追加行。
   */
  protected void appendRow() {
    // Inserts after the selected row; with no selection getSelectedRow is -1, so the new row goes
    // to index 0.
    model.rows.add(table.getSelectedRow() + 1, new HashMap());
    table.updateUI();
  }

  /**
   * 设置初始数据。
   */
  public void setData(RowSet data) {
    // Cleared so an OK from an earlier showing does not carry over to this one.
    accepted = false;
    if (data == null) {
      ArrayList fields = new ArrayList();
      fields.add(new Field("类别"));
      fields.add(new Field("数量"));
      data = new RowSet(fields);

      for (int i = 0; i < 5; i++) {
        try {
          Row row = data.add();
          // Sample rows: char 65 + i gives A for i = 0 through E for i = 4, and (i + 1) * 10 gives
          // 10 through 50.
          row.set(0, String.valueOf((char)(65 + i)));
          row.set(1, String.valueOf((i + 1) * 10));
        }
        catch (HgException ignored) {
        }
      }
    }

    String[] ids = new String[data.fieldSize()];
    String[] names = new String[data.fieldSize()];
    ArrayList rows = new ArrayList();

    // 为每个字段生成id。
    for (int i = 0; i < names.length; i++) {
      // Each column gets a random id as its map key, while the field name becomes the header.
      ids[i] = TextUtils.randomUuid();
      names[i] = data.fieldAt(i).name;
    }
    for (int i = 0; i < data.size(); i++) {
      try {
        Map row = data.get(i).toMap();
        // 以id替换字段名作为键。
        for (int j = 0; j < names.length; j++) {
          // Moves each value from its field-name key to the column id, so a row keyed by the name
          // 类别 ends up keyed by that column's id.
          row.put(ids[j], row.remove(names[j]));
        }
        // A row that fails to convert is left out.
        rows.add(row);
      }
      catch (HgException ignored) {
      }
    }

    model = new com.hg.swing.MapTableModel(ids, names, null, rows);
    table.setModel(model);
    table.updateUI();

    // The dialog is modal, so this blocks until OK or Cancel hides it.
    setVisible(true);
  }

  /**
   * 获得编辑完数据。
   */
  public RowSet getData() {
    // 准备数据。
    ArrayList fields = new ArrayList();
    TableColumnModel tcm = table.getColumnModel();
    // Fields come from the view columns in display order, so removed columns are left out and
    // renamed headers become the field names.
    for (int i = 0; i < tcm.getColumnCount(); i++) {
      fields.add(new Field(tcm.getColumn(i).getHeaderValue().toString()));
    }
    RowSet data = new RowSet(fields);
    for (int i = 0; i < model.rows.size(); i++) {
      try {
        Row row = data.add();
        for (int j = 0; j < table.getColumnCount(); j++) {
          // Values are read by view column position, matching the field order built above.
          row.set(j, table.getValueAt(i, j));
        }
      }
      catch (HgException ignored) {
      }
    }
    return data;
  }

  /**
   * 插入行。
   */
  protected void insertRow() {
    int row = table.getSelectedRow();
    // With no selection (-1) the new row goes to the top.
    if (row < 0) {
      row = 0;
    }
    model.rows.add(row, new HashMap());
    if (model.rows.size() > 1) {
      // The old selected row shifted down by one, so moving the selection to row + 1 keeps it on
      // that row.
      table.setRowSelectionInterval(row + 1, row + 1);
    }
    table.updateUI();
  }

  private static TableEditorDialog instance;

  /**
   * Created on first call and reused afterwards, so every caller shares one dialog and its table
   * state.
   */
  public static TableEditorDialog getInstance() {
    if (instance == null) {
      instance = new TableEditorDialog();
    }
    return instance;
  }

  /**
   * 测试入口。
   */
  public static void main(String[] args) {
    // setData shows the modal dialog with sample data and blocks while it is open, so exit runs
    // after it closes.
    getInstance().setData(null);
    System.exit(0);
  }
}
