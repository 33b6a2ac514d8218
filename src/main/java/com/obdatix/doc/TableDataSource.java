/*
 * Canvas element for a table data source. It wraps a RowSetDocument and answers queries by passing
 * the session to that document's getRowSet. A copy clones the wrapped document, and the element
 * reports the type name table.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.talvezo.util.HgException;
import com.hg.sql.SqlSession;

/**
 * <b>功能说明：</b>表格数据源设计项<br>
 */
public class TableDataSource extends CanvasElement {

	public TableDataSource(DocEditor frame, RowSetDocument rs) {
		super(frame, rs);
	}
	
	/**
	 * 执行查询，返回记录集
	 * @param qp 查询参数
	 * @return 记录集
	 */
	public RowSet query(SqlSession qp) throws HgException {
		return ((RowSetDocument)element).getRowSet(qp);
	}
	
	/**
	 * Builds a new data source backed by a fresh RowSetDocument for the given document.
	 */
	public TableDataSource(DocEditor frame, XDoc doc){
		this(frame, new RowSetDocument(doc));
	}

	protected CanvasElement createCopy() {
		return new TableDataSource(this.frame, (RowSetDocument)element.clone());
	}

	protected String getTypeName() {
		return "table";
	}

}
