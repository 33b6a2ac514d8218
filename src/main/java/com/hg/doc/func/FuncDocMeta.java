/*
 * Reads a named metadata entry from the document and renders it as text through
 * DocEngine.renderText, returning an empty string when no document is available.
 */
package com.hg.doc.func;

import com.obdatix.doc.XDoc;
import com.obdatix.doc.DocEngine;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncDocMeta extends Function{
	public FuncDocMeta(){
		minParam = 1;
		maxParam = 2;
		defParams.add(new TextLine("obj",Types.VARCHAR));
		defParams.add(new TextLine("def",Types.VARCHAR));
	}

	protected Object calculate(HashMap params) throws HgException {

		// The document comes from the connection's "$XDOC$" attribute first, and only when that is
		// absent from the block expression's "XDOC" entry.
		XDoc xdoc = (XDoc)conn.attributes.get("$XDOC$");
		if(xdoc == null && blkExp != null){
			Object obj = blkExp.get("XDOC");
			if(obj instanceof XDoc){
				xdoc = (XDoc)obj;
			}

		}
		String str = AttrUtil.getString(params, "obj", "");
		String def = AttrUtil.getString(params, "def", "");
		if(xdoc == null){
			return "";
		}
		String meta = xdoc.getMeta(str, def);
		return DocEngine.renderText(conn, meta);
	}
	
}
