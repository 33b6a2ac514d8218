/*
 * Column editor for defining a view: rows get default names A1, A2 and so on, and each also
 * carries IMPLEMENT and ROWNO values that become extra clauses in the SQL column list. Rows can be
 * filled from an existing field list with loadColumns, and getDefinition returns the resulting
 * column text.
 */
package com.hg.mgr;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewColumnPanel extends FieldTablePanel {
    /**
     * 创建一个用于构造视图的字段面板
     * @throws HgException
     */
    public ViewColumnPanel()
            throws HgException {
        super();
    }

    protected String namePrefix() {
        return "A";
    }

    public String getDefinition() {
        try {
            // On failure the error is shown and an empty string is returned, the same value as for
            // no columns.
            return toSqlColumns();
        }
        catch (HgException e) {
            ErrorDialog.show(e);
            return "";
        }
    }

    protected HashMap columnLabels() {
        HashMap map = new HashMap();
        map.put("IMPLEMENT", "实现");
        map.put("ROWNO", "行号");
        map.putAll(super.columnLabels());
        return map;
    }

    protected ArrayList extraColumns() {
        // Runs from the FieldTablePanel constructor, before this class's constructor body.
        ArrayList list = new ArrayList();
        list.add(new Field("IMPLEMENT"));
        list.add(new Field("ROWNO"));
        list.addAll(super.extraColumns());
        return list;
    }

    protected String rowSuffix(Row row) {
        StringBuffer buffer = new StringBuffer();
        // Each clause is added only when its value is non-empty; with IMPLEMENT c1 and ROWNO 1 the
        // row gets " IMPLEMENT " and " ROWNO ", each followed by its value quoted by
        // SqlText.quote.
        if (row.getString("IMPLEMENT", "").length() > 0) {
            buffer.append(" IMPLEMENT ").
             append(SqlText.quote(row.getString("IMPLEMENT", "")));
        }
        if (row.getString("ROWNO", "").length() > 0) {
            buffer.append(" ROWNO ").
             append(SqlText.quote(row.getString("ROWNO", "")));
        }
        buffer.append(super.rowSuffix(row));
        return buffer.toString();
    }

    public void loadColumns(ArrayList columns) throws HgException {
        RowSet view = model.rowSet;
        // Replaces all rows; each field gives NAME and IMPLEMENT equal to its name, its type as
        // text, and a ROWNO counting from 1.
        view.clear();
        for (int i = 0; i < columns.size(); i++) {
            Field field = (Field) columns.get(i);
            Row row = view.add();
            row.set("NAME", field.name);
            row.set("DATA_TYPE", DbTypes.getTypeStr(field.type));
            row.set("IMPLEMENT", field.name);
            row.set("ROWNO", String.valueOf(i + 1));
        }
        table.updateUI();
    }

    protected Row newRow() {
        Row row = super.newRow();
        // ROWNO follows the row count before insertion, so with two rows the new one gets ROWNO 3.
        row.set("ROWNO", String.valueOf(model.rowSet.size() + 1));
        return row;
    }
}
