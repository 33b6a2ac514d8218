/*
 * Modal dialog that shows a RowSet in a table that does not auto-resize, with a single close
 * button. showRecordSet reuses one shared instance across calls and swaps only the table model. A
 * lone value is shown in a message box instead.
 */
package com.hg.swing;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RecordSetDialog extends BaseDialog {
  public JTable table = new JTable();

  protected JPanel createButtonPanel() {
    JPanel panel = new JPanel();
    JButton btn = new JButton("确定", Resource.getIcon("ok"));
    btn.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        ( (RecordSetDialog) source).setVisible(false);
      }
    });
    panel.add(btn);
    return panel;
  }

  public RecordSetDialog() {
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    this.setSize(380, 230);
    this.centerOnScreen();
    this.setTitle("记录集");
    this.setModal(true);
  }

  private static RecordSetDialog instance;

  public static void showRecordSet(RowSet rs) throws HgException {
    // For example, one field with one row goes to the message box, while one field with three
    // rows, or two fields with one row, opens the table.
    if (rs.fieldSize() == 1 && rs.size() == 1) {
      ErrorDialog.showMessage(rs.getCellValue(0, 0).toString());
    }
    else {
      if (instance == null) {
        instance = new RecordSetDialog();
      }
      instance.table.setModel(new RowSetTableModel(rs));
      instance.setVisible(true);
    }
  }

}
