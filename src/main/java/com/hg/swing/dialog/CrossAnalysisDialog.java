package com.hg.swing.dialog;

import com.hg.swing.BaseDialog;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A modal list of the tables and views of a connection to pick from. accepted tells whether the
 * dialog was confirmed; a double click confirms too.
 */
public class CrossAnalysisDialog extends BaseDialog {
  final JList tableList = new JList();

  public CrossAnalysisDialog(DbConnection connection) {
    this(connection, true);
  }

  /**
   * @param single true to let one table be picked, false for several
   */
  public CrossAnalysisDialog(DbConnection connection, boolean single) {
    setModal(true);
    setTitle("选择表");
    tableList.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION
        : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    try {
      tableList.setListData(CrossAnalysisParams.list(connection).toArray());
    }
    catch (HgException e) {
      ErrorDialog.show(e);
    }
    tableList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && tableList.getSelectedIndex() >= 0) {
          confirm();
        }
      }
    });
    getContentPane().add(new JScrollPane(tableList), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(300, 400);
    centerOnScreen();
  }

  /** Confirms only with a table picked. */
  public void confirm() {
    if (tableList.getSelectedIndex() < 0) {
      showMessage("请选择表");
      return;
    }
    super.confirm();
  }

  /** The (first) picked table, or null. */
  public CrossAnalysisParams getParams() {
    return (CrossAnalysisParams) tableList.getSelectedValue();
  }

  /** The picked tables, in list order. */
  public ArrayList getSelectedParams() {
    List selected = tableList.getSelectedValuesList();
    return new ArrayList(selected);
  }
}
