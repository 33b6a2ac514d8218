/*
 * Reads and writes document values for the SQL layer, addressed by dotted names such as P.name or
 * A.element.attribute. Both methods first find the document from the session and expression,
 * returning an empty string or doing nothing when there is none. They then uppercase the name and
 * split it on dots into fixed slots that default to empty strings. The leading prefix decides what
 * is read or written.
 */
package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.hg.sql.SqlParams;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.util.HashMap;

/**
 * 字段解析器
 */
public class DocFieldResolver implements com.hg.sql.FieldAccessor {

    @Override
    public Object getValue(SqlSession dw, SqlParams expr, String name) throws HgException {
        XDoc doc = DocEngine.resolveDoc(dw, expr);
        if (doc == null) return "";
        // 获取字段名内容
        String upper = name.toUpperCase();
        String[] fields = upper.split("\\.");
        // Missing parts stay empty strings, so "P.x" leaves field[2] as "". Parts are uppercase at
        // this point and are lowercased only where passed on that way.
        String[] field = new String[] { "", "", "", "" };
        field[0] = fields[0];
        if (fields.length > 1) field[1] = fields[1];
        if (fields.length > 2) field[2] = fields[2];
        if (fields.length > 3) field[3] = fields[3];
        if (upper.startsWith("P.")) return doc.getParam(field[1].toLowerCase(), field[2], dw); // 获取参数
        if (upper.startsWith("T.")) return doc.translate(dw, field[1]); // 翻译
        // With no third part the attribute read defaults to text; "A.title.font" asks element
        // title for attribute font.
        if (upper.startsWith("A.")) return doc.getObjAtt(field[1].toLowerCase(), field[2] == "" ? "text" : field[2].toLowerCase(), field[3]); // 对象属性
        if (upper.startsWith("S.")) return doc.getRowSet(dw, field[1].toLowerCase(), field[2].equals("true"));
        if (upper.startsWith("M.")) return DocEngine.renderText(dw, doc.getMeta(field[1].toLowerCase(), field[2]));
        // Names without a known prefix read an object value: "total.sum" passes object "total"
        // with the part "SUM" still uppercase.
        return doc.getObjVal(dw, field[0].toLowerCase(), field[1], field[2]); // 获取对象值
    }

    @Override
    public void setValue(SqlSession dw, SqlParams expr, String name, Object value) throws HgException {
        XDoc doc = DocEngine.resolveDoc(dw, expr);
        if (doc == null) return;
        // A null value is written as an empty string.
        String val = value != null ? value.toString() : "";
        // 获取字段名内容
        String upper = name.toUpperCase();
        String[] fields = upper.split("\\.");
        String[] fds = new String[] { "", "", "" };
        fds[0] = fields[0];
        if (fields.length > 1) fds[1] = fields[1];
        if (fields.length > 2) fds[2] = fields[2];
        // A name with no second part, such as "P", changes nothing.
        if (fds[1].length() == 0) return;
        if (upper.startsWith("P.")) // 参数
        	doc.setParam(fds[1].toLowerCase(), NumberParser.decode(val));
        else if (upper.startsWith("A.") && fds[2].length() > 0) { // 对象属性
            DocNode node = doc.getElement(fds[1].toLowerCase());
            if (node == null) return;
            // 判断是否是唯一标题属性的元素
            HashMap attMap = node.getAttMap();
            // text counts as the element's own text only when the element has no attribute
            // literally named text. In that case the decoded value goes into the text of an
            // Element2 or TextElement, and any other node kind is left unchanged.
            boolean isUniText = fds[2].equalsIgnoreCase("text") && !attMap.containsKey("text");
            if (isUniText)
                if (node instanceof Element2)
                    Element2.setText((Element2)node, NumberParser.decode(val));
                else if (node instanceof TextElement)
                    ((TextElement)node).text = NumberParser.decode(val);
                else ;
            else
            	node.setAttribute(AttrUtil.resolveKey(attMap, fds[2].toLowerCase()), val);
        }
        else if (upper.startsWith("M.")) {
            // Meta names arrive lowercased, and the loop restores the camel-case spelling of the
            // three known keys, so "M.CREATEDATE" is stored under createDate while other names
            // stay lowercase. The value is stored as the raw string, unlike parameters and text,
            // which go through NumberParser.decode.
            String mata = fds[1].toLowerCase();
            String[] names = new String[] { "createDate", "modifyDate", "runTip" };
            for (int i = 0; i < names.length; i++)
                if (mata.equalsIgnoreCase(names[i])) {
                    mata = names[i];
                    break;
                }
            doc.metaMap.put(mata, val);
        }
    }

}
