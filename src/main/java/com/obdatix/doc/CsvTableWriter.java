package com.obdatix.doc;

import java.io.PrintWriter;

import com.talvezo.util.TextUtils;

/**
 * CSV表格(逗号文本)文档输出器
 */
public class CsvTableWriter extends PageLayouter
{
	private PrintWriter pw;
	private int[] rowHeights;
	private int[] columnWidths;
	private Object[][] cells;

	public CsvTableWriter(XDoc doc,PrintWriter out)  throws Exception
	{
		super(doc);
		pw = out;
	}

	/**
	 * Writes the whole grid at page end. Rows, also those of the pages before, are separated by
	 * line breaks, with none after the last row. Null cells, those covered by a merge, print as
	 * empty fields.
	 */
	protected void onPageEnd(int pageIndex)
	{
		for(int i=0; i<rowHeights.length; i++)
		{
			if(i > 0 || pageIndex > 0) pw.println();
			for(int j=0; j<columnWidths.length; j++)
			{
				if(j > 0) pw.print(",");
				if(cells[i][j] == null) continue;
				String value = (String)cells[i][j];
				// Quotes are doubled first, then the value is quoted if needed. say "hi" becomes
				// "say ""hi""".
				if(value.indexOf("\"") >= 0)
				{
					value = TextUtils.replace(value,"\"","\"\"");
				}

				if(value.indexOf("\"") >= 0 || value.indexOf("\n") >= 0 || value.indexOf(",") >= 0
					|| value.startsWith(" ") || value.endsWith(" "))
				{
					value = new StringBuffer("\"").append(value).append("\"").toString();
				}

				pw.print(value);
			}
		}

		pw.flush();
	}

	/**
	 * Must run before the other callbacks, which index these arrays.
	 */
	protected void onGridSize(int rowCount,int columnCount)
	{
		rowHeights = new int[rowCount];
		columnWidths = new int[columnCount];
		cells = new Object[rowCount][columnCount];
	}

	protected void onColStep(int rowIndex,int rowHeight)
	{
		rowHeights[rowIndex] = rowHeight;
	}

	protected void onRowStep(int columnIndex,int columnWidth)
	{
		columnWidths[columnIndex] = columnWidth;
	}

	/**
	 * The range is inclusive. The top-left cell holds "" until text arrives, and the rest are null
	 * so they print empty.
	 */
	protected void onGridCell(int startRow,int startCol,int endRow,int endCol)
	{
		for(int i=startRow; i<endRow+1; i++)
		{
			for(int j=startCol; j<endCol+1; j++)
			{
				if(i == startRow && j == startCol)
				{
					cells[i][j] = "";
				}
				else
				{
					cells[i][j] = null;
				}
			}
		}
	}

	protected void onCellText(Element2 elem,int row,int col,String text)
	{
		cells[row][col] = text;
	}
}
