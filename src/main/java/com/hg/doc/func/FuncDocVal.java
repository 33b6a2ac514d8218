/*
 * Returns a value for a named object from the document in the connection's "$XDOC$" attribute, or
 * an empty string when no document is stored.
 */
package com.hg.doc.func;

import com.obdatix.doc.XDoc;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncDocVal extends Function{
	public FuncDocVal(){
		// All three arguments are optional; each absent one reaches getObjVal as an empty string.
		minParam = 0;
		maxParam = 3;
		defParams.add(new TextLine("obj",Types.VARCHAR));
		defParams.add(new TextLine("val",Types.VARCHAR));
		defParams.add(new TextLine("def",Types.VARCHAR));
	}
	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc)conn.attributes.get("$XDOC$");
		if(xdoc == null){
			return "";
		}
		String str = AttrUtil.getString(params, "obj", "");
		String val = AttrUtil.getString(params, "val", "");
		String def = AttrUtil.getString(params, "def", "");
		return xdoc.getObjVal(conn, str, val, def);
	}
	
}
