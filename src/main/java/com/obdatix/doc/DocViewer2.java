/*
 * Lays out an XDoc into the pages of a Jpd and shows the result in an embedded JpdViewer; it also
 * prints by passing calls to a PrintState. setDocument points the document at a new PrintState and
 * sets its scale to 1.0, then prints each page into the state's shape lists. It copies those
 * shapes onto the page, and adds the collected headings after the page loop. The finally block
 * then restores the scale and clears document.print. setDocument must run before print, because
 * printer is only assigned there.
 */
package com.obdatix.doc;

import com.hg.jpd.JpdPage;
import com.hg.jpd.Jpd;
import com.hg.jpd.JpdViewer;
import com.hg.swing.BaseShape;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;

import javax.swing.JComponent;

public class DocViewer2 extends JComponent implements Printable {
  private XDoc document;
  private PrintState printer;
  private JpdViewer viewer;

  public DocViewer2() {
    this.setLayout(new BorderLayout());
  }

  public void setPaper(PageSetup paper) {
  }

  public void setScale(double scale) {
  }

  public void setDocument(XDoc document) {
    this.document = document;
    printer = new PrintState(document);
    PageSetup paper = document.getPaper();
    Jpd jpd = new Jpd(paper.width, paper.height);
    jpd.setEmbedFont(DocExporter2.embedFont);
    jpd.setTitle(document.getMeta("title"));
    jpd.setAuthor(document.getMeta("author"));
    jpd.setOrganization(document.getMeta("organization"));
    jpd.setDescription(document.getMeta("description"));
    jpd.setThumb(document.getThumb());
    // document.print refers to this PrintState only while layout runs; the finally block sets it
    // back to null.
    document.print = printer;
    double scale = document.scale;
    // Layout runs at scale 1.0; if print had left the scale at 0.75, the finally block restores
    // 0.75.
    document.scale = 1.0;
    try {
      jpd.setBack(printer.getBack());
      // The list is cleared before the page loop, so the headings added below are only those put
      // into it during this layout.
      document.heads.clear();
      JpdPage jpdPage;
      for (int i = 0; i < printer.getPageCount(); i++) {
        jpdPage = (JpdPage) jpd.addPage();
        // The three lists are cleared for each page, so each page gets only its own items,
        // overlays and map areas.
        printer.pageShapes.clear();
        printer.overlayShapes.clear();
        printer.mappedShapes.clear();
        printer.print(jpdPage, null, i);
        for (int q = 0; q < printer.pageShapes.size(); q++) {
          BaseShape shape = printer.pageShapes.get(q);
          jpdPage.addItem(shape.content, shape.bounds);
        }
        for (int q = 0; q < printer.overlayShapes.size(); q++) {
          BaseShape shape = printer.overlayShapes.get(q);
          jpdPage.addOverlay(shape.content, shape.bounds);
        }
        for (int q = 0; q < printer.mappedShapes.size(); q++) {
          MappedShape mapped = printer.mappedShapes.get(q);
          // The area must be a Rectangle; any other type throws, and the catch below wraps that.
          jpdPage.addMapArea(mapped.content, (Rectangle) mapped.area, mapped.label, mapped.attributes);
        }
        jpdPage.dispose();
      }
      for (int i = 0; i < document.heads.size(); i++) {
        Heading heading = document.heads.get(i);
        jpd.addHeading(heading.level, heading.title, heading.page, heading.x, heading.y);
      }
    } catch (Exception e) {
      // Any layout failure becomes an IllegalStateException, and the finally block still restores
      // the scale and print.
      throw new IllegalStateException("Document layout failed", e);
    } finally {
      document.scale = scale;
      document.print = null;
    }
    try {
      jpd.close();
    } catch (IOException e1) {
      throw new IllegalStateException("Document could not be closed", e1);
    }
    if (viewer == null) {
      // The viewer is built on the first call only, with a writeState that does nothing and with
      // open, save and print turned off; later calls reuse it.
      viewer = new JpdViewer() {
        public void writeState() {
        }
      };
      viewer.setOpenEnable(false);
      viewer.setSaveEnable(false);
      viewer.setPrintEnable(false);
      this.add(viewer, BorderLayout.CENTER);
    }
    jpd.setViewer(viewer);
  }

  public XDoc getDocument() {
    return document;
  }

  public void setPageSize(Paragraph2 size) {
  }

  public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
    // The scale is set to 0.75 and left there; a later setDocument saves and restores it around
    // layout.
    document.scale = 0.75;
    return printer.print(graphics, format, pageIndex);
  }

}
