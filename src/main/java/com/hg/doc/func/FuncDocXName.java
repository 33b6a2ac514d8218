/*
 * Returns the node name at an XPath in the connection's document, reusing FuncDocXVal's row path
 * lookup.
 */
package com.hg.doc.func;

import com.obdatix.doc.XDoc;
import com.hg.sql.TextLine;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

public class FuncDocXName extends FuncDocXVal{
	public FuncDocXName(){
		minParam = 0;
		maxParam = 1;
		defParams.add(new TextLine("xpath",Types.VARCHAR));
	}
	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc)conn.attributes.get("$XDOC$");
		if(xdoc == null){
			return "";
		}
		String xpath = AttrUtil.getString(params, "xpath", "");
		// Unlike FuncDocXVal, the row path is used even when no data is bound, where getRowXPath
		// yields an empty string, so "./b" becomes "/b".
		if(xpath.length() == 0){
			xpath = getRowXPath();
		}else if(xpath.startsWith(".")){
			xpath = new StringBuffer(String.valueOf(getRowXPath())).append(xpath.substring(1)).toString();
		}
		return xdoc.getXName(xpath);
	}
	
}
