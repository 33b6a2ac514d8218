/*
 * Shows the creation SQL of the procedures selected in a ProcedurePanel: it joins one
 * create_sql('schema.name', 'procedure') select per selected row with union all, runs that as a
 * single query and shows the first column of each result row on its own line.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MessageDialogs;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

final class ProcedureSqlAction extends ToolAction {
    final ProcedurePanel panel;
    
    ProcedureSqlAction(ProcedurePanel procedurePanel, String text, ImageIcon icon, Object obj) {
        super(text, icon, obj);
        this.panel = procedurePanel;
    }

    public void actionPerformed(ActionEvent e) {
        int[] cols = panel.table.getSelectedRows();
        RowSet view = ((RowSetTableModel) panel.table.getModel()).rowSet;
        int i;
        StringBuffer buffer = new StringBuffer();
        try {
            // Rows are taken in selection order, so with P1 and P2 selected in schema S the query
            // holds two create_sql selects joined by " union all ".
            for (i=0; i<cols.length; i++) {
                if (i > 0) {
                    buffer.append(" union all ");
                }
                buffer.append("select ").append("create_sql('").append(panel.schema.name).append(".");
                buffer.append(view.get(cols[i]).get("PROC_NAME"));
                buffer.append("', 'procedure')");
            }
            RowSet rs = panel.connection.query(buffer.toString());
            // The buffer is cleared and reused to collect the text shown to the user.
            buffer.setLength(0);
            for (i=0; i<rs.size(); i++) {
                buffer.append(rs.getCellValue(i, 0)).append("\n");
            }
            MessageDialogs.showText(buffer.toString());
        }
        catch (HgException ex) {
            // Query errors are shown in an error dialog instead of propagating.
            ErrorDialog.show(ex);
        }
    }
}
