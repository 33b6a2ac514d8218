/*
 * Shows the creation SQL of the triggers selected in a TriggerPanel, using one query that asks
 * create_sql for each selected trigger and printing the first column of every result row, one per
 * line.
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

final class TriggerSqlAction extends ToolAction {
    final TriggerPanel panel;
    
    TriggerSqlAction(TriggerPanel triggerPanel, String text, ImageIcon icon, Object obj) {
        super(text, icon, obj);
        this.panel = triggerPanel;
    }

    public void actionPerformed(ActionEvent e) {
        int[] cols = panel.table.getSelectedRows();
        // Does nothing when no row is selected.
        if (cols.length > 0) {
            RowSet view = ((RowSetTableModel) panel.table.getModel()).rowSet;
            int i;
            StringBuffer buffer = new StringBuffer();
            try {
                // For triggers T1 and T2 in schema S this builds select create_sql('S.T1',
                // 'trigger') union all select create_sql('S.T2', 'trigger').
                for (i=0; i<cols.length; i++) {
                    if (i > 0) {
                        buffer.append(" union all ");
                    }
                    buffer.append("select ").append("create_sql('").append(panel.schema.name).append(".");
                    buffer.append(view.get(cols[i]).get("TRIGGER_NAME"));
                    buffer.append("', 'trigger')");
                }
                RowSet rs = panel.connection.query(buffer.toString());
                // The buffer is cleared and reused to collect the output text.
                buffer.setLength(0);
                for (i=0; i<rs.size(); i++) {
                    buffer.append(rs.getCellValue(i, 0)).append("\n");
                }
                MessageDialogs.showText(buffer.toString());
            }
            catch (HgException ex) {
                // Query errors are shown in an error dialog.
                ErrorDialog.show(ex);
            }
        }
    }
    
}
