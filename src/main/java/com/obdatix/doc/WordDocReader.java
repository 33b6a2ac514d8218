/*
 * Turns a Word binary document into an XDoc paragraph list. load opens the stream with HWPF, reads
 * the list and picture tables, and walks the whole document range through loadParagraphs. Each
 * paragraph becomes a Paragraph2 holding a list prefix, alignment, indent, text runs and images.
 * The first paragraph of a table becomes a grid built by convertTable, which sizes columns from
 * the cell edges and calls loadParagraphs on every cell with tables turned off. listLabel keeps
 * numbering counters that carry over between calls, so paragraphs must be visited in document
 * order.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.ListLevel;
import org.apache.poi.hwpf.model.ListTables;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

import com.talvezo.util.TextUtils;

/**
 * Converts a Word binary document read through HWPF into an XDoc. The list numbering state in
 * levels and lastLevels carries over from one paragraph to the next, and load never resets it, so
 * use one instance per document.
 */
public class WordDocReader
{
/**
 * Set by load and read by loadParagraphs, so loadParagraphs only adds list prefixes after load has
 * run.
 */
private ListTables listTables;
/**
 * Shared divisor for Word indents, row heights and cell widths before they are stored; a left
 * indent of 720 becomes 48.
 */
private static int charWidth = 15;
/**
 * Indexed by depth within the current label. listLabel fills slots 0 to j and keeps each list
 * counter in the startAt of these level objects. Entries from earlier labels stay in the deeper
 * slots.
 */
private ListLevel[] levels = new ListLevel[9];
/**
 * Per list id, the depth index of that list's last numbered paragraph. A list with no entry has
 * had no numbered paragraph yet, so its first one never increments its counter.
 */
private HashMap lastLevels = new HashMap();

public XDoc load(InputStream is,Map params)throws Exception 
{ 
    XDoc doc = new XDoc();
    
    HWPFDocument msDoc = new HWPFDocument(is);
    this.listTables = msDoc.getListTables();
    PicturesTable pics = msDoc.getPicturesTable();
    
    Element2 root = new Element2(doc);
    
    // quick mode is taken from params and applies only to the top level; table cells are always
    // read in full.
    root = loadParagraphs(msDoc.getRange(),pics,root,
                          true,DocLoader.isQuick(params));
    
    doc.paraList.addAll(root.children);
    
    DocMetadataReader.applyMetadata(doc,msDoc.getSummaryInformation());
    
    return doc;
}

private Element2 loadParagraphs(Range range,
                                PicturesTable pics,
                                Element2 parent,
                                boolean doTables,
                                boolean quick) throws IOException
{
    boolean iAmInTable = false;
    int cnt = range.numParagraphs();
    
    for (int i=0;i<cnt;++i)
    {
        Paragraph p;
        try { p = range.getParagraph(i); } 
        catch(Exception xx) {   continue; }
        
        // in quick mode only the first paragraphs are read
        if (quick && i > 50)
            break;
        
        // The page break is set on the element added last, so the break falls between it and this
        // paragraph. When no element exists yet, a break before the very first paragraph is
        // dropped.
        if (parent.children.size() > 0 && parent.children.get(0) instanceof Paragraph2 &&
            p.pageBreakBefore())   
            ((Paragraph2) parent.children.get(parent.children.size()-1)).pageBreak = true;
        
        if (p.isInTable() && doTables)
        {
            // Every paragraph of one table is in range.getTable(p), so only the first one builds
            // the grid and the rest are skipped until a paragraph outside the table resets the
            // flag.
            if (iAmInTable)
                continue;

            parent.children.add(convertTable(parent.doc,pics,range.getTable(p)));
            iAmInTable = true;

            continue;
        }
        iAmInTable = false;
        Paragraph2 para = new Paragraph2(parent.doc);
        
        // An ilfo of 0 means the paragraph is not in a list and gets no prefix.
        if (listTables != null && p.getIlfo() > 0 )
            para.prefix = listLabel(listTables,p);

        // Style indexes 0 to 3 are stored unchanged as the heading value.
        if (p.getStyleIndex() < 4)
            para.heading = p.getStyleIndex();
        
        // Justification 1 centres and 2 aligns right; any other value leaves the default
        // alignment.
        if (p.getJustification() == 1)
            para.align = "center";
        else if (p.getJustification() == 2)
            para.align = "right";

        // The paragraph is added before it is filled, which keeps document order even when the
        // runs below add nothing.
        parent.children.add(para);

        para.properties.put("spaceBefore", "4");
        // One tab is added for every 420 of first-line indent, so 900 gives two tabs and anything
        // under 420 gives an empty text element.
        para.indent = p.getIndentFromLeft()/charWidth;
        
        if (p.getFirstLineIndent() > 0)
        {
            TextElement text = new TextElement(parent.doc);
            
            text.text = TextUtils.repeat("\t",p.getFirstLineIndent()/420);
            para.children.add(text);
        }
        
        int runCnt = p.numCharacterRuns();
        
        for (int r=0;r<runCnt;++r)
        {
            CharacterRun cr = p.getCharacterRun(r);
            
            // Spacing is counted in whole steps of 312 times the first run's size: spacing 624
            // with font size 24 gives 2 × (12 + 4) = 32. Spacing under 312 gives 0.
            if (r == 0 && p.getSpacingBefore() > 0 ) 
                para.properties.put("spaceBefore", String.valueOf(p.getSpacingBefore()/312* 
                         (cr.getFontSize()/2 + 4)));
            
            if (pics.hasPicture(cr))
            {
                ImageElement image = new ImageElement(parent.doc);    

                Picture pic = pics.extractPicture(cr,true);
                image.src = encodeImage(pic.getContent());
                image.width = pic.getWidth();
                image.height = pic.getHeight();
                
                // Width or height -1 means the picture size is unknown, so the image is sized from
                // its own data and then set back to normal sizing.
                if (image.width == -1 || image.height == -1)
                {
                    image.sizeMode = "autosize";
                    image.autoSize();
                    image.sizeMode = "normal";
                }
                
                double maxWidth = parent.doc.getPaper().getPrintWidth();
                
                // Wider pictures are shrunk to the print width minus the indent, keeping the
                // aspect ratio: 800 by 400 with 600 of room becomes 600 by 300.
                if ( ((double) image.width) > maxWidth - para.indent)
                {
                    image.height = 
                        (int) (image.height * ((maxWidth - para.indent)/((double) image.width)));
                    image.width =
                        (int) (maxWidth - 
                        para.indent);
                }
                
                para.children.add(image);
                
                // Any picture centres its whole paragraph, including text runs before and after
                // it.
                para.align = "center";
                
                continue;
            }
            
            if (!cr.isSpecialCharacter())
            {
                // ISO control characters are removed but tab, CR and LF are kept, so a run that
                // held only a carriage return is skipped below.
                String cr_text = stripControls(cr.text());
                String scr_text = cr_text.trim();
                
                if (cr_text.equals("\r") || cr_text.length() == 0)
                    continue;
                // These skips drop the instruction text of Word fields for a table of contents,
                // internal hyperlinks, page references and shapes. Their displayed results stay in
                // later runs.
                if (scr_text.startsWith("TOC \\o"))
                    continue;
                if (scr_text.startsWith("HYPERLINK \\l \"") && cr_text.endsWith("\""))
                    continue;
                if (scr_text.startsWith("PAGEREF _Toc") && cr_text.endsWith("\\h "))
                    continue;
                if (scr_text.startsWith("SHAPE  \\* MERGEFORMAT"))  
                    continue;
                
                TextElement text = new TextElement(parent.doc);
                    
                text.setText(cr_text);
                // Only one trailing carriage return is cut, the paragraph mark that ends the last
                // run.
                if (text.text.endsWith("\r"))
                    text.text = text.text.substring(0,text.text.length()-1);
                
                int style = 0;
                if (cr.isBold()) style |= Font.BOLD;
                if (cr.isItalic()) style |= Font.ITALIC;
                
                // -1 is taken as no explicit colour, which leaves text.fontColor untouched.
                if (cr.getIco24() != -1)
                {
                    // ico24 holds the colour with red and blue swapped
                    Color color = new Color(cr.getIco24());
                    text.fontColor = new Color(color.getBlue(),
                                       color.getGreen(),
                                       color.getRed());    
                }
                
                text.shadow = cr.isShadowed();
                
                // The HWPF font size is in half-points, so 24 gives 12 plus 4, which is 16.
                text.font = 
                    FontManager.getFont(cr.getFontName(),
                                               style,
                                               cr.getFontSize()/2 + 4);
                
                 // Index 1 is superscript and 2 is subscript; both halve the size, e.g. 16 to 8.
                 // Only superscript also aligns to the top.
                 if (cr.getSubSuperScriptIndex() == 1)
                 {
                    text.valign = "top";
                    text.font = new Font(text.font.getName(),text.font.getStyle(),
                                      text.font.getSize()/2);
                 }
                 else if (cr.getSubSuperScriptIndex() == 2)
                 {
                    text.font = new Font(text.font.getName(),text.font.getStyle(),
                                      text.font.getSize()/2);
                 }
                 
                 // Every underline style maps to a single underline flag.
                 text.underline = cr.getUnderlineCode() > 0 ? 1 : 0;
                 
                 // Text marked as deleted in tracked changes is shown as struck through instead of
                 // being dropped.
                 text.strikethrough = cr.isMarkedDeleted() || cr.isStrikeThrough() ||
                          cr.isDoubleStrikeThrough();
                 
                 text.shadow = cr.isShadowed();
                 
                para.children.add(text);
            }
        }
    }
    
    return parent;
}

/**
 * Any failure while decoding or encoding the picture bytes gives an empty source instead of an
 * exception.
 */
private String encodeImage(byte[] bytes)
{
    try
    {
        return ImageUtil.encode(ImageIO.read(new ByteArrayInputStream(bytes)));
    }
    catch(Exception x)
    {
        return "";
    }
}

/**
 * Builds a QueryItem grid wrapped in a Paragraph2 so a table sits in the paragraph list like any
 * other paragraph. Cells are placed on the columns between the sorted distinct cell edges of the
 * whole table.
 */
private Object convertTable(XDoc doc,PicturesTable pics,Table t) throws IOException
{
    Paragraph2 a = new Paragraph2(doc);
    QueryItem group = new QueryItem(doc);
    int rowCount = t.numRows();
    StringBuffer buf = new StringBuffer();
    int totalWidth = 0;
    int totalHeight = 0;
    ArrayList widths = new ArrayList();
    
    int colBounds[] = columnEdges(t);

    for (int r = 0;r < rowCount; ++r)
    {
        TableRow row = t.getRow(r);
        if (r > 0)
            buf.append(",");
        
        // A row height of 0 or less gets the default 24, so heights 450 and 0 give rowHeights
        // "30,24".
        if (row.getRowHeight() > 0)
        {
            buf.append(row.getRowHeight()/charWidth);
            totalHeight += row.getRowHeight()/charWidth;
        }
        else
        {
            buf.append(24);
            totalHeight += 24;
        }
        
        int x = 0;
        int cellCount = row.numCells();
        
        for (int c = 0;c < cellCount; ++c)
        {
            TableCell cell = row.getCell(c);
            
            // A continuation of a vertical merge gets no cell of its own but still advances x, so
            // later cells in the row keep their grid column.
            if (cell.isVerticallyMerged() && !cell.isFirstVerticallyMerged())
            {
                x += spanCount(colBounds,x,cell);
                continue;
            }
            
            TableCell2 cOut = new TableCell2(doc);

            cOut.sizeMode = "autoheight";
            cOut.row = r;
            // x is a column index into colBounds, not the position of the cell within the row, so
            // it can run ahead of c after spans and merged cells.
            cOut.col = x;
            
            int sc = spanCount(colBounds,x,cell);
            
            x += sc;
            
            if (sc > 1)
                cOut.colSpan = sc;
            
            // rowSpan is given c, the cell's position in the row, and compares it against the same
            // position in the rows below.
            int rs = rowSpan(t,colBounds,r,c,cell);
            
            if (rs > 1)
                cOut.rowSpan = rs;
            
            try
            {
            // Cells are read with tables off, so the paragraphs of a nested table come out as
            // ordinary paragraphs inside the cell.
            loadParagraphs(cell,pics,cOut,false,false);
            }
            catch(Throwable q) {}
            
            // Column widths come from row 0 alone. A spanning cell's width is split evenly over
            // its columns, so width 3000 across 2 columns gives "100,100".
            if (r == 0) {
                totalWidth += cell.getWidth()/charWidth;           
                
                if (sc > 1)
                {
                    int width = cell.getWidth()/charWidth/sc;

                    for (int s = 0;s < sc; ++s)
                        widths.add(new Integer(width));
                }
                else widths.add(new Integer(cell.getWidth()/charWidth));
            }
            

            group.children.add(cOut);
        }
    }
    
    
    group.rowHeights = buf.toString();
    buf.setLength(0);
    
    for (int i=0;i < widths.size();++i)
    {
        if (i > 0) buf.append(",");
        buf.append(widths.get(i));
    }
    
    group.columnWidths = buf.toString();
    
    a.children.add(group);
    
    // autoSize runs after rowHeights and columnWidths are set, so the grid's size comes from them
    // and from the loaded cell content.
    group.sizeMode = "autosize";
    group.autoSize();
    group.sizeMode = "normal";
        
    return a;
}

private static String stripControls(String s)
{
    StringBuffer out = new StringBuffer();

    for (int i=0;i < s.length(); ++i)
    {
        char c = s.charAt(i);

        if (!Character.isISOControl(c) || c == '\t' || c == '\r' || c == '\n')
            out.append(c);
    }

    return out.toString();
}

/**
 * Collects the left and right edge of every cell in every row into a sorted set without
 * duplicates. Cells [0,1000] [1000,3000] in one row and [0,2000] [2000,3000] in another give 0,
 * 1000, 2000, 3000, which makes three grid columns.
 */
static int[] columnEdges(Table t)
{
    Set colSet = new TreeSet();

    for (int i=0;i < t.numRows(); ++i)
    {
        TableRow r = t.getRow(i);
        
        for (int j=0;j < r.numCells(); ++j)
        {
            TableCell cell = r.getCell(j);
            
            colSet.add(cell.getLeftEdge());
            colSet.add(cell.getLeftEdge() + cell.getWidth());
        }
    }

    Object[] edges = colSet.toArray(new Integer[colSet.size()]);
    int edgesInt[] = new int[edges.length];

    for (int i=0;i < edges.length; ++i)
        edgesInt[i] = (Integer) edges[i];
    return edgesInt;
}

/**
 * Counts the grid columns a cell covers, starting at edge index start, which must be the index of
 * the cell's left edge. With edges 0, 1000, 2000, 3000, start 1 and right edge 3000, indexes 1 and
 * 2 are counted, giving 2.
 */
protected int spanCount(int colBounds[],int start,
                        TableCell cell)
{
    int spanCount = 0;
    int right = cell.getLeftEdge() + cell.getWidth();
    
    // The loop stops because columnEdges put every right edge into colBounds; this only holds when
    // colBounds comes from the same table.
    for (int i=start;colBounds[i] < right;++i)
        ++spanCount;
    
    return spanCount;
}

/**
 * Counts how many rows a vertically merged cell covers, itself included. The count goes up once
 * for each following row whose cell at position ownCol is a merge continuation. It stops at the
 * first row where that cell is not a continuation, or where the row has too few cells.
 */
protected int rowSpan(Table table,int colBounds[],int ownRow,int ownCol,
                      TableCell cell)
{
    boolean found;
    int rowCount = 1;
    int rowCount2 = table.numRows();
    
    if (!cell.isFirstVerticallyMerged())
        return 1;
    
    for (int r=ownRow+1;r < rowCount2;++r)
    {
        TableRow row2 = table.getRow(r);
        
        // Here ownCol is a cell position within the row, so this stops at any row with too few
        // cells, whatever their widths.
        if (ownCol >= row2.numCells()) break;
        
        found = false;
        int x2 = 0;
        
        // A row counts only if it has a non-continuation cell covering at least one column. A row
        // without one neither ends nor extends the span.
        for (int c=0;c < row2.numCells();++c)
        {
            TableCell cell2 = row2.getCell(c);
            
            if (cell2.isVerticallyMerged() && !cell2.isFirstVerticallyMerged()) 
                x2 += spanCount(colBounds,x2,cell2);
            else
            {
                int sc2 = spanCount(colBounds,x2,cell2);
                x2 += sc2;
                
                if (sc2 != 0)
                {
                    found = true;
                    break;
                }
            }
        }
        
        if (found)
        {
            // With first-merged at row 0 and continuations at the same position in rows 1 and 2,
            // the count reaches 3; a plain cell in row 3 then returns 3.
            TableCell cell2 = row2.getCell(ownCol);

            if (!cell2.isVerticallyMerged() || cell2.isFirstVerticallyMerged()) 
                return rowCount;
            else
                rowCount++;
        }
    }
    
    return rowCount;
}

/**
 * Builds the text before a list paragraph from its level's number text and the numbering counters,
 * followed by a space. Counters are kept by changing startAt on the shared level objects, so each
 * call changes the numbers later calls produce.
 */
public String listLabel(ListTables listTables,Paragraph p)
{
    // The paragraph's ilfo picks a list override whose lsid names the list; ilvl picks the
    // paragraph's level in that list.
    int lsid = 
        listTables.getOverride(p.getIlfo()).getLsid();
    ListLevel level = listTables.getLevel(lsid,
                                                   p.getIlvl());

    if (level == null || level.getNumberText() == null)
        return "";
    
    StringBuffer buf = new StringBuffer();
            
    char[] numTextCharArr = level.getNumberText().toCharArray();
            
    // After the loop j is the index of the last placeholder, so j + 1 placeholders sit in
    // levels[0..j].
    int j = -1;
    
    // characters below 9 in the number text are level placeholders
    for (int k=0;k < numTextCharArr.length; ++k)
    {            
        char ch = numTextCharArr[k];
        
        if (ch < 9)
        {
            ListLevel levelTemp = listTables.getLevel(lsid,ch);
            levels[++j] = levelTemp;
        }
    }
    
    // j + 1 is the depth. At the same or a shallower depth than last time in the same list, that
    // depth's counter advances. Deeper slots restart at 1.
    if (j >= 0)
    {
        Integer lastLevel = (Integer) lastLevels.get(new Integer(lsid));

        // Items at depths 0, 0, 1, 0 go like this. The first takes its level's starting value as
        // it is. The second increments depth 0, and the third takes depth 1's starting value. The
        // fourth increments depth 0 again and resets depth 1 to 1.
        if (lastLevel != null && j <= lastLevel.intValue())
            levels[j].setStartAt(levels[j].getStartAt() + 1);

        for (int k=j+1;k < levels.length; ++k)
            if (levels[k] != null)
                levels[k].setStartAt(1);

        lastLevels.put(new Integer(lsid), new Integer(j));
    }

    // Each placeholder is replaced by its level's current startAt in this paragraph's number
    // format, and all other characters are copied. A two-level text with counters 2 and 3
    // therefore shows both numbers in that format.
    for (int k=0;k < numTextCharArr.length; ++k)
    {            
        char ch = numTextCharArr[k];

        if (ch < 9)
        {
            ListLevel levelTemp = listTables.getLevel(lsid,ch);
            int x = levelTemp.getStartAt();
            buf.append(NumeralFormat.format(x,level.getNumberFormat()));
        }
        else
            buf.append(ch);
    }
    
    buf.append(" ");
    
    return buf.toString();
}
}
