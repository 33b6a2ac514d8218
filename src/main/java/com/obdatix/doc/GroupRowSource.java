package com.obdatix.doc;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;
import com.hg.sql.SqlSession;

public class GroupRowSource extends CanvasElement {
	public GroupRowSource(DesignerWindow q, DocSource ac) {
		super(q, ac);
	}

	/**
	 * 获取表格数据
	 */
	public RowSet queryRows(SqlSession dbConfig) throws HgException {
		// Requires dataSource to be a ResultSource; any other type fails the cast.
		return ((RowSetDocument) dataSource).getRowSet(dbConfig);
	}

	public GroupRowSource(DesignerWindow q, XDoc doc) {
		this(q, new DocSource(doc));
	}

	protected CanvasElement copy() {
		return new GroupRowSource(designer, (DocSource) dataSource.clone());
	}

	protected String getKind() {
		return "group";
	}
}
