/*
 * Modal dialog in which the user builds an SQL condition as a table of rows (field, operator,
 * value, AND/OR), plus free text in a panel below. Each column has a combo editor. When a value
 * cell is edited, QueryTable calls loadDistinctValues, which fills the shared value combo with
 * that field's distinct values from tableName, narrowed by the existing where clause.
 * buildCondition joins the rows and appends the free text. The toolbar actions call addRow and
 * deleteSelectedRows.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.ColorEditor;
import com.hg.swing.ComboItem;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;
import com.talvezo.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;

/**
 * Build the where clause for a query condition
 */
public class QueryDialog extends SqlStringFormatter {

  private ArrayList fieldList;
  private HashMap fieldTitles;
  private JTable table;
  private RowSetTableModel tableModel;
  private ColorEditor conditionPanel;
  EditableComboBox fieldCombo;
  EditableComboBox valueCombo;
  JCheckBox autoValueCheck;
  /**
   * Names the field whose distinct values are now in valueCombo. It is reset to "" when auto
   * values are switched off, so the next edit reloads the list.
   */
  String lastField = "";
  /**
   * Existing condition used to narrow the distinct-value query; it must be non-null, since its
   * length is read there.
   */
  String whereClause;
  private String tableName = "";
  private DbConnection conn;

  public QueryDialog(DbConnection executor, String tableName, String whereClause, ArrayList fields, HashMap titles) {
    conn = executor;
    this.tableName = tableName;
    this.whereClause = whereClause;
    fieldList = fields;
    fieldTitles = titles;
    valueCombo = new EditableComboBox();
    valueCombo.setEditable(true);
    ArrayList cl = new ArrayList();
    cl.add(new Field("FIELD_NAME"));
    cl.add(new Field("LOGIC_OPERATOR"));
    cl.add(new Field("FIELD_VALUE"));
    cl.add(new Field("RELATION_OPERATOR"));
    HashMap titles2 = new HashMap();
    titles2.put("FIELD_NAME", "字段");
    titles2.put("LOGIC_OPERATOR", "逻辑");
    titles2.put("FIELD_VALUE", "值");
    titles2.put("RELATION_OPERATOR", "关系");
    // The model starts with one default row, so the table is not empty when the dialog opens.
    tableModel = new RowSetTableModel(new RowSet(cl));
    try {
      tableModel.rowSet.add(createDefaultRow());
    } catch (HgException e) {
      ErrorDialog.show(null, e);
    }
    tableModel.comments = titles2;
    table = new QueryTable(this, tableModel);
    table.setRowHeight(20);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    fieldCombo = new EditableComboBox();
    // Each field item stores the field name as its value and shows the title from titles when one
    // exists, else the name again.
    for (int i = 0; i < fieldList.size(); i++) {
      Field c = (Field) fieldList.get(i);
      ComboItem it;
      if (fieldTitles != null && fieldTitles.get(c.name) != null) {
        it = new ComboItem(c.name, (String) fieldTitles.get(c.name));
      } else {
        it = new ComboItem(c.name, c.name);
      }
      fieldCombo.addItem(it);
    }
    fieldCombo.setEditable(true);
    // Column indexes 0 to 3 follow the order of cl: field, operator, value, relation.
    TableColumn tc = table.getColumnModel().getColumn(0);
    tc.setCellEditor(new DefaultCellEditor(fieldCombo));
    tc.setPreferredWidth(160);
    EditableComboBox operatorCombo = new EditableComboBox();
    operatorCombo.addItem(new ComboItem("=", "等于"));
    operatorCombo.addItem(new ComboItem(">", "大于"));
    operatorCombo.addItem(new ComboItem(">=", "大于等于"));
    operatorCombo.addItem(new ComboItem("<", "小于"));
    operatorCombo.addItem(new ComboItem("<=", "小于等于"));
    operatorCombo.addItem(new ComboItem("<>", "不等于"));
    operatorCombo.addItem(new ComboItem("LIKE", "类似"));
    operatorCombo.addItem(new ComboItem("RLIKE", "正则类似"));
    operatorCombo.setEditable(true);
    tc = table.getColumnModel().getColumn(1);
    tc.setCellEditor(new DefaultCellEditor(operatorCombo));
    tc = table.getColumnModel().getColumn(2);
    // A single valueCombo serves every row; loadDistinctValues replaces its items.
    tc.setCellEditor(new DefaultCellEditor(valueCombo));
    EditableComboBox combo3 = new EditableComboBox();
    combo3.addItem(new ComboItem("AND", "并且"));
    combo3.addItem(new ComboItem("OR", "或者"));
    tc = table.getColumnModel().getColumn(3);
    tc.setCellEditor(new DefaultCellEditor(combo3));
    tc.setPreferredWidth(60);
    conditionPanel = new ColorEditor();
    JToolBar tb = new JToolBar();
    tb.setRollover(true);
    JButton b = new JButton(Resource.getIcon("add"));
    b.addActionListener(new AddRowAction(this, this));
    tb.add(b);
    b = new JButton(Resource.getIcon("delete"));
    b.addActionListener(new DeleteRowAction(this, this));
    tb.add(b);
    // The toolbar, the table and the condition panel are stacked in one grid column, and extra
    // height is split 65 to the table and 35 to the text panel.
    GridBagLayout gb = new GridBagLayout();
    JPanel p = new JPanel(gb);
    GridBagConstraints c = new GridBagConstraints();
    c.weightx = 100;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridx = 1;
    c.gridy = 1;
    p.add(tb, c);
    c.gridy = 2;
    c.weighty = 65;
    p.add(new JScrollPane(table), c);
    c.gridy = 3;
    c.weighty = 35;
    p.add(conditionPanel, c);
    getContentPane().add(p, BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setModal(true);
    setTitle("查询");
    setSize(400, 300);
    centerOnScreen();
  }

  protected void loadDistinctValues(int rowIdx) {
    // autoValueCheck is created in createButtonPanel, which the constructor calls, so it exists
    // before any cell can be edited.
    if (autoValueCheck.isSelected()) {
      Row r = null;
      try {
        r = tableModel.rowSet.get(rowIdx);
        String f = r.getString("FIELD_NAME");
        // The reload is skipped when the field matches the one loaded last, so moving between rows
        // on the same field keeps the current list.
        if (!f.equals(lastField)) {
          valueCombo.removeAllItems();
          // For field NAME, table T and where clause "A=1", this builds "select distinct NAME from
          // T where 1=1  and A=1 order by NAME"; the 1=1 lets the optional clause always begin
          // with and.
          StringBuffer sb = new StringBuffer("select distinct ");
          sb.append(f);
          sb.append(" from ").append(tableName);
          sb.append(" where 1=1 ");
          if (whereClause.length() > 0) {
            sb.append(" and ").append(whereClause);
          }
          sb.append(" order by ").append(r.getString("FIELD_NAME"));
          RowSet rs = conn.query(sb.toString());
          for (int i = 0; i < rs.size(); i++) {
            // Only the first column of each result row is added to the combo.
            valueCombo.addItem(rs.getCellValue(i, 0));
          }
          // lastField is set only after the query succeeds, so a failed load is tried again on the
          // next edit.
          lastField = f;
        }
      } catch (HgException e) {
        ErrorDialog.show(null, e);
      }
    }
  }

  /**
   * Builds a fresh condition row: the first field of fieldList if there is one, operator "=", an
   * empty value and relation AND.
   */
  private Row createDefaultRow() {
    ArrayList cl = new ArrayList();
    cl.add(new Field("FIELD_NAME"));
    cl.add(new Field("LOGIC_OPERATOR"));
    cl.add(new Field("FIELD_VALUE"));
    cl.add(new Field("RELATION_OPERATOR"));
    Row r = new Row(cl);
    if (fieldList.size() > 0) {
      r.set("FIELD_NAME", ((Field) fieldList.get(0)).name);
    }
    r.set("LOGIC_OPERATOR", "=");
    r.set("FIELD_VALUE", "");
    r.set("RELATION_OPERATOR", "AND");
    return r;
  }

  /**
   * The new row goes right after the first selected row, or at the end when nothing is selected.
   */
  protected void addRow() throws HgException {
    int[] sels = table.getSelectedRows();
    if (sels.length > 0 && table.getRowCount() > 0) {
      tableModel.rowSet.add(sels[0] + 1, createDefaultRow());
    } else {
      tableModel.rowSet.add(createDefaultRow());
    }
    table.updateUI();
  }

  protected void deleteSelectedRows() throws HgException {
    int[] sels = table.getSelectedRows();
    // getSelectedRows returns ascending indexes, and each removal shifts later rows up by one, so
    // subtracting i keeps each index on its intended row. With selection {1, 3}, row 1 is removed,
    // then index 3-1=2.
    for (int i = 0; i < sels.length; i++) {
      tableModel.rowSet.remove(sels[i] - i);
    }
    table.updateUI();
  }

  /**
   * Rows (A, =, x, AND) and (B, >, 5, OR) with an empty text panel give "A = 'x' AND B > '5'". The
   * last row's relation is added only when panel text follows, and it then joins the rows to that
   * text.
   */
  public String buildCondition() {
    RowSet rs = tableModel.rowSet;
    Row r = null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < rs.size(); i++) {
      try {
        r = rs.get(i);
      } catch (HgException e) {
        ErrorDialog.show(null, e);
      }
      sb.append(r.getString("FIELD_NAME"));
      sb.append(" ");
      sb.append(r.getString("LOGIC_OPERATOR"));
      sb.append(" ");
      // Every value is quoted and its single quotes doubled, so O'Neil becomes 'O''Neil'; numbers
      // are also compared as quoted literals.
      sb.append("'").append(TextUtils.replace(r.getString("FIELD_VALUE", ""), "'", "''")).append("'");
      if (i < (rs.size() - 1) || conditionPanel.getText().length() > 0) {
        sb.append(" ");
        sb.append(r.getString("RELATION_OPERATOR"));
        sb.append(" ");
      }
    }
    sb.append(conditionPanel.getText());
    return sb.toString();
  }

  @Override
  protected JPanel createButtonPanel() {
    // Puts the auto-value checkbox before the superclass buttons. Unchecking it clears the value
    // list and lastField, so checking it again forces a new query.
    JPanel p = new JPanel();
    autoValueCheck = new JCheckBox("自动值列表", true);
    autoValueCheck.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        if (!autoValueCheck.isSelected()) {
          valueCombo.removeAllItems();
          lastField = "";
        }
      }
    });
    p.add(autoValueCheck);
    p.add(new JLabel("  "));
    p.add(super.createButtonPanel());
    return p;
  }

}
