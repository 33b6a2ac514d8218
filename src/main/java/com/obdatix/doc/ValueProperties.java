/*
 * Expands into one laid-out box per field of its row set rather than per row. evaluate renders the
 * children once for each field into a child node named after this element with a 1-based suffix,
 * places the nodes in a column or row, and records the total size. The shared index field marks
 * the current field, so resolveValue gives the children that field's name, and getProperty answers
 * n with the row count.
 */
package com.obdatix.doc;

import com.hg.data.Field;
import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

import java.util.HashMap;

public class ValueProperties extends RowSetDocument {

    public ValueProperties(XDoc doc, HashMap attributes) {
        super(doc, attributes);
    }

    public ValueProperties(XDoc doc) {
        super(doc);
    }

    protected void initIdentity() {
        super.initIdentity();
        this.bodyText = "field";
        this.sizeMode = "normal";
    }

    public DocNode evaluate(SqlSession p) throws HgException {
        // resolveValue reads index while the children are rendered.
        index = 0;
        Element2 box = new Element2(DocEngine.getResultDoc(p), getAttMap());
        evaluateAttributes(p, box);
        // Direction 2 moves the container to the origin; for other directions it keeps the
        // position set by evaluateAttributes.
        if (this.direction == 2) {
            box.x = 0;
            box.y = 0;
        }
        int offset = 0;
        this.getRowSet(p);
        // direction 0 stacks the field boxes downwards, 1 to the right
        for (index = 0; index < this.rowSet.fieldSize(); index++) {
            Element2 node = new Element2(DocEngine
                    .getResultDoc(p), getAttMap());
            node.name = this.name + "_" + (index + 1);
            evaluateAttributes(p, node);
            renderChildrenInto(p, node);
            // Sized before placement because offset adds up each node's height or width; heights
            // 20, 30 and 25 stacked downwards give y values 0, 20 and 50 and an offset of 75.
            node.autoSize();
            if (this.direction == 0) {
                node.y = offset;
                node.x = 0;
                offset += node.height;
            } else if (this.direction == 1) {
                node.x = offset;
                node.y = 0;
                offset += node.width;
            }
            box.children.add(node);
        }
        // After layout, resolveValue returns "" and the "n" pseudo value is "0".
        this.rowSet = null;
        box.autoSize();
        // Explicit auto sizing takes the container's size; otherwise the stacking axis takes
        // offset and the other axis keeps the declared size.
        if (this.sizeMode.equals("autoheight") || this.sizeMode.equals("autosize")) {
            this.totalHeight = box.height;
        } else if (this.direction == 0)
            this.totalHeight = offset;
        else
        	this.totalHeight = this.height;
        if (this.sizeMode.equals("autowidth") || this.sizeMode.equals("autosize")) {
            this.totalWidth = box.width;
        } else if (this.direction == 1)
        	this.totalWidth = offset;
        else
        	this.totalWidth = this.width;
        return box;
    }

    public HashMap getAttMap() {
        HashMap table = super.getAttMap();
        // Template attributes overwrite inherited attributes that have the same key.
        table.putAll(this.templateAttrs);
        return table;
    }

    public Object resolveValue(SqlSession p, String fieldName) {
        try {
            Field f = this.rowSet
                    .fieldAt(index);
            // "name" (any case) yields the current field's name, other names the pseudo values of
            // getProperty; a missing row set gives "".
            if (fieldName.equalsIgnoreCase("name"))
                return f.name;
            // The name is lower-cased first, so "N" also reaches the count in getProperty; a null
            // property becomes "".
            Object v = getProperty(fieldName.toLowerCase());
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }

    protected Object getProperty(String fieldName) {
        if (fieldName.equals("n")) {
            if (this.rowSet != null)
                return String.valueOf(this.rowSet.size());
            else
                return "0";
        } else
            return super.getProperty(fieldName);
    }

    public Object clone() {
        return new ValueProperties(doc, getAttMap());
    }

}
