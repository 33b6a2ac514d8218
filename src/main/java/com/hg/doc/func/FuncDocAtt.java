/*
 * Returns one attribute of a named object in the document resolved from the connection and block
 * expression, or an empty string when no document resolves.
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

public class FuncDocAtt extends Function{
	public FuncDocAtt(){
		minParam = 1;
		maxParam = 3;
		defParams.add(new TextLine("obj",Types.VARCHAR));
		defParams.add(new TextLine("att",Types.VARCHAR));
		defParams.add(new TextLine("def",Types.VARCHAR));
	}
	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = DocEngine.resolveDoc(this.conn,this.blkExp);
		if(xdoc != null){
			String obj = AttrUtil.getString(params, "obj", "");
			// Without an att argument the object's "text" attribute is read, and def is the
			// fallback handed to getObjAtt.
			String att = AttrUtil.getString(params, "att", "text");
			String def = AttrUtil.getString(params, "def", "");
			return xdoc.getObjAtt(obj, att, def);
		}else{
			return "";
		}
	}

}
