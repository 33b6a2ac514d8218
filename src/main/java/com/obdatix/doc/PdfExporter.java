/*
 * Renders an XDoc into a PDF stream through iText, writing one PDF page per document page and
 * painting it with a Graphics2D taken from the direct content. doc.print is set to a PrintState,
 * which gathers the hyperlinked shapes and form inputs met while each page is painted. After each
 * page, links become annotations on transparent images and inputs become AcroForm fields placed
 * over their areas. After the last page, any collected headings become the PDF bookmark tree. Any
 * exception is rethrown wrapped in HgException.
 */
package com.obdatix.doc;

import com.hg.swing.BaseShape;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.lowagie.text.Annotation;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAcroForm;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * <p>Title: XDOC Pdf导出器</p>
 *
 * 将一个Xdoc转换成pdf
 */

public class PdfExporter {


  public static void writePdf(XDoc doc, OutputStream fos) throws HgException {
    try{
      PrintState s = new PrintState(doc);
      doc.print = s;
      PageSetup ps = doc.getPaper();
      // Zero margins, so the page area is the whole scaled paper size and drawing coordinates
      // start at the page corner.
      Document document = new Document(new Rectangle(0,0,ps.getScaledWidth(),ps.getScaledHeight()), 0, 0, 0, 0);

      PdfWriter writer = PdfWriter.getInstance(document,fos);
      document.addAuthor(doc.getMeta("author"));
      document.addSubject(doc.getMeta("description"));
      document.addTitle(doc.getMeta("title"));
      document.addCreator("XDOC 8.3.5");

      document.open();

      PdfContentByte cb = writer.getDirectContent();
      // Emptied before any page is painted; it is read again at the end to build the outline.
      doc.heads.clear();

      // Built lazily on the first link and then reused for every later link on every page.
      byte[] blImg = (byte[]) null;


      // With zero pages, one blank page is still written, so the document is not closed without
      // pages.
      if (doc.pageCount > 0) {
        for (int p = 0; p < doc.pageCount; p++) {
          document.newPage();

          Graphics2D g =
              cb.createGraphicsShapes(ps.getScaledWidth(),ps.getScaledHeight());
          // Cleared before each page is printed, so the links and fields handled below come only
          // from page p.
          s.hrefs.clear();
          s.toolTips.clear();
          s.inputs.clear();

          s.print(g, null, p);

          for (int i = 0; i < s.hrefs.size(); i++) {
            BaseShape shp = s.hrefs.get(i);
            java.awt.Rectangle r = shp.shape.getBounds();
            if (blImg == null) {
              // transparent 1x1 image used to carry the link annotation
              BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
              ByteArrayOutputStream bufstream = new ByteArrayOutputStream();
              ImageIO.write(bi, "png", bufstream);
              blImg = bufstream.toByteArray();
            }
            Image img = Image.getInstance(blImg);
            img.setAnnotation(new Annotation(0, 0, r.width, r.height,shp.text));
            // AWT y grows downward and PDF y grows upward, so y is flipped: with ps.height 842,
            // r.y 100 and r.height 20, the image's lower edge sits at 722; the matrix scales the
            // 1x1 image to r.width by r.height.
            cb.addImage(img, r.width, 0, 0, r.height, r.x, ps.height - r.y -
                        r.height);

          }
          PdfAcroForm form = writer.getAcroForm();

          BaseFont font = BaseFont.createFont();
          for (int i = 0; i < s.inputs.size(); i++) {
            MappedShape shp = s.inputs.get(i);
            java.awt.Rectangle r = shp.shape.getBounds();
            // Blanks the input's area on the page graphics before the form field is placed on top
            // of it.
            g.setColor(Color.WHITE);
            g.fillRect(r.x, r.y, r.width, r.height);
            com.lowagie.text.Rectangle r0 = new com.lowagie.text.Rectangle(0,
                    0);
            // Each edge is mirrored on its own: with ps.height 842, r.y 100 and r.height 20, top
            // becomes 722 and bottom 742.
            r0.setTop(ps.height - r.y - r.height);
            r0.setLeft(r.x);

            r0.setBottom(ps.height - r.y);
            r0.setRight(r.x + r.width);
            String val = AttrUtil.getString(shp.attributes, "value");
            if (shp.label.equals("button")) {
              // The first option line decides the button type: "act:reset" makes a reset button,
              // and any other value is passed as the post target of an HTML post button.
              String[] options = AttrUtil.getString(shp.attributes, "option").split("\n");
              if(options.length >0){
                if(options[0].equals("act:reset")){
                  form.addResetButton(shp.text, val, val, font, 12,
                                      r0.getLeft(), r0.getTop(),
                                      r0.getRight(), r0.getBottom());
                }else{
                  form.addHtmlPostButton(shp.text, val, val,options.length>0?options[0]:"", font, 12,
                                        r0.getLeft(), r0.getTop(),
                                        r0.getRight(), r0.getBottom());
                }
              }
            }
            else if (shp.label.equals("combo") || shp.label.equals("select") ||
                    shp.label.equals("radio") || shp.label.equals("check") ||
                    shp.label.equals("list")) {
              String[] options = AttrUtil.getString(shp.attributes, "option").split("\n");
              String[][] options1 = new String[options.length][2];
              for (int j = 0; j < options1.length; j++) {
                // Each option line is split at commas into a pair from its first two pieces, so
                // "a,b,c" gives "a" and "b"; a line without a comma fills both entries with
                // itself.
                if (options[j].indexOf(",") >= 0) {
                  options1[j][0] = options[j].split(",", -1)[0];
                  options1[j][1] = options[j].split(",", -1)[1];
                }
                else {
                  options1[j][0] = options[j];
                  options1[j][1] = options[j];

                }
              }
              // "list" and "check" become select lists; "combo", "select" and "radio" become combo
              // boxes, editable only for "combo".
              if (shp.label.equals("list") || shp.label.equals("check")) {
                form.addSelectList(shp.text, options1, val, font,
                                   12,
                                   r0.getLeft(), r0.getTop(), r0.getRight(),
                                   r0.getBottom());

              }
              else {
                form.addComboBox(shp.text, options1, val,
                                 shp.label.equals(
                                     "combo"), font,
                                 12,
                                 r0.getLeft(), r0.getTop(), r0.getRight(),
                                 r0.getBottom());
              }

            }
            else if (shp.label.equals("hidden")) {
              form.addHiddenField(shp.text, val);
            }
            else if (shp.label.equals("password")) {
              form.addSingleLinePasswordField(shp.text, val, font, 12,
                                              r0.getLeft(), r0.getTop(),
                                              r0.getRight(), r0.getBottom());
            }
            else if (shp.label.equals("textarea")) {
              form.addMultiLineTextField(shp.text, val, font, 12,
                                         r0.getLeft(), r0.getTop(),
                                         r0.getRight(), r0.getBottom());
            }
            else {
              // Any other label, including an unknown one, becomes a single-line text field.
              form.addSingleLineTextField(shp.text, val, font, 12,
                                          r0.getLeft(), r0.getTop(),
                                          r0.getRight(), r0.getBottom());
            }
          }

          g.dispose();
        }
      } 
      else {
        document.newPage();
        Graphics2D g =
                cb.createGraphicsShapes(ps.getScaledWidth(),ps.getScaledHeight());
        g.dispose();
      }

      // The outline is built only when headings were collected.
      if(doc.heads!=null && doc.heads.size()>0){
        DocLoader.buildOutline(doc);
        addOutlines(cb.getRootOutline(),doc.heads,writer,ps.getScaledHeight());
      }
      document.close();
    }
    catch (Exception e) {
      throw new HgException(e);
    }
  }

  /**
   * Recurses through the heading tree, adding one bookmark per heading under its parent. Heading
   * pages are zero-based, so one is added for gotoLocalPage, and y is flipped against height: a
   * heading at y 50 on a page of height 842 targets 792.
   */
  private static void addOutlines(PdfOutline parent, ArrayList field,PdfWriter writer,int height){
    for(int i=0;i<field.size();i++){
      Heading node = (Heading)field.get(i);
      PdfOutline ol = new PdfOutline(parent,PdfAction.gotoLocalPage(node.page+1,
                                                                    new PdfDestination(PdfDestination.XYZ, node.x,height - node.y,0),writer),node.getTitle());
      if(node.children != null){
        addOutlines(ol,node.children,writer,height); 
      }
    }
  }




}
