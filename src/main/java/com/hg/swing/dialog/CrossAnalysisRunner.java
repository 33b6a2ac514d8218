package com.hg.swing.dialog;

import com.hg.data.Field;
import com.hg.swing.BaseDialog;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal form that pairs each of some fields with a column of a table: the referenced column of
 * a foreign key, or the target column of an insert. Each field starts on the column of the same
 * name (ignoring case), else on the column at its own position, else on the last column.
 */
public class CrossAnalysisRunner extends BaseDialog {
  private final String table;
  final JComboBox[] columnBoxes;

  /**
   * @param table the qualified table name the result names
   * @param tableFields the table's columns ({@link Field})
   * @param fields the fields to pair, in result order ({@link Field})
   * @throws HgException when either list is empty: there is nothing to pair
   */
  public CrossAnalysisRunner(String table, List tableFields, List fields) throws HgException {
    if (tableFields.isEmpty() || fields.isEmpty()) {
      throw new HgException("没有可对应的字段");
    }
    this.table = table;
    setModal(true);
    setTitle("字段对应 " + table);
    String[] names = new String[tableFields.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = ((Field) tableFields.get(i)).name;
    }
    JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
    columnBoxes = new JComboBox[fields.size()];
    for (int i = 0; i < columnBoxes.length; i++) {
      String name = ((Field) fields.get(i)).name;
      columnBoxes[i] = new JComboBox(names);
      columnBoxes[i].setSelectedIndex(initialColumn(names, name, i));
      form.add(new JLabel(name));
      form.add(columnBoxes[i]);
    }
    JPanel top = new JPanel(new BorderLayout());
    top.add(form, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(top), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(360, Math.min(500, 90 + 28 * columnBoxes.length));
    centerOnScreen();
  }

  private static int initialColumn(String[] names, String name, int position) {
    for (int i = 0; i < names.length; i++) {
      if (names[i] != null && names[i].equalsIgnoreCase(name)) {
        return i;
      }
    }
    return Math.min(position, names.length - 1);
  }

  /** The table with the paired columns in field order, e.g. "S.T(ID,NAME)". */
  public String getResult() {
    StringBuffer buf = new StringBuffer(table).append("(");
    for (int i = 0; i < columnBoxes.length; i++) {
      if (i > 0) {
        buf.append(",");
      }
      buf.append(columnBoxes[i].getSelectedItem());
    }
    return buf.append(")").toString();
  }

  /** The head of an insert of the fields' rows into the table: "insert into " + getResult(). */
  public String getResultText() {
    return "insert into " + getResult();
  }
}
