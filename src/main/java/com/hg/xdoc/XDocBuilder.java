/*
 * Swing component that wraps a tabbed document editor and exposes its tab, open, create, save,
 * print and run operations by index, path, XML string or XDoc. Getters wrap the document saved
 * from the current tab, and setXDoc sends a document back into the editor. Methods that take XML,
 * paths or printer names catch any Throwable and show it in an error dialog instead of throwing.
 */
package com.hg.xdoc;

import com.obdatix.doc.DocEditor;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

public class XDocBuilder extends JComponent
{
  private DocEditor editor;
  public static final String XDOC_TYPE_TEXT = "text";
  public static final String XDOC_TYPE_TABLE = "table";
  public static final String XDOC_TYPE_SLIDE = "slide";
  public static final String XDOC_TYPE_WEB = "web";

  public XDocBuilder()
  {
    SysMgr.init();
    this.editor = new DocEditor();
    this.editor.showFullScreenButton(true);
    setLayout(new BorderLayout());
    add(this.editor, "Center");
    setPreferredSize(new Dimension(200, 200));
  }

  public int getXDocCount() {
    return this.editor.getTabCount();
  }

  public int activeIndex() {
    return this.editor.getSelectedTabIndex();
  }

  public void activeXDoc(int index) {
    this.editor.selectTab(index);
  }

  public XDoc getXDoc() {
    return new XDoc(this.editor.getCurrentPanel()
      .saveDocument());
  }

  /**
   * Selecting the tab is a side effect: after this call, the given index stays the active
   * document.
   */
  public XDoc getXDoc(int index) {
    this.editor.selectTab(index);
    return new XDoc(this.editor.getCurrentPanel()
      .saveDocument());
  }

  public void setXDoc(XDoc doc) {
    this.editor.updateDocument(doc.getDoc());
  }

  public String getXml() {
    return getXDoc().toXml();
  }

  public void setXml(String xml)
  {
    try {
      setXDoc(new XDoc(xml));
    } catch (Throwable err) {
      ErrorDialog.show(this.editor, err);
    }
  }

  public void open()
  {
    this.editor.openFile(false);
  }

  public void open(XDoc doc) {
    this.editor.addDocument(doc.getDoc());
  }

  public void openXml(String xml) {
    try {
      open(new XDoc(xml));
    } catch (Throwable err) {
      ErrorDialog.show(this.editor, err);
    }
  }

  public void open(String path) {
    open(path, "");
  }

  public void open(String path, String format) {
    try {
      this.editor.openDocument(path, format);
    } catch (Throwable err) {
      ErrorDialog.show(this.editor, err);
    }
  }

  public void create(String type)
  {
    this.editor.newDocumentByView(type);
  }

  public void create()
  {
    this.editor.newDocument();
  }

  public void create(XDoc xDoc) {
    // The url is emptied before the document is added, so it carries no source location.
    xDoc.getDoc().url = "";
    this.editor.addDocument(xDoc.getDoc());
  }

  public void save() {
    this.editor.saveDocument(false);
  }

  public void save(String path, String format)
  {
    try {
      // Saves the current tab's document in the given format through XDocIO; errors go to the
      // dialog, not to the caller.
      XDocIO.write(getXDoc(), path, format);
    } catch (Throwable err) {
      ErrorDialog.show(this.editor, err);
    }
  }

  public void print()
  {
    this.editor.printDocument();
  }

  public void print(String printerName) {
    try {
      XDocIO.print(getXDoc(), printerName);
    } catch (Throwable err) {
      ErrorDialog.show(this.editor, err);
    }
  }

  public void run() {
    this.editor.showRunMode();
  }

  public void close()
  {
    this.editor.closeTab(true);
  }

  public void closeAll()
  {
    // The loop stops at one tab and the last close comes after it, so that final close still runs
    // when the loop body never does, for example with exactly one tab open.
    while (this.editor.getTabCount() > 1) {
      this.editor.closeTab(true);
    }
    this.editor.closeTab(true);
  }

  public void saveOption() {
    this.editor.saveSettings();
  }

  public void setLafVisible(boolean yes) {
    this.editor.initLookAndFeelBox(yes);
  }

  public void about() {
    this.editor.showAbout();
  }

  public static void main(String[] args) {
    // Running this class on its own starts the editor's own main with the same arguments.
    DocEditor.main(args);
  }
}
