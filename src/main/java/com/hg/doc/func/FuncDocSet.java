/*
 * Asks the document stored under the connection's "$XDOC$" attribute for the row set of a named
 * object; the optional qry flag, false when omitted, is passed straight to getRowSet.
 */
package com.hg.doc.func;

import com.obdatix.doc.XDoc;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncDocSet extends Function {
	public FuncDocSet() {
		minParam = 1;
		maxParam = 2;
		defParams.add(new TextLine("obj", Types.VARCHAR));
		defParams.add(new TextLine("qry", Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc) conn.attributes.get("$XDOC$");
		String str = AttrUtil.getString(params, "obj", "");
		boolean qry = AttrUtil.getBoolean(params, "qry", false);
		return xdoc.getRowSet(this.conn, str, qry);
	}
}
