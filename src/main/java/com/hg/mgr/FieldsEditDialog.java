package com.hg.mgr;

import com.hg.data.DbTypes;
import com.hg.data.Field;
import com.hg.data.Row;
import com.talvezo.util.HgException;

import java.util.ArrayList;

/**
 * The column grid of a JDBC-backed table: a ColumnAttrs that can also be filled from the fields of
 * the source table.
 */
public class FieldsEditDialog extends ColumnAttrs {

	public FieldsEditDialog() throws HgException {
	}

	/** Replaces the rows by one per field, with its NAME and DATA_TYPE. */
	public void loadFields(ArrayList fields) throws HgException {
		model.rowSet.clear();
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			Row row = newRow();
			row.set("NAME", f.name);
			row.set("DATA_TYPE", DbTypes.getTypeStr(f.type));
			model.rowSet.add(row);
		}
		table.updateUI();
	}
}
