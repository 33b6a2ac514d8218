/*
 * Lists three field types, VARCHAR, INT and NUMBER, each paired with a display label.
 */
package com.hg.mgr;

import com.hg.swing.ComboItem;

import javax.swing.JComboBox;

/**
 * 字段类型下拉框
 */
public class DataTypeComboBox extends JComboBox {
    public DataTypeComboBox() {
        addItem(new ComboItem("VARCHAR", "字符串"));
        addItem(new ComboItem("INT", "整数"));
        addItem(new ComboItem("NUMBER", "数字"));
    }
}
