/*
 * Converts legacy binary Excel workbooks into XDoc table content: readExcel opens the stream and
 * calls readSheet once per sheet, and readSheet builds a QueryItem grid and fills it through
 * fillCell. Row heights and column widths are computed first as comma-separated strings, then one
 * TableCell2 is created per present cell, and merged regions are applied last by setting spans on
 * already-created cells. fillCell turns each cell's value, alignment, font, colours and bottom
 * border into a paragraph and text element, with getPaletteColor resolving palette indexes.
 * readExcelFile is a static shortcut that converts only the first sheet of a workbook loaded from
 * a path.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Font;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.talvezo.util.UrlStream;

public class ExcelImporter {

	/**
	 * Adds one paragraph holding one text element to the table cell. Numeric values lose a
	 * trailing ".0", so 3.0 becomes "3" while 3.5 stays "3.5". Formula cells yield the formula
	 * text, not its result, and unlisted cell types leave the text empty.
	 */
	private void fillCell(HSSFWorkbook wb,TableCell2 cell,HSSFCell c){
		String text="";
		switch(c.getCellType()){
			case HSSFCell.CELL_TYPE_NUMERIC:
				text=String.valueOf(c.getNumericCellValue());
				// 去除整数转换后多出的.0
				if(text.endsWith(".0"))
					text=text.substring(0,text.length()-2);
				break;
			case HSSFCell.CELL_TYPE_STRING:
				text=c.getRichStringCellValue().getString();
				break;
			case HSSFCell.CELL_TYPE_FORMULA:
				text = c.getCellFormula();
				break;
			case HSSFCell.CELL_TYPE_BOOLEAN: 
				text=String.valueOf(c.getBooleanCellValue());
				break;
			case HSSFCell.CELL_TYPE_ERROR: 
				text = String.valueOf(c.getErrorCellValue());
				break;
		}
		if(text==null)text="";
		
		HSSFCellStyle style = c.getCellStyle();

		Paragraph2 p=new Paragraph2(cell.doc);
		cell.children.add(p);

		TextElement t=new TextElement(cell.doc);
		p.children.add(t);

		t.setText(text);

		// 水平方向
		if (style.getAlignment() == HSSFCellStyle.ALIGN_CENTER)
			p.align = "center";
		else if (style.getAlignment() == HSSFCellStyle.ALIGN_RIGHT)
			p.align = "right";
		else
			p.align = "left";

		//垂直方向
		if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_CENTER)
			cell.valign = "center";
		else if (style.getVerticalAlignment() == HSSFCellStyle.VERTICAL_BOTTOM)
			cell.valign = "bottom";
		else
			cell.valign = "top";
		
		// 字体
		HSSFFont font = wb.getFontAt(style.getFontIndex());
		// Bold and italic are OR-ed onto PLAIN, so a bold italic font gives BOLD|ITALIC.
		int i = Font.PLAIN;
		if (font.getBoldweight() == HSSFFont.BOLDWEIGHT_BOLD)
			i |= Font.BOLD;
		if (font.getItalic())
			i |= Font.ITALIC;
		// 字号按1.2倍换算
		t.font = FontManager.getFont(font.getFontName(), i,
				(int) (font.getFontHeightInPoints() * 1.2));
		// Any non-zero underline style is reduced to the single value 1.
		t.underline = font.getUnderline() != 0 ? 1 : 0;

		t.fontColor = getPaletteColor(wb, font.getColor(), Color.BLACK);
		
		// Only the bottom border's colour and style are read; they are used for the whole cell
		// outline.
		cell.lineColor=getPaletteColor(wb, style.getBottomBorderColor(), Color.BLACK);
		cell.fillColor=getPaletteColor(wb, style.getFillForegroundColor(),Color.WHITE);

		// 边框
		if(style.getBorderBottom()==9)
			cell.dashStyle="1,1";
		else{
			cell.dashStyle="0";
			cell.lineWidth=0.5f;
		}
	}
	
	/**
	 * Returns the palette colour as RGB, or the given default when the index has no palette entry
	 * or holds the automatic colour.
	 */
	private Color getPaletteColor(HSSFWorkbook wb,short index,Color default_){
		HSSFPalette palette=wb.getCustomPalette();
		HSSFColor color=palette.getColor(index);
		if(color==null||color.equals(HSSFColor.AUTOMATIC.getInstance()))return default_;
		short[] rgb = palette.getColor(index).getTriplet(); 
		return new Color(rgb[0],rgb[1],rgb[2]);
	}
	
	// 从Excel输入流读取所有工作表到XDoc
	public XDoc readExcel(InputStream in) throws Exception{
		// Each sheet that produces a non-empty grid becomes its own paragraph containing one named
		// QueryItem, in sheet order.
		XDoc doc=new XDoc();
    	// 表格显示格式
    	doc.metaMap.put("view", "table");
		HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem(in));
		for(int j=0;j<wb.getNumberOfSheets();++j){
			QueryItem group=readSheet(doc,wb, wb.getSheetAt(j));
			// Sheets whose grid has zero width or height add nothing to the document.
			if(group.width>0&&group.height>0){
				group.name=wb.getSheetName(j);;
				
				Paragraph2 p=new Paragraph2(doc);
				p.children.add(group);
				doc.paraList.add(p);
			}
		}
		// Summary metadata is applied only after all sheets are read, so it sees the finished
		// paragraph list.
		DocMetadataReader.applyMetadata(doc,wb.getSummaryInformation());
		return doc;
	}
	
	//读取sheet输出到表格中
	public QueryItem readSheet(XDoc doc,HSSFWorkbook wb,HSSFSheet sheet) {
        QueryItem group=new QueryItem(doc);
        
		// 最后一行的行号
		int last=sheet.getLastRowNum();
		
		//行高，同时取最长行的列数
		StringBuffer sHeight=new StringBuffer();
		group.width=0;
		group.height=0;
		short totalWidth=0;
		// Missing rows still get a slot with the default height of 20, so the row list always has
		// last+1 entries. For example, a row height of 320 gives 320/16 = 20.
		for (int i = 0; i <= last; i++) {
			HSSFRow row = sheet.getRow(i);
			if(i>0)sHeight.append(",");
			int h=20;
			if(row!=null){
				if (row.getLastCellNum()>totalWidth)
					totalWidth=row.getLastCellNum();
				h=row.getHeight()/16;
			}
			sHeight.append(h);
			group.height+=h;
		}
		
		//列宽
		StringBuffer sWidth=new StringBuffer();
		group.width=0;
		// 1024/28 is integer division and gives 36, so a width of 2048 becomes 56. Any width below
		// 36 gives 0 and falls back to 60.
		for(int i=0;i<totalWidth;++i){
			if(i>0)sWidth.append(",");
			int w=60;
			if(sheet.getColumnWidth((short)i)/(1024/28)>0)
				w=sheet.getColumnWidth((short)i)/(1024/28);
			group.width+=w;
			sWidth.append(w);
		}
		
		group.rowHeights=sHeight.toString();
		group.columnWidths=sWidth.toString();
		

		// 每行处理
		for (int i = 0; i <= last; i++) {
			HSSFRow row = sheet.getRow(i);
			if (row != null) {
				// 每个单元处理
				for (short j = 0; j <= totalWidth; j++) {
					HSSFCell cell = row.getCell(j);
					if (cell != null) {
						TableCell2 c=new TableCell2(doc);
						c.row=i;
						c.col=j;
						c.rowSpan=1;
						c.colSpan=1;
						
						fillCell(wb,c,cell);
				        
				        group.children.add(c);
					}
				}
			}
		}
		// A span is set only when a cell exists at the region's top-left corner. Other cells
		// inside the region stay in the grid with spans of 1. The cast holds because this method
		// adds only TableCell2 objects to children.
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {  
            Region region = sheet.getMergedRegionAt(i);  
            // 合并区域只设置左上单元格的跨行跨列
            for(int k=0;k<group.children.size();++k){
            	TableCell2 c=(TableCell2) group.children.get(k);
            	if(c.row==region.getRowFrom()&&c.col==region.getColumnFrom()){
            		c.rowSpan=region.getRowTo()-region.getRowFrom()+1;
            		c.colSpan=region.getColumnTo()-region.getColumnFrom()+1;
            		break;
            	}
            }
        }
		return group;
	}
	
	/**
	 * Only the first sheet is converted, and no metadata is applied.
	 */
	public static QueryItem readExcelFile(XDoc doc, String path)
			throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook(new POIFSFileSystem((new UrlStream(path)).openStream()));
		
		return new ExcelImporter().readSheet(doc, wb,wb.getSheetAt(0));
	}
}
