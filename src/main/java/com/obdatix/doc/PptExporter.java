/*
 * Exports each page of the document as one slide using Apache POI HSLF. The slide size comes from
 * the paper. For each page, exportSlides adds the background layer, the text lines from
 * getPageLines, the shapes of the page frame in pages, and the foreground layer, in that stacking
 * order. addTextShape may paint an element into a PNG picture through addImageShape, graphicsFor
 * and addImageToShow, then adds a text box and recurses into nested elements. Positions stay in
 * document units plus offsets until doc.intScale converts each anchor.
 */
package com.obdatix.doc;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.model.Line;
import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PptExporter extends com.obdatix.doc.PrintState{
    /**
     * Created on first use on a 200 by 200 RGB image and reused for every text measurement.
     */
    private Graphics2D scratchGraphics;

    public PptExporter(com.obdatix.doc.XDoc doc){
        super(doc);
    }

    private Graphics2D getScratchGraphics(){
        if(scratchGraphics == null){
            BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            scratchGraphics = bi.createGraphics();
        }
        return scratchGraphics;
    }

    /**
     * The whole show is built in memory and written to os only after the last page, so an
     * exception on any page writes nothing. The page size is the paper width and height as given,
     * not passed through intScale.
     */
    public void exportSlides(OutputStream os) throws Exception{
        SlideShow slideShow = new SlideShow();
        slideShow.setPageSize(new Dimension(doc.getPaper().getWidth(), doc.getPaper().getHeight()));

        com.obdatix.doc.TextLine tl;
        com.obdatix.doc.Paragraph2 para;
        com.obdatix.doc.Element2 ec;
        com.obdatix.doc.Element2 fc;
        Object obj;
        Slide slide;
        // Both layers sit at the slide origin and are added with zero offsets, so the paper
        // margins never shift them.
        doc.backRect.x = 0;
        doc.backRect.y = 0;
        doc.frontRect.x = 0;
        doc.frontRect.y = 0;

        for(int i = 0; i < doc.pageCount; i++){
            // The view fields are set before any shape of the page is built, because each shape's
            // text is expanded against doc as it is added.
            doc.viewPageNo = i + 1;
            // the page count and heading the header shows, as PrintState.print sets them
            doc.viewPageCount = doc.pageCount;
            doc.viewHeading = headingOf(i);
            slide = slideShow.createSlide();

            addTextShape(slideShow, slide, doc.backRect, 0, 0);

            // fc is the page frame. Its box width and align place the lines below, and its own
            // shapes follow the lines.
            fc = (com.obdatix.doc.Element2)pages.get(i);

            int textX;
            Rectangle2D r2;
            int textY = 0;
            ArrayList textList;
            ArrayList lineList = getPageLines(i);
            for(int j = 0; j < lineList.size(); j++){
                tl = (com.obdatix.doc.TextLine)lineList.get(j);
                // Line positions are in unscaled units; addTextShape scales them with intScale.
                // A centred or right-aligned line starts where Element2.paintShape draws it.
                String align = tl.align.length() > 0 ? tl.align : fc.align;
                // room is the frame's unused width. A 500-wide box and a 300-wide line give room
                // 200, so a centred line starts at tl.x + 100, a right-aligned line at tl.x + 200,
                // and any other align at tl.x.
                int room = fc.getBoxBounds().width - tl.width;
                textX = tl.x + (align.equals("center") ? room / 2 : align.equals("right") ? room : 0);
                for(int k = 0; k < tl.items.size(); k++){
                    Object lineItem = tl.items.get(k);
                    if(lineItem instanceof com.obdatix.doc.TextElement){
                        com.obdatix.doc.TextElement element = (com.obdatix.doc.TextElement)lineItem;
                        // Each text run gets its own wrapper Element2 named "$txt$" that holds one
                        // new paragraph. The box is 1.2 times the measured width, but textX
                        // advances by the measured width only: a run 50 wide gets a box 60 wide,
                        // and the next item starts 50 further on.
                        r2 = element.measure(getScratchGraphics());
                        ec = new com.obdatix.doc.Element2(doc);
                        ec.x = textX;
                        ec.y = tl.y;
                        ec.width = (int)(r2.getWidth() * 1.2);
                        ec.height = (int)r2.getHeight();
                        ec.lineColor = null;
                        ec.name = "$txt$";
                        ec.fillColor = element.backColor;

                        para = new com.obdatix.doc.Paragraph2(doc);
                        ec.children.add(para);
                        para.children.add(element);
                        textX += r2.getWidth();
                        addTextShape(slideShow, slide, ec, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                    }
                    else if(lineItem instanceof com.obdatix.doc.Element2){
                        // Inline elements are moved in place. Their own x and y are overwritten
                        // with the line position, so the element objects are changed by the
                        // export.
                        ec = (com.obdatix.doc.Element2)lineItem;
                        ec.x = textX;
                        ec.y = tl.y;
                        textX += ec.width;
                        addTextShape(slideShow, slide, ec, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                    }
                }
            }
            // Shapes are tested as QueryItem, then LineElement, then Element2. Anything else is
            // skipped.
            textList = fc.getShapes();
            for(int j = 0; j < textList.size(); j++){
                obj = textList.get(j);
                if(obj instanceof com.obdatix.doc.QueryItem)
                    addTableShape(slideShow, slide, (com.obdatix.doc.QueryItem)obj, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                else if(obj instanceof com.obdatix.doc.LineElement)
                    addLineShape(slide, (com.obdatix.doc.LineElement)obj, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
                else if(obj instanceof com.obdatix.doc.Element2)
                    addTextShape(slideShow, slide, (com.obdatix.doc.Element2)obj, doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
            }

            addTextShape(slideShow, slide, doc.frontRect, 0, 0);
        }
        slideShow.write(os);
    }

    /**
     * Paints pc into an ARGB image one pixel larger than its scaled size and anchors a picture at
     * the scaled bounds. An ImageElement with an empty src is painted but never added.
     */
    private void addImageShape(SlideShow slideShow, Object master, Element2 pc, int offsetX, int offsetY) throws Exception{
        // The bitmap is the scaled size plus one pixel each way: a scaled 100 by 40 element gives
        // a 101 by 41 image.
        BufferedImage bi = new BufferedImage(doc.intScale(pc.width) + 1, doc.intScale(pc.height) + 1, BufferedImage.TYPE_INT_ARGB);
        boolean add = true;
        if(pc instanceof com.obdatix.doc.ImageElement){
            ((com.obdatix.doc.ImageElement)pc).paint(graphicsFor(bi, pc));
            if(((com.obdatix.doc.ImageElement)pc).src.length() == 0)
                add = false;
        }
        else if(pc instanceof com.obdatix.doc.ExtEleElement){
            ((com.obdatix.doc.ExtEleElement)pc).paint(graphicsFor(bi, pc));
        }
        else{
            pc.paint(graphicsFor(bi, pc));
        }
        if(add){
            Picture pic = new Picture(addImageToShow(slideShow, bi));
            // The anchor is the same scaled rectangle that addTextShape gives the text box, so a
            // box layered over the picture lines up with it. A master that is neither a Slide nor
            // a SlideMaster receives nothing.
            pic.setAnchor(new Rectangle(doc.intScale(pc.x + offsetX), doc.intScale(pc.y + offsetY), doc.intScale(pc.width), doc.intScale(pc.height)));
            if(master instanceof Slide)
                ((Slide)master).addShape(pic);
            else if(master instanceof SlideMaster)
                ((SlideMaster)master).addShape(pic);
        }
    }

    /**
     * A graphics on bi that paints pc (which paints at its own position) at the image's origin,
     * at the document's scale.
     */
    private Graphics2D graphicsFor(BufferedImage bi, Element2 pc){
        Graphics2D g = bi.createGraphics();
        // Scaling comes before translating, so the translation is in document units. For example,
        // an element at x 40 drawn at scale 2 lands at image x (40 - 40) * 2 = 0.
        g.scale(doc.scale, doc.scale);
        g.translate(-pc.x, -pc.y);
        return g;
    }

    private int addImageToShow(SlideShow slideShow, BufferedImage bi) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", bos);
        byte[] by = bos.toByteArray();
        return slideShow.addPicture(by, Picture.PNG);
    }

    /**
     * Elements that need rendering (images, charts, barcodes, patterned fills, links, alt text)
     * get a picture first. Without a fill image, a text box is then layered on top, with its fill
     * and line left unset so the picture stays visible.
     */
    private void addTextShape(SlideShow slideShow, Object master, Element2 pc, int offsetX, int offsetY) throws Exception{
        // gif is true once a picture has been added. It also keeps dashing and line width off the
        // text box.
        boolean gif = false;
        // A plain solid fill needs no picture and is left to the text box. A gradient counts only
        // together with a fill colour.
        if(pc instanceof com.obdatix.doc.ImageElement || pc instanceof com.obdatix.doc.ChartElement || pc instanceof com.obdatix.doc.ExtEleElement || pc instanceof com.obdatix.doc.ForData || pc instanceof PolygonModel || pc instanceof PathElement2 || pc instanceof com.obdatix.doc.EleBarcode || pc.fillImage.length() > 0 || (pc.fillColor != null && pc.gradient != 0) || pc.href.length() > 0 || pc.tooltip.length() > 0){
            addImageShape(slideShow, master, pc, offsetX, offsetY);
            gif = true;
        }
        // Elements with a fill image end after the picture.
        if(pc.fillImage.length() == 0){
            // An ellipse takes priority over roundness. With neither, the box keeps its default
            // shape.
            TextBox txtBox = new TextBox();
            if(pc instanceof com.obdatix.doc.EllipseElement)
                txtBox.setShapeType(3);     //2=rounded rectangle, 3=ellipse
            else if(pc.roundness > 0)
                txtBox.setShapeType(2);
            if(master instanceof Slide)
                ((Slide)master).addShape(txtBox);
            else if(master instanceof SlideMaster)
                ((SlideMaster)master).addShape(txtBox);
                
            if(!gif){
                // Only a solid fill (no gradient) is applied here. Gradient fills are already
                // rendered into the picture.
                if(pc.fillColor != null && pc.gradient == 0)
                    txtBox.setFillColor(pc.fillColor);
                
                if(pc.lineColor != null)
                    txtBox.setLineColor(pc.lineColor);
                
                // Every dashStyle except "0" gives the same dashing; the particular style is not
                // carried over.
                if(!pc.dashStyle.equals("0"))
                    txtBox.setLineDashing(4);
                
                txtBox.setLineWidth(pc.lineWidth);
            }
            if(pc.name.equals("$txt$"))
                txtBox.setWordWrap(2);
            txtBox.setEscherProperty((short)191, 1);
            // a box that shows nothing (the empty front layer) is left without a place, not laid over the slide
            if(pc.children.size() > 0 || pc.fillColor != null || pc.lineColor != null)
                txtBox.setAnchor(new Rectangle(doc.intScale(pc.x + offsetX), doc.intScale(pc.y + offsetY), doc.intScale(pc.width), doc.intScale(pc.height)));
            // The whole box uses a single run style, taken from the first text of the first
            // paragraph, or from a default TextElement.
            if(pc.children.size() > 0){
                TextElement tElement;
                Paragraph2 para = null;
                // For example, a box whose first child is a nested Element2 is styled from a
                // freshly made default TextElement.
                if(pc.children.size() > 0 && pc.children.get(0) instanceof Paragraph2)
                    para = (Paragraph2)pc.children.get(0);
                if(para != null && para.children.size() > 0 && para.children.get(0) instanceof TextElement)
                    tElement = (TextElement)para.children.get(0);
                else
                    tElement = new TextElement(pc.doc);
                RichTextRun rtr = txtBox.getTextRun().getRichTextRuns()[0];
                // The font size is reduced by 2 before scaling, so a 12-point font becomes
                // doc.intScale(10).
                rtr.setFontSize(doc.intScale(tElement.font.getSize() - 2));
                // A name longer than 32 characters is not set, and the run keeps its default font.
                if(tElement.font.getName().length() <= 32)
                    rtr.setFontName(tElement.font.getName());
                rtr.setBold(tElement.font.isBold());
                rtr.setItalic(tElement.font.isItalic());
                rtr.setUnderlined(tElement.underline > 0);
                rtr.setStrikethrough(tElement.strikethrough);
                if(tElement.fontColor != null)
                    rtr.setFontColor(tElement.fontColor);
                DocNode obj;
                StringBuffer sb = new StringBuffer();
                // Paragraph texts are joined with CRLF after page-token expansion. Nested lines
                // and elements become separate shapes, offset by this box's position plus the
                // incoming offset, so positions add up down the nesting. They are added after this
                // box and lie above it.
                for(int i = 0; i < pc.children.size(); i++){
                    obj = (DocNode)pc.children.get(i);
                    if(obj instanceof com.obdatix.doc.Paragraph2){
                        if(sb.length() > 0)
                            sb.append("\r\n");
                        sb.append(DocEngine.expandPageTokens(((Paragraph2) obj).getText(), doc));
                    }
                    else if(obj instanceof com.obdatix.doc.LineElement)
                        addLineShape(master, (com.obdatix.doc.LineElement)obj, pc.x + offsetX, pc.y + offsetY);
                    else if(obj instanceof Element2)
                        addTextShape(slideShow, master, (Element2)obj, pc.x + offsetX, pc.y + offsetY);
                }
                // Alignment is read from the first paragraph only and set on the single run, so it
                // applies to every paragraph.
                if(para != null){
                    if(para.align.equals("center"))
                        rtr.setAlignment(TextBox.AlignCenter);
                    else if(para.align.equals("right"))
                        rtr.setAlignment(TextBox.AlignRight);
                }
                txtBox.setText(sb.toString());
            }
        }
    }

    /**
     * Only the offset goes through doc.intScale. The rectangle from LineElement.boundsOf is
     * shifted by it and is not scaled again here.
     */
    private void addLineShape(Object master, com.obdatix.doc.LineElement le, int offsetX, int offsetY){
        Rectangle r = com.obdatix.doc.LineElement.boundsOf(le);
        r.setLocation((int)(r.getX() + doc.intScale(offsetX)), (int)(r.getY() + doc.intScale(offsetY)));
        Line line = new Line();
        line.setAnchor(r);
        line.setLineColor(le.lineColor);
        if(!le.dashStyle.equals("0"))
            line.setLineDashing(4);
        line.setLineWidth(le.lineWidth);
        if(master instanceof Slide)
            ((Slide)master).addShape(line);
        else if(master instanceof SlideMaster)
            ((SlideMaster)master).addShape(line);
    }
    
    /**
     * The strings are comma-separated integers, so "20,30,40" gives rows {20, 30, 40}. An entry
     * with spaces throws NumberFormatException. An empty string splits into one empty entry, which
     * also throws.
     */
    private void addTableShape(SlideShow slideShow, Object master, QueryItem tp, int offsetX, int offsetY) throws Exception{
        int tpx = offsetX + tp.x;
        int tpy = offsetY + tp.y;
        String[] sRows = tp.rowHeights.split(",");
        String[] sCols = tp.columnWidths.split(",");
        int[] rows = new int[sRows.length];
        int[] cols = new int[sCols.length];
        for(int i = 0; i < rows.length; i++)
            rows[i] = Integer.parseInt(sRows[i]);
        for(int i = 0; i < cols.length; i++)
            cols[i] = Integer.parseInt(sCols[i]);
        TableCell2 cell;
        TableCell2[][] cells = new TableCell2[rows.length][cols.length];
        int y = 0;
        // Every child must be a TableCell2, or the cast throws. Cells beyond the grid are dropped,
        // and a later cell at the same row and col replaces an earlier one.
        for(int i = 0; i < tp.children.size(); i++){
            cell = (TableCell2)tp.children.get(i);
            if(cell.row < rows.length && cell.col < cols.length)
                cells[cell.row][cell.col] = cell;
        }
        Rectangle r;
        for(int i = 0; i < rows.length; i++){
            for(int j = 0; j < cols.length; j++){
                // The computed bounds, relative to the table, are written into the cell itself.
                // The cell then goes to addTextShape with the table position plus offset, and that
                // sum is scaled there.
                if(cells[i][j] != null){
                    r = computeCellBounds(rows, cols, cells, i, j);
                    cells[i][j].x = r.x;
                    cells[i][j].y = r.y;
                    cells[i][j].width = r.width;
                    cells[i][j].height = r.height;
                    addTextShape(slideShow, master, cells[i][j], tpx, tpy);
                }
            }
            y += doc.intScale(rows[i]);
            
        }
    }

    /**
     * x and y sum the columns and rows before the cell, and width and height sum the spanned ones,
     * ignoring any span past the grid. For example, rows 20,30,40 and a cell at row 1 with rowSpan
     * 3 give y = 20 and height = 30 + 40 = 70.
     */
    private Rectangle computeCellBounds(int[] rows, int[] cols, TableCell2[][] cells, int row, int col){
        Rectangle r = new Rectangle();
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        for(int i = 0; i < row; i++)
            y += rows[i];
        for(int i = 0; i < col; i++)
            x += cols[i];
        for(int i = 0; i < cells[row][col].rowSpan; i++){
            if(row + i < rows.length)
                h += rows[row + i];
        }
        for(int i = 0; i < cells[row][col].colSpan; i++){
            if(col + i < cols.length)
                w += cols[col + i];
        }
        r.setFrame(x, y, w, h);
        return r;
    }
}
