/*
 * Writes an XDoc into an HSSF workbook: DocLoader.parseSheets splits the document into QueryItem
 * sheets, and each sheet gets the paper's orientation and margins, its row heights and column
 * widths, and then its TableCell2 children passed to the inherited onGridCell, onCell and
 * onCellText handlers. exportDocument builds the workbook, writes it and closes the stream.
 */
package com.obdatix.doc;

import com.talvezo.util.NumberParser;

import java.io.OutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

///XDoc导出Excel
public class ExcelExporter2 extends ExcelExporter{
  public ExcelExporter2(){
    // The null arguments are left to super; exportWorkbook sets doc and workbook before any use.
    super(null,null);
  }
  public void exportWorkbook(XDoc doc, HSSFWorkbook book)throws Exception{
  	this.doc = doc;
    workbook = book;
    List sheets=DocLoader.parseSheets(doc);
    for (int i = 0; i < sheets.size(); i++) {
      QueryItem sheet=(QueryItem)sheets.get(i);
      this.sheet=workbook.createSheet(sheet.name);
      PageSetup ps=doc.getPaper();
      this.sheet.getHeader().setLeft(this.doc.getMeta("title"));
      this.sheet.getPrintSetup().setLandscape(ps.width>ps.height);
      // Dividing by 96 converts pixels to inches, e.g. 90 gives 0.9375.
      this.sheet.setMargin(Sheet.TopMargin, ps.getTopMargin()/96f);
      this.sheet.setMargin(Sheet.BottomMargin, ps.getBottomMargin()/96f);
      this.sheet.setMargin(Sheet.LeftMargin, ps.getLeftMargin()/96f);
      this.sheet.setMargin(Sheet.RightMargin, ps.getRightMargin()/96f);
      // Heights are comma-separated, one row each; "20" gives 320, which POI counts in twentieths
      // of a point, so 16 points.
      String[] hs=sheet.rowHeights.split(",");
      for(int h=0;h<hs.length;h++){
        Row row=this.sheet.createRow(h);
        row.setHeight((short)(16*NumberParser.parseDouble(hs[h])));
      }
      String[] ws=sheet.columnWidths.split(",");
      // Widths are in 1/256 of a character, so "100" gives 3600, about 14 characters.
      for(short w=0;w<ws.length;w++){
        this.sheet.setColumnWidth(w,(short)(36*NumberParser.parseDouble(ws[w])));
      }
      for(int ci=0;ci<sheet.children.size();ci++){
        TableCell2 c2=(TableCell2)sheet.children.get(ci);
        // A merged cell of rowSpan 2 and colSpan 3 at row 4, column 1 covers rows 4 to 5 and
        // columns 1 to 3, and onCell runs for all six positions with the same content.
        if(c2.rowSpan>1||c2.colSpan>1){
          this.onGridCell(c2.row,c2.col,c2.row+c2.rowSpan-1,c2.col+c2.colSpan-1);
          for(int r=0;r<c2.rowSpan;r++)for(int c=0;c<c2.colSpan;c++){
            this.onCell(c2.getContent(),c2.row+r,c2.col+c);
          }
        }else{
          this.onCell(c2.getContent(),c2.row,c2.col);
        }
        // Plain text blocks also have their text written at the cell's top-left position.
        if(this.isPlainBlock(c2.getContent()))
          this.onCellText(c2.getContent(),c2.row,c2.col,c2.getContent().getText());
      }
    }
  }
  public static void exportDocument(XDoc doc, OutputStream out)throws Exception{
    HSSFWorkbook book = new HSSFWorkbook();
    new ExcelExporter2().exportWorkbook(doc,book);
    book.write(out);
    out.close();
  }
}
