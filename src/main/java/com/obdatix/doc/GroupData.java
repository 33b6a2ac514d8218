/*
 * Splits the rows of a query into pages and renders the child template once per page into a
 * container element, stacking the page elements vertically or horizontally. evaluate obtains the
 * rows through getRowSet and then, for each page, fills pageRowSet with that page's slice and sets
 * index before rendering the children. Children that ask getProperty for "pageRowSet", "i" or "n"
 * therefore see the page being rendered. rowsPerPage is read from the attribute map in setAttMap
 * and written back in getAttMap, which clone uses to build the copy. After evaluate, both row sets
 * are dropped, and totalHeight and totalWidth are set from sizeMode and direction.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.util.HashMap;

public class GroupData extends RowSetDocument {

    /**
     * Number of pages computed by the last evaluate; getProperty reports it as "n".
     */
    private int pageCount;
    /**
     * Rows per page element; zero or less puts every row in a single page.
     */
    private int rowsPerPage;
    /**
     * Rows of the page currently being rendered; it is null outside evaluate.
     */
    private RowSet pageRowSet;

    /**
     * Constructor.
     * @param master master document.
     * @param attrs entity attributes.
     */
    public GroupData(XDoc master, HashMap attrs) {
        super(master, attrs);
    }

    /**
     * Constructor.
     * @param doc master document.
     */
    public GroupData(XDoc doc) {
        super(doc);
    }

    protected void initIdentity() {
        super.initIdentity();
        bodyText = "pageset";
        pageCount = 0;
        this.rowsPerPage = 10;
        this.pageRowSet = null;
    }


    /**
     * Lays out the rows page by page, one child element per page.
     * @throws HgException if the query fails.
     */
    public DocNode evaluate(SqlSession params) throws HgException {
        // The paging below reads the inherited rowSet field, so this call has to come first.
        getRowSet(params);

        // Running offset along the stacking direction; each page element is placed at the current
        // value.
        int pos = 0;
        Element2 ret = new Element2(DocEngine.getResultDoc(params),getAttMap());

        evaluateAttributes(params, ret);

        if (direction == OTHER) {
            ret.x = 0;
            ret.y = 0;
        }

        if (rowsPerPage > 0) {
        	// Example: 23 rows at 10 per page gives ceil(2.3) = 3 pages; 0 rows gives 0 pages and
        	// no child elements.
        	pageCount = (int)Math.ceil(((double)rowSet.size())/rowsPerPage);
            // One row set with the same fields is reused and cleared for each page, so children
            // must not hold on to it across pages.
            pageRowSet = new RowSet(rowSet.cloneFields());
            // index is a field so the "i" pseudo value can report the 1-based page during
            // rendering.
            for (index = 0; index < pageCount; index++) {
                pageRowSet.clear();
                // The second bound cuts the last page short: with 23 rows, page index 2 takes only
                // j = 0..2, which are rows 20 to 22.
                for (int j = 0; j < rowsPerPage &&
                    index * rowsPerPage + j < rowSet.size(); j++) {
                    pageRowSet.add(rowSet.get(index * rowsPerPage + j));
                }
                Element2 elem = new Element2(DocEngine.getResultDoc(params),getAttMap());

                // The suffix is 1-based, so the pages of "g" are named "g_1", "g_2" and so on.
                elem.name = name + "_" + (index + 1);

                evaluateAttributes(params, elem);

                // Children render while index and pageRowSet still describe this page.
                renderChildrenInto(params, elem);

                elem.autoSize();

                // Example: page heights 100 and 80 give y = 0 and y = 100, and pos ends at 180.
                if (direction == VERTICAL) {
                    elem.y = pos;
                    elem.x = 0;
                    pos += elem.height;

                } else if (direction == HORIZONTAL) {
                    elem.x = pos;
                    elem.y = 0;
                    pos += elem.width;
                }

                ret.children.add(elem);

            }
        } else {
            //all rows in one page
            index = 0;
        	pageCount = 1;
            // Here the page shares the full row set itself rather than a copy of it.
            pageRowSet = rowSet;
            Element2 elem = new Element2(DocEngine.getResultDoc(params),getAttMap());

            elem.name = name + "_" + (index + 1);

            evaluateAttributes(params, elem);

            renderChildrenInto(params, elem);

            elem.autoSize();

            if (direction == VERTICAL) {
                elem.y = pos;
                elem.x = 0;
                pos += elem.height;

            } else if (direction == HORIZONTAL) {
                elem.x = pos;
                elem.y = 0;
                pos += elem.width;
            }

            ret.children.add(elem);
        }
        // After this, getProperty("pageRowSet") returns null until the next evaluate.
        pageRowSet = null;
        rowSet = null;

        ret.autoSize();

        // In the auto modes the container's own size is used; otherwise a vertical stack uses the
        // summed offset and other directions fall back to the declared height.
        if (sizeMode.equals("autoheight") || sizeMode.equals("autosize")) {
            totalHeight = ret.height;
        } else {
            if (direction == VERTICAL) {
                totalHeight = pos;
            } else {
                totalHeight = height;
            }
        }

        if (sizeMode.equals("autowidth") || sizeMode.equals("autosize")) {
            totalWidth = ret.width;
        } else {
            if (direction == HORIZONTAL) {
                totalWidth = pos;
            } else {
                totalWidth = width;
            }
        }

        return ret;
    }

    public void setAttMap(HashMap attrs) {
        super.setAttMap(attrs);

        // The current value is passed as the fallback for a missing key.
        rowsPerPage = AttrUtil.getInt(attrs, "rowsPerPage", rowsPerPage);
    }

    public HashMap getAttMap() {
        HashMap ret = super.getAttMap();

        ret.put("rowsPerPage", String.valueOf(rowsPerPage));
        // templateAttrs is merged last, so its entries override any key set above, rowsPerPage
        // included.
        ret.putAll(templateAttrs);

        return ret;
    }

    /**
     * The pseudo values of getProperty; "" for other names.
     */
    public Object resolveValue(SqlSession qp, String fieldName) {
        // A null property becomes "", so callers never receive null.
        Object v = getProperty(fieldName);
        return v != null ? v : "";
    }

    /**
     * "n" (the page count) comes back as a String and "i" (the page) as a Long. Names are
     * matched ignoring case.
     */
    protected Object getProperty(String key) {
        if (key.equalsIgnoreCase("n")) {
            return String.valueOf(pageCount);
        } else if (key.equalsIgnoreCase("i")) {
            return new Long(index+1);
        } else if (key.equalsIgnoreCase("pageRowSet")) {
            return pageRowSet;
        } else {
            return super.getProperty(key);
        }
    }

    public Object clone() {
        // The copy is built from attributes only, so no row or page state carries over.
        return new GroupData(doc, this.getAttMap());
    }

}
