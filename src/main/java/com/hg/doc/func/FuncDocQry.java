/*
 * Runs an SQL query through a named database session obtained from the document, or through the
 * calling connection itself when getConn returns null. The row set is returned as is, or converted
 * to XML or text according to the format argument.
 */
package com.hg.doc.func;

import com.hg.data.RowSet;
import com.obdatix.doc.XDoc;
import com.obdatix.doc.DbSession;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.RowSetXml;

import java.sql.Types;
import java.util.HashMap;

public class FuncDocQry extends Function{
	public FuncDocQry() {
		this.minParam = 2;
		this.maxParam = 3;
		defParams.add(new TextLine("conn",Types.VARCHAR));
		defParams.add(new TextLine("sql",Types.VARCHAR));
		defParams.add(new TextLine("format",Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc)conn.attributes.get("$XDOC$");
		String name = AttrUtil.getString(params, "conn", "");
		DbSession session = xdoc.getConn(conn, name);
		String sql = AttrUtil.getString(params, "sql", "");
		String fmt = AttrUtil.getString(params, "format", "");
		RowSet rowset = null;
		try {
			if(session != null){
				rowset = session.query(sql);
			}else{
				rowset = conn.query(sql);
			}
		} catch (Exception e) {
			rowset = new RowSet();
		}
		if(fmt.equalsIgnoreCase("xml")){
			return RowSetXml.toXml(rowset);
		}else if(fmt.equalsIgnoreCase("txt")){
			return RowSetXml.toText(rowset);
		}else{
			return rowset;
		}
	}

}
