/*
 * Edits a list of column definitions in a table whose rows always start with NAME and DATA_TYPE,
 * plus any columns a subclass adds through extraColumns. Toolbar buttons call addRow and
 * removeRows through AddRowAction and RemoveRowAction, and toSqlColumns turns the rows into a
 * parenthesised, comma-separated column list for SQL. Subclasses change the default name prefix,
 * extra columns, labels and per-row SQL suffix by overriding the hook methods, which the
 * constructor already calls.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 表中的字段信息 一组操作按钮和表格 列包含：字段名，数据类型
 */
public class FieldTablePanel extends JPanel {
    protected JTable table;
    protected RowSetTableModel model;

    /**
     * 创建一个字段表面板
     * @throws HgException
     */
    public FieldTablePanel() throws HgException {
        super(new BorderLayout());
        ArrayList list = new ArrayList();
        list.add(new Field("NAME"));
        list.add(new Field("DATA_TYPE"));
        // Extra columns come after NAME and DATA_TYPE, so DATA_TYPE stays at index 1 for the cell
        // editor set below.
        list.addAll(extraColumns());
        HashMap columnLables = new HashMap();
        columnLables.put("NAME", "名称");
        columnLables.put("DATA_TYPE", "数据类型");
        columnLables.putAll(columnLabels());
        RowSet data = new RowSet(list);
        // model must be assigned before newRow runs on the next line, because newRow reads
        // model.rowSet.size() to number the default name; the table starts with one row, named
        // prefix plus 1.
        model = new RowSetTableModel(data);
        model.rowSet.add(newRow());
        model.comments = columnLables;
        table = new JTable(model);
        table.setRowHeight(20);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnModel columnModel = table.getColumnModel();
        DataTypeComboBox types = new DataTypeComboBox();
        // Column 1 is DATA_TYPE, which is edited through a DataTypeComboBox drop-down.
        TableColumn typeColumn = columnModel.getColumn(1);
        typeColumn.setCellEditor(new DefaultCellEditor(types));
        // 顶部的工具栏
        JToolBar bar = new JToolBar();
        // 添加按钮
        JButton addButton = new JButton(Resource.getIcon("add"));
        AddRowAction addAction = new AddRowAction(this, this);
        addButton.addActionListener(addAction);
        bar.add(addButton);
        // 删除按钮
        JButton deleteButton = new JButton(Resource.getIcon("delete"));
        RemoveRowAction deleteAction = new RemoveRowAction(this, this);
        deleteButton.addActionListener(deleteAction);
        bar.add(deleteButton);
        add(bar, BorderLayout.NORTH);
        table.setBorder(BorderFactory.createEtchedBorder());
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * 子类可以指定特殊的列名代表的字段名称
     * @return 返回名称键值对Map
     */
    protected HashMap columnLabels() {
        return new HashMap();
    }

    /**
     * 默认列名（字段名）的前缀
     * @return 返回列名的前缀
     */
    protected String namePrefix() {
        return "P";
    }

    /**
     * 子类可以返回扩展的字段定义列表
     * @return
     */
    protected ArrayList extraColumns() {
        return new ArrayList();
    }

    /**
     * 生成新一个字段定义记录，默认的字段名称将附加上序号
     * @return
     */
    protected Row newRow() {
        // Builds the same field list as the constructor so the new row matches the table's
        // columns; the name number is the current row count plus one, so with 3 rows and prefix P
        // the name is P4.
        ArrayList list = new ArrayList();
        list.add(new Field("NAME"));
        list.add(new Field("DATA_TYPE"));
        list.addAll(extraColumns());
        Row row = new Row(list);
        row.set("NAME", namePrefix() + (model.rowSet.size() + 1));
        row.set("DATA_TYPE", "VARCHAR");
        return row;
    }

    /**
     * 在当前行后添加一行
     */
    protected void addRow() throws HgException {
        int[] cols = table.getSelectedRows();
        // Inserts just after the first selected row: with rows 0 to 4 and row 2 selected, the new
        // row goes to index 3. With nothing selected it is appended at the end.
        if ((cols.length > 0) && (table.getRowCount() > 0)) {
            model.rowSet.add(cols[0] + 1, newRow());
        }
        else {
            model.rowSet.add(newRow());
        }
        table.updateUI();
    }

    /**
     * 删除所选的行
     */
    protected void removeRows() throws HgException {
        int[] cols = table.getSelectedRows();
        // getSelectedRows is in ascending order and each removal shifts later rows up by one, so
        // the i-th index is reduced by i; selecting rows 2 and 5 removes index 2, then index 4,
        // which is the former row 5.
        for (int i = 0; i < cols.length; i++) {
            model.rowSet.remove(cols[i] - i);
        }
        table.updateUI();
    }

    /**
     * 获得用户定义的列名称 列名称之间用逗号分隔
     * @return 括号包围的列定义，没有列时为空串
     * @throws HgException
     */
    public String toSqlColumns() throws HgException {
        RowSet view = model.rowSet;
        StringBuffer values = new StringBuffer();
        Row row;
        // For rows (P1, VARCHAR) and (P2, INT) with empty suffixes this builds "P1 VARCHAR, P2
        // INT", which is then wrapped as " (P1 VARCHAR, P2 INT) ".
        for (int i = 0; i < view.size(); i++) {
            row = view.get(i);
            if (i > 0) {
                values.append(", ");
            }
            values.append(row.getString("NAME"));
            values.append(" ");
            values.append(row.getString("DATA_TYPE"));
            values.append(rowSuffix(row));
        }
        // With no rows the result stays empty and no parentheses are added.
        if (values.length() > 0) {
            values.insert(0, " (").append(") ");
        }
        return values.toString();
    }

    /**
     * 为每一个定义的记录创建SQL定义文字
     * @param row
     * @return
     */
    protected String rowSuffix(Row row) {
        // The base version adds nothing; subclasses return extra clauses that are appended right
        // after the data type.
        return "";
    }
}
