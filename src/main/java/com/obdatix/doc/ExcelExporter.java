/*
 * Writes a laid-out document into an HSSF workbook, one sheet per page. The on* methods override
 * PageLayouter callbacks, whose layoutPages export runs. All but onPageStart write into the sheet
 * field that onPageStart sets. Cells get merged regions, per-cell styles and text or numbers, and
 * other elements become embedded PNG pictures. Fonts, palette slots and the drawing patriarch are
 * cached across calls.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

public class ExcelExporter extends PageLayouter {
	protected HSSFWorkbook workbook;
	protected HSSFSheet sheet;

	
	private HashMap fontCache = new HashMap();

	private HSSFPatriarch patriarch;
	private HSSFSheet lastSheet;
	private HashMap colorIndexMap=new HashMap();
	private ArrayList paletteColors;

	public ExcelExporter(XDoc doc,HSSFWorkbook workbook) {
		super(doc);
		this.workbook=workbook;
	}

	protected void onPageStart(int pageNumber){
		try{
			// When the workbook has no sheet at this index getSheetAt throws, and a sheet named by
			// the 1-based page number is created, so page 0 becomes "sheet1".
			sheet=workbook.getSheetAt(pageNumber);
		}catch(Exception e){
			sheet=workbook.createSheet("sheet"+(pageNumber+1));
		}
		PageSetup pageSetup=doc.getPaper();
		HSSFHeader header=sheet.getHeader();
		header.setLeft(doc.getMeta("title"));

		sheet.getPrintSetup().setLandscape(pageSetup.width>pageSetup.height);
		// Pixels are divided by 96 per inch, keeping the fraction; 192 px gives 2, 72 px gives 0.75.
		sheet.setMargin(HSSFSheet.TopMargin,pageSetup.getTopMargin() / 96.0f);
		sheet.setMargin(HSSFSheet.BottomMargin,pageSetup.getBottomMargin() / 96.0f);
		sheet.setMargin(HSSFSheet.LeftMargin,pageSetup.getLeftMargin() / 96.0f);
		sheet.setMargin(HSSFSheet.RightMargin,pageSetup.getRightMargin() / 96.0f);

	}

	protected void onColStep(int colPos,int height){
		// Negative heights become 0, then are scaled by 16; a height of 20 gives 320, and the
		// short cast holds heights up to 2047.
		height=height<0?0:height;
		sheet.createRow(colPos).setHeight((short)(height<0?0:height*16));
	}

	protected void onRowStep(int rowPos,int width){
		// Here rowPos is the column index; width 100 becomes 3600, negatives give 0.
		sheet.setColumnWidth((short)rowPos, (short)(width<0?0:width*36));
	}

	protected void onGridCell(int x,int y1,int x2,int y2){
		// Region takes first row, first column, last row, last column, so x and x2 are rows, y1
		// and y2 columns.
		sheet.addMergedRegion(new Region(x,(short)y1,x2,(short)y2));
	}

	protected void onBlockSpan(Element2 element,Rectangle rect)throws Exception{
		BufferedImage image=new BufferedImage(doc.intScale(element.width)+1,doc.intScale(element.height)+1,
												BufferedImage.TYPE_INT_ARGB);
		boolean write=true;
		if (element instanceof ImageElement){
			((ImageElement)element).paint(image.createGraphics());
			// An image element with an empty src is painted but no picture is added.
			if (((ImageElement)element).src.length()==0){
					write=false;
			}
		}else{
			element.paint(image.createGraphics());
		}
		if (write){
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			ImageIO.write(image,"png",bos);
			// Offsets 1023 and 255 are a cell's full extent in HSSF anchor units, so the picture
			// runs to the far edge of column rect.width-1 and row rect.height-1; width and height
			// act as exclusive end column and row.
			HSSFClientAnchor anchor=new HSSFClientAnchor(0, 0,1023, 255,
						(short)rect.x,rect.y,(short)(rect.width-1),rect.height-1);
			anchor.setAnchorType(3);
			HSSFPatriarch patriarch=getPatriarch(sheet);
			patriarch.createPicture(anchor,workbook.addPicture(bos.toByteArray(),HSSFWorkbook.PICTURE_TYPE_PNG));
		}
	}

	protected void onCellText(Element2 element,int x,int y,String text){
		HSSFCell cell=getCell(sheet,x,y);
		// Formatting goes onto the style already on the cell; only the first text run of the first
		// paragraph decides it, and an empty run leaves the style as it is.
		HSSFCellStyle cellStyle=cell.getCellStyle();
		Paragraph2 p=(Paragraph2)element.getParagraphs().get(0);
		TextElement t=(TextElement)p.children.get(0);
		if (t.text.length()>0){
			if (p.align.equals("right")){
				cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			}else if (p.align.equals("center")){
				cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			}else{
				cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
			}
			cellStyle.setFont(getFont(t.font,t.underline>0,t.fontColor));
			cellStyle.setWrapText(true);
		}
		try{
			// "12.5" is stored as the number 12.5, while "12a" lands in the catch and is stored as
			// text.
			Double.valueOf(text);
			cell.setCellValue(Double.valueOf(text).doubleValue());
		}catch(Exception e){
			cell.setCellValue(new HSSFRichTextString(text));
		}
	}

	private HSSFFont getFont(Font font,boolean underline,Color c){
		String fontStr=font+","+underline+","+c;
		HSSFFont myFont=(HSSFFont)fontCache.get(fontStr);
		if (myFont==null){
			myFont=workbook.createFont();
			// The size is divided by 1.2 and truncated before scaling, so 24 gives 20 and 13 gives
			// 10.
			myFont.setFontHeightInPoints((short)doc.intScale((int)(font.getSize()/1.2)));
			myFont.setFontName(font.getName());
			myFont.setItalic(font.isItalic());
			if (underline) myFont.setUnderline((byte)1);
			if (font.isBold()) myFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			if(c!=null) myFont.setColor(getColorIndex(workbook,c));

			fontCache.put(fontStr,myFont);
		}
		return myFont;
	}

	protected void onCell(Element2 element,int x,int y){
		HSSFCell cell=getCell(sheet,x,y);
		// A fresh style per cell keeps the changes onCellText makes to it from reaching other
		// cells.
		HSSFCellStyle style=workbook.createCellStyle();
		if (element.valign.equals("bottom")){
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);
		}else if (element.valign.equals("center")){
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		}else{
			style.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
		}
		if (element.fillColor!=null){
			style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
			style.setFillForegroundColor(getColorIndex(workbook,element.fillColor));
		}
		if (element.lineColor!=null){
			int borderStyle;
			if (element.lineWidth>1){
								if (!element.dashStyle.equals("0")){
									borderStyle=9;
								}else{
									borderStyle=5;
								}
			}else{
							if (!element.dashStyle.equals("0")){
								borderStyle=7;
							}else{
								borderStyle=1;
							}
			}
			style.setLeftBorderColor(getColorIndex(workbook,element.lineColor));
			style.setBorderLeft((short)borderStyle);
			style.setRightBorderColor(getColorIndex(workbook,element.lineColor));
			style.setBorderRight((short)borderStyle);
			style.setTopBorderColor(getColorIndex(workbook,element.lineColor));
			style.setBorderTop((short)borderStyle);
			style.setBottomBorderColor(getColorIndex(workbook,element.lineColor));
			style.setBorderBottom((short)borderStyle);
		}
		cell.setCellStyle(style);
	}

	private HSSFPatriarch getPatriarch(HSSFSheet sheet){
		// A new patriarch is made whenever the sheet differs from the previous call's.
		if (lastSheet!=sheet||patriarch==null){
			patriarch=sheet.createDrawingPatriarch();
			lastSheet=sheet;
		}
		return patriarch;
	}

	//color index
	private short getColorIndex(HSSFWorkbook wb, Color color) {
		HSSFPalette customPalette =  wb.getCustomPalette();
		if (colorIndexMap.containsKey(color)){
			return ((Short)colorIndexMap.get(color)).shortValue();
		}else{
			if (paletteColors==null){
				paletteColors=new ArrayList();
				HashMap map=new HashMap();
				map.putAll(HSSFColor.getIndexHash());
				paletteColors.addAll(map.keySet());
			}
			// The n-th new colour takes the n-th index from HSSFColor's index table and overwrites
			// that slot's RGB; once every index is used, new colours get 0 and are not recorded.
			if (paletteColors.size()>colorIndexMap.size()){
				Short index=new Short(((Integer)paletteColors.get(colorIndexMap.size())).shortValue());
				customPalette.setColorAtIndex(index,(byte)color.getRed(),(byte)color.getGreen(),(byte)color.getBlue());
				colorIndexMap.put(color,index);
				return index;
			}else{
				return 0;
			}
		}
	}
	
	private static HSSFCell getCell(HSSFSheet sheet, int x, int y) {
		HSSFRow row = sheet.getRow(x);
		if (row==null) row=sheet.createRow(x);
		HSSFCell cell = row.getCell((short)y);
		if (cell==null) cell=row.createCell((short)y);
		return cell;
	}

	public static void export(XDoc doc,OutputStream out) throws Exception{
		HSSFWorkbook workbook=new HSSFWorkbook();
		new ExcelExporter(doc,workbook).layoutPages();
		// The caller's stream is closed after writing.
		workbook.write(out);
		out.close();
	}

}
