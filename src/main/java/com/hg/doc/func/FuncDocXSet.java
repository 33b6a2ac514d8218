/*
 * Returns the result set that the document in the connection's "$XDOC$" attribute gives for one
 * XPath argument; a missing xpath is passed as an empty string.
 */
package com.hg.doc.func;

import com.obdatix.doc.XDoc;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 结果集函数
 */
public class FuncDocXSet extends Function{
	public FuncDocXSet(){
		minParam = 1;
		maxParam = 1;
		defParams.add(new TextLine("xpath",Types.VARCHAR));
	}
	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc)conn.attributes.get("$XDOC$");
		return xdoc.getXSet(AttrUtil.getString(params, "xpath", ""));
	}
	
}
