/*
 * Returns the first column (index 0) of the last row in the connection's "headParaRows" list, or
 * an empty string when that list is empty.
 */
package com.hg.doc.func;

import com.hg.data.Row;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

public class FuncDocHTxt extends Function{
	public FuncDocHTxt(){
		minParam = 0;
		maxParam = 0;
	}
	protected Object calculate(HashMap params) throws HgException {
		ArrayList list = (ArrayList)this.conn.attributes.get("headParaRows");
		if(list.size() > 0){
			return ((Row)list.get(list.size()-1)).get(0);
		}else{
			return "";
		}
	}

}
