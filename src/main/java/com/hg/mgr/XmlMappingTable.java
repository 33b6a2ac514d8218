/*
 * Column attribute table for XML objects that adds FORMAT, ELEMENT and ATTRIBUTE columns and
 * writes them as extra clauses in each column definition.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.sql.SqlText;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;

/**
 * 用于定义一个XML对象的数据列映射的类
 */
public class XmlMappingTable extends ColumnAttrs{
	public XmlMappingTable() throws HgException{
		// Gives column index 2 an editable combo box of element types; the inherited table already
		// exists when this body runs.
		table.getColumnModel().getColumn(
				2).setCellEditor(new DefaultCellEditor(createElementTypeModel()));
	}

	//追加FORMAT、ELEMENT、ATTRIBUTE等列定义
	protected String rowSuffix(Row row){
		StringBuffer sb = new StringBuffer();
		// Empty values add nothing; FORMAT is put in single quotes as typed, while ELEMENT and
		// ATTRIBUTE go through SqlText.quote. E.g. FORMAT yyyy alone gives " FORMAT 'yyyy'"
		// followed by the parent's suffix.
		if (row.getString("FORMAT", "").length() > 0){
			sb.append(" FORMAT '" + row.getString("FORMAT", "") + "'");
		}
		if (row.getString("ELEMENT", "").length() > 0){
			sb.append(" ELEMENT "). append(SqlText.quote(row.getString("ELEMENT", "")));
		}
		if (row.getString("ATTRIBUTE", "").length() > 0){
			sb.append(" ATTRIBUTE "). append(SqlText.quote(row.getString("ATTRIBUTE", "")));
		}
		sb.append(super.rowSuffix(row));
		return sb.toString();
	}
	protected HashMap columnLabels(){
		HashMap ret = new HashMap();
		ret.put("FORMAT", "格式");
		ret.put("ELEMENT", "元素(XPATH)");
		ret.put("ATTRIBUTE", "属性");
		// Added last, so the parent's labels win for any shared key.
		ret.putAll(super.columnLabels());
		return ret;
	}
	protected ArrayList extraColumns(){
		ArrayList ret = new ArrayList();
		ret.add(new Field("FORMAT"));
		ret.add(new Field("ELEMENT"));
		ret.add(new Field("ATTRIBUTE"));
		// The three XML columns come before the inherited ones.
		ret.addAll(super.extraColumns());
		return ret;
	}

	public static EditableComboBox createElementTypeModel(){
		EditableComboBox cb = new EditableComboBox();
		cb.addItem(new ComboItem("ELEMENT", "元素"));
		cb.addItem(new ComboItem("ROW_ATTRIBUTE", "记录属性"));
		cb.addItem(new ComboItem("ELE_ATTRIBUTE", "元素属性"));
		return cb;
	}
}
