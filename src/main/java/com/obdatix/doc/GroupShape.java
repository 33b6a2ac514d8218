package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

/**
 * Shape backed by GroupData, written under the "pageset" tag.
 */
public class GroupShape extends CanvasElement {

    /**
     * Create group with specified content & designer.
     * @param editor a DocEditor instance.
     * @param data a GroupData instance.
     */
    public GroupShape(DocEditor editor, GroupData data) {
        super(editor, data);
    }

    /**
     * The content must be a RowSetDocument; GroupData is one.
     */
    public RowSet queryRowSet(SqlSession params) throws HgException {
        return ((RowSetDocument)content).getRowSet(params);
    }

    /**
     * Create group with specified designer.
     * @param editor a DocEditor instance.
     * @param document a XDoc instance.
     */
    public GroupShape(DocEditor editor, XDoc document) {
        this(editor, new GroupData(document));
    }

    protected CanvasElement copy() {
        return new GroupShape(designer, (GroupData) content.clone());
    }

    protected String getTagName() {
        return "pageset";
    }

    /**
     * Runs the inherited default first. A child with no sql or an empty one then gets a query over
     * this group's pageRowSet, which holds only the rows of the page being rendered.
     */
    public void applyDefaultSql(CanvasElement child) {
        super.applyDefaultSql(child);
        Object sql = child.content.getAttribute("sql");
        if (sql == null || sql.toString().length() == 0) {
            // set pageRowSet for group
            child.content.setAttribute("sql", "select * from " +
                    NameResolver.resolve(designer, content.name, "pageRowSet", false));
        }
    }

}
