/*
 * Modal picker that lists the rows of a RowSet, or of a SQL query run first, in a read-only table
 * above the inherited button panel. Callers read the selected row through the public table field.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.DbConnection;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 记录选择框
 */
public class RowSelectDialog extends SqlStringFormatter {
    RowSet rows;
    public JTable table;
    
    public RowSelectDialog ( DbConnection conn, String sql ) throws HgException {
        // Runs the query first; a query failure throws before any window is built.
        this(conn.query(sql));
    }
    
    public RowSelectDialog ( RowSet cols ) {
        rows = cols;
        getContentPane().add(new JScrollPane(createTablePanel()), BorderLayout.CENTER);
        JPanel panel = createTablePanel();
        panel.setBorder(BorderFactory.createEtchedBorder());
        // BorderLayout keeps only the last component added to CENTER, so the visible table is the
        // one table now refers to.
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        this.setSize(300, 400);
        centerOnScreen();
        this.setTitle("选择");
        setModal(true);
    }
    
    /**
     * Each call replaces table with a new non-editable JTable over rows.
     */
    protected JPanel createTablePanel() {
        RowSetTableModel tm = new RowSetTableModel(rows);
        tm.editable = false;
        table = new JTable(tm);
        table.setRowHeight(20);
        JScrollPane sp = new JScrollPane(table);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(sp, BorderLayout.CENTER);
        return panel;
    }
}
