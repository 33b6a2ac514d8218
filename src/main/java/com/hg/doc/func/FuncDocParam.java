/*
 * Returns a named parameter of the document resolved from the connection and block expression,
 * passing the connection on to getParam, or an empty string when no document resolves.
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

public class FuncDocParam extends Function{
	public FuncDocParam(){
		minParam = 1;
		maxParam = 2;
		defParams.add(new TextLine("obj",Types.VARCHAR));
		defParams.add(new TextLine("def",Types.VARCHAR));
	}
	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = DocEngine.resolveDoc(this.conn,this.blkExp);
		if(xdoc != null){
			String obj = AttrUtil.getString(params, "obj", "");
			// def defaults to an empty string when only obj is given.
			String def = AttrUtil.getString(params, "def", "");
			return xdoc.getParam(obj,def,this.conn);
		}else{
			return "";
		}
	}
}
