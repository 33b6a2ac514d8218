/*
 * Builds a two-column row set, TXT and INX, of heading paragraphs from the connection attribute
 * "headParas", and returns it empty when that attribute is absent. When "headParaInxs" holds
 * zero-based indexes, HeadPara.find selects the heading at that path and its children become the
 * rows. Each INX is the one-based path plus the row's own position.
 */
package com.hg.doc.func;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.obdatix.doc.HeadPara;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取文档标题块集合
 */
public class FuncDocHSet extends Function{
	public FuncDocHSet(){
		minParam = 0;
		maxParam = 0;
	}
	protected Object calculate(HashMap params) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("TXT"));
		fields.add(new Field("INX"));
		RowSet rowset = new RowSet(fields);
		ArrayList list = (ArrayList)this.conn.attributes.get("headParas");
		if(list != null){
			ArrayList list2 = (ArrayList)conn.attributes.get("headParaInxs");
			StringBuffer buf = new StringBuffer();
			int[] inxs = new int[list2.size()];
			if(inxs.length > 0){
				for(int i=0;i<list2.size();i++){
					inxs[i] = ((Integer)list2.get(i)).intValue();
					if(i>0){
						buf.append(",");
					}
					buf.append(inxs[i]+1);
				}
				// For indexes [0, 2] the prefix is "1,3,", so the second child row gets INX
				// "1,3,2".
				if(buf.length() > 0){
					buf.append(",");	
				}
				list = HeadPara.find(list, inxs).children;
			}
			for(int i=0;i<list.size();i++){
				Row row = rowset.add(i);
				HeadPara meta = (HeadPara)list.get(i);
				row.set(0, meta.text.toString().trim());
				row.set(1, new StringBuffer(String.valueOf(buf.toString())).append(i+1).toString());
			}
			return rowset;
		}else{
			return rowset;
		}
	}
}
