package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

/**
 * Shape backed by GroupData, written under the "pageset" tag.
 */
public class GroupShape extends CanvasElement {

    /**
     * Create group with specified element & frame.
     * @param frame a DocEditor instance.
     * @param data a GroupData instance.
     */
    public GroupShape(DocEditor frame, GroupData data) {
        super(frame, data);
    }

    /**
     * The element must be a RowSetDocument; GroupData is one.
     */
    public RowSet queryRows(SqlSession params) throws HgException {
        return ((RowSetDocument)element).getRowSet(params);
    }

    /**
     * Create group with specified frame.
     * @param frame a DocEditor instance.
     * @param document a XDoc instance.
     */
    public GroupShape(DocEditor frame, XDoc document) {
        this(frame, new GroupData(document));
    }

    protected CanvasElement createCopy() {
        return new GroupShape(frame, (GroupData) element.clone());
    }

    protected String getTypeName() {
        return "pageset";
    }

    /**
     * Runs the inherited default first. A child with no sql or an empty one then gets a query over
     * this group's pageRowSet, which holds only the rows of the page being rendered.
     */
    public void applyDefaultSql(CanvasElement child) {
        super.applyDefaultSql(child);
        Object sql = child.element.getAttribute("sql");
        if (sql == null || sql.toString().length() == 0) {
            // set pageRowSet for group
            child.element.setAttribute("sql", "select * from " +
                    DocUtil.fieldRef(element.name, "pageRowSet", false));
        }
    }

}
