package com.hg.doc.func;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.func.Function;
import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * PRINTER(): the printers a document can be printed on (DocEngine.printDoc takes these names),
 * one row each with the column NAME.
 */
public class FuncPrinter extends Function{
	public FuncPrinter(){
		minParam = 0;
		maxParam = 0;
	}
	protected Object calculate(HashMap params) throws HgException {
		ArrayList fields = new ArrayList();
		fields.add(new Field("NAME"));
		RowSet rowset = new RowSet(fields);
		PrintService[] printers = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
		for(int i=0;i<printers.length;i++){
			rowset.add().set(0, printers[i].getName());
		}
		return rowset;
	}

}
