package com.obdatix.doc;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;
import com.hg.sql.SqlSession;

public class GroupRowSource extends CanvasElement {
	public GroupRowSource(DocEditor q, DocSource ac) {
		super(q, ac);
	}

	/**
	 * 获取表格数据
	 */
	public RowSet queryRows(SqlSession dbConfig) throws HgException {
		// Requires element to be a ResultSource; any other type fails the cast.
		return ((RowSetDocument) element).getRowSet(dbConfig);
	}

	public GroupRowSource(DocEditor q, XDoc doc) {
		this(q, new DocSource(doc));
	}

	protected CanvasElement createCopy() {
		return new GroupRowSource(frame, (DocSource) element.clone());
	}

	protected String getTypeName() {
		return "group";
	}
}
