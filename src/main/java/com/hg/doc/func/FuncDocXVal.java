package com.hg.doc.func;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.obdatix.doc.XDoc;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.AttrUtil;

import java.sql.Types;
import java.util.HashMap;

/**
 * 得到元数据文档的数值
 */
public class FuncDocXVal extends Function {
	public FuncDocXVal() {
		minParam = 0;
		maxParam = 3;
		defParams.add(new TextLine("xpath", Types.VARCHAR));
		defParams.add(new TextLine("def", Types.VARCHAR));
		defParams.add(new TextLine("xml", Types.BOOLEAN));
	}

	/**
	 * Returns the "$XPATH" column of the bound row, or empty when nothing is bound.
	 */
	protected String getRowXPath() throws HgException {
		String xpath = "";
		if (data != null) {
			Row row;
			// data style 2: the bound data is a row set, take the current row
			if (dataStyle == 2) {
				row = ((RowSet) data).get(rowIndex);
			} else {
				row = (Row) data;
			}
			xpath = row.getString("$XPATH", "");
		}
		return xpath;
	}

	protected Object calculate(HashMap params) throws HgException {
		XDoc xdoc = (XDoc) conn.attributes.get("$XDOC$");
		if (xdoc == null) {
			return "";
		}
		String xpath = AttrUtil.getString(params, "xpath", "");
		// Empty xpath means the row's own path; a leading "." makes it relative, e.g. "./b" under
		// "/a" gives "/a/b". With no row bound (in a template) XDoc resolves a relative path, and
		// so "." for an empty xpath, against the innermost list row.
		if (xpath.length() == 0) {
			xpath = data != null ? getRowXPath() : ".";
		} else if (xpath.startsWith(".") && data != null) {
			xpath = new StringBuffer(String.valueOf(getRowXPath())).append(xpath.substring(1)).toString();
		}
		String def = AttrUtil.getString(params, "def", "");
		// xml defaults to false and is passed to getXVal along with the default value.
		boolean xml = AttrUtil.getBoolean(params, "xml", false);
		return xdoc.getXVal(xpath, def,xml);
	}

}
