package com.hg.mgr;

import com.hg.data.DbTypes;
import com.hg.swing.DbConnection;

/**
 * 字段节点: a leaf under a table, view or entity showing one column and its type.
 */
public class TypedField extends ObjectNode {
	private int type;

	/**
	 * @param type the column's java.sql.Types code
	 */
	public TypedField(VDBMgr manager, String name, int type, DbConnection connection) {
		super(manager, connection, name, true);
		this.type = type;
		addEnabled = false;
	}

	/** The name and the type, e.g. "AGE INT". */
	public String toString() {
		return name + " " + DbTypes.getTypeStr(type);
	}
}
