/*
 * Turns a row set, or text that RowSetXml.parse reads into one, into a table element and returns
 * it as an XML string. Row 1 holds one shaded, centered header cell per field name, and data row i
 * follows in table row i+2, with columns numbered from 1.
 */
package com.hg.doc.func;

import com.hg.data.RowSet;
import com.hg.sql.TextLine;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;
import com.talvezo.util.RowSetXml;

import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FuncDocXTable extends Function{
	
	public FuncDocXTable(){
		minParam = 1;
		maxParam = 1;
		defParams.add(new TextLine("rowset",9001));
	}
	protected Object calculate(HashMap params) throws HgException {
		RowSet rowset = null;
		Object result = null;
		if(params.get("rowset") instanceof RowSet){
			rowset = (RowSet)params.get("rowset");
		}else{
			rowset = RowSetXml.parse(params.get("rowset").toString());
		}
		Element table = DocumentHelper.createElement("table");
		table.addAttribute("sizeType","autosize");
		for(int i=0;i<rowset.fieldSize();i++){
			Element rect = table.addElement("rect");
			rect.addAttribute("fillColor","#f0f0f0");
			rect.addAttribute("row","1");
			rect.addAttribute("col",String.valueOf(i+1));
			rect.addAttribute("sizeType","autosize");
			
			Element para = rect.addElement("para");
			para.addAttribute("align", "center");
			
			Element text = para.addElement("text");
			text.setText(rowset.fieldAt(i).name);
		}
		// With two fields and three rows this yields two header rects and six data rects, the last
		// at row 4, col 2. Data cells carry the value as plain text with no para.
		for(int i=0;i<rowset.size();i++){
			for(int j=0;j<rowset.fieldSize();j++){
				Element rect = table.addElement("rect");
				rect.addAttribute("row",String.valueOf(i+2));
				rect.addAttribute("col",String.valueOf(j+1));
				rect.addAttribute("sizeType","autosize");
				rect.setText(rowset.getCellValue(i, j).toString());
				
			}
		}
			
		result = table.asXML();
		return result;
	}
	
}
