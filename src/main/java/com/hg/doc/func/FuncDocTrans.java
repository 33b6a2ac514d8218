/*
 * Translates a key through the document stored in the connection's "$XDOC$" attribute, returning
 * an empty string when no document is stored there.
 */
package com.hg.doc.func;

import com.obdatix.doc.XDoc;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncDocTrans extends Function{

	public FuncDocTrans(){
		minParam = 1;
		defParams.add(new TextLine("key",Types.VARCHAR));
	}
	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc)conn.attributes.get("$XDOC$");
		if(xdoc == null){
			return "";
		}
		// A missing key is passed on as an empty string.
		String key = AttrUtil.getString(params, "key", "");
		return xdoc.translate(conn, key);
	}
	
}
