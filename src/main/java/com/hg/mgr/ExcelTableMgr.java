package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.SysMgr;

public class ExcelTableMgr extends BaseImportDialog{

    public ExcelTableMgr(SchemaItem sItem, DbConnection conn) {
        super(sItem, conn);
    }

    /**
     * Fields appear in this order on the form; the three index fields default to 0 and fieldsItem
     * comes last.
     */
    public void initFields() {
        super.initFields();
        items.add(new FormField("url", "URL", new FileSelector(SysMgr
                        .getRealPath(schema.description))));
        items.add(new FormField("sheetindex", "表索引", new InputField("0")));
        items.add(new FormField("beginrow", "开始行", new InputField("0")));
        items.add(new FormField("begincolumn", "开始列", new InputField("0")));
        items.add(fieldsItem);
    }

    public void setDialogSize() {
        setSize(380, 350);
    }

    /**
     * With an empty URL and default indexes this gives "create table <schema>.<name> sheet_index 0
     * begin_row 0 begin_column 0" followed by getFieldsSql; index values go in unquoted.
     */
    protected String buildSql() {
        StringBuffer sql = new StringBuffer("create table ");
        sql.append(schema).append(".");
        sql.append(getValue("name"));
        // 检查URL
        if (getValue("url").length() > 0)
            sql.append(" url ").append(quoteValue("url"));
        sql.append(" sheet_index ").append(getValue("sheetindex"));
        sql.append(" begin_row ").append(getValue("beginrow"));
        sql.append(" begin_column ").append(getValue("begincolumn"));
        sql.append(getFieldsSql());
        return sql.toString();
    }

}
