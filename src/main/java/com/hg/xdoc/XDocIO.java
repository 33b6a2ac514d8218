/*
 * Static entry points for loading and saving documents. read builds an XDoc from a file path,
 * stream or reader, and write sends one to a file, stream or writer, optionally in a named format
 * and with extra parameters; convert chains the two. Path-based calls go through the engine's load
 * and save, while stream and writer calls without a format use the XML form. The static
 * initializer runs SysMgr.init when the class loads, so any call here first sets up the system.
 * main converts the file named by its first argument into the file named by its second.
 */
package com.hg.xdoc;

import com.obdatix.doc.Control;
import com.obdatix.doc.DocEngine;
import com.obdatix.doc.DocIO;
import com.obdatix.doc.DocLoader;
import com.obdatix.doc.DocNode;
import com.obdatix.doc.FormatConfig;
import com.obdatix.doc.XmlWriter;
import com.talvezo.util.SysMgr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class XDocIO
{
  public static final String READ_FORMAT_XDOC = "xdoc";
  public static final String READ_FORMAT_TXT = "txt";
  public static final String READ_FORMAT_HTM = "htm";
  public static final String READ_FORMAT_RTF = "rtf";
  public static final String READ_FORMAT_DOC = "doc";
  public static final String READ_FORMAT_DOCX = "docx";
  public static final String READ_FORMAT_EPUB = "epub";
  public static final String READ_FORMAT_PPT = "ppt";
  public static final String READ_FORMAT_PPTX = "pptx";
  public static final String READ_FORMAT_XLS = "xls";
  public static final String READ_FORMAT_XLSX = "xlsx";
  public static final String READ_FORMAT_PDF = "pdf";
  public static final String READ_FORMAT_ZIP = "zip";
  public static final String READ_FORMAT_JPD = "jpd";
  public static final String READ_FORMAT_CSV = "csv";
  public static final String READ_PARAM_FIRST_PAGE = "firstPage";
  public static final String WRITE_FORMAT_XDOC = "xdoc";
  public static final String WRITE_FORMAT_ZIP = "zip";
  public static final String WRITE_FORMAT_PPT = "ppt";
  public static final String WRITE_FORMAT_XAML = "xaml";
  public static final String WRITE_FORMAT_XLS = "xls";
  public static final String WRITE_FORMAT_DOC = "doc";
  public static final String WRITE_FORMAT_DOCX = "docx";
  public static final String WRITE_FORMAT_EPUB = "epub";
  public static final String WRITE_FORMAT_RTF = "rtf";
  public static final String WRITE_FORMAT_JAR = "jar";
  public static final String WRITE_FORMAT_JPD = "jpd";
  public static final String WRITE_FORMAT_HTML = "html";
  public static final String WRITE_FORMAT_MHT = "mht";
  public static final String WRITE_FORMAT_CSV = "csv";
  public static final String WRITE_FORMAT_TXT = "txt";
  public static final String WRITE_FORMAT_DHTM = "dhtm";
  public static final String WRITE_FORMAT_GIF = "gif";
  public static final String WRITE_FORMAT_BMP = "bmp";
  public static final String WRITE_FORMAT_JPG = "jpg";
  public static final String WRITE_FORMAT_PNG = "png";
  public static final String WRITE_FORMAT_PDF = "pdf";
  public static final String WRITE_FORMAT_SVG = "svg";
  public static final String WRITE_FORMAT_EMF = "emf";
  public static final String WRITE_FORMAT_SWF = "swf";
  public static final String WRITE_FORMAT_EPS = "eps";

  public static XDoc read(File file)
    throws Exception
  {
    // Delegates to the path form, so a File gets the same two-step format detection.
    return read(file.getPath());
  }

  public static XDoc read(String path) throws Exception
  {
    // Tries an empty format first. If that throws for any reason, the exception is dropped and the
    // load is retried with the format DocLoader detects from the path, and any exception from that
    // retry reaches the caller.
    try {
      return read(path, "");
    } catch (Exception e) {
    }
    return read(path, DocLoader.detectFormat(path));
  }

  public static XDoc read(String path, String format)
    throws Exception
  {
    com.obdatix.doc.XDoc doc = DocIO.load(path, format);
    // Keeps a source URL the loader already set and otherwise records the path; for example,
    // reading docs/a.docx with no url set gives url docs/a.docx.
    if (doc.url == null || doc.url.length() == 0)
      doc.url = path;
    return new XDoc(doc);
  }

  public static XDoc read(Reader r) throws Exception {
    return new XDoc(XmlWriter.parse(r));
  }

  /**
   * Without a format, the stream is parsed as document XML.
   */
  public static XDoc read(InputStream is) throws Exception {
    return new XDoc(XmlWriter.parse(is));
  }

  public static XDoc read(InputStream is, String format) throws Exception {
    return new XDoc(DocIO.load(is, format));
  }

  public static XDoc read(InputStream is, String format, Map localData) throws Exception {
    return new XDoc(DocIO.load(is, format, "", localData));
  }

  public static void write(XDoc doc, File file) throws Exception {
    DocIO.save(doc.getDoc(), file.getPath());
  }

  public static void write(XDoc doc, String path)
    throws Exception
  {
    DocIO.save(doc.getDoc(), path);
  }

  public static void write(XDoc doc, OutputStream os)
    throws Exception
  {
    // Writes the document's XML form; no format conversion happens on this path.
    XmlWriter.writeTo(doc.getDoc(), os);
  }

  public static void write(XDoc doc, Writer writer)
    throws Exception
  {
    XmlWriter.writeTo(doc.getDoc(), writer);
  }

  public static void write(XDoc doc, String path, String format) throws Exception
  {
    DocIO.save(doc.getDoc(), path, format);
  }

  public static void write(XDoc doc, OutputStream os, String format) throws Exception {
    // Stream output in a named format goes through writeFormat, while path output goes through
    // save.
    DocIO.writeFormat(doc.getDoc(), os, format);
  }

  public static void write(XDoc doc, String path, String format, Map params) throws Exception {
    DocIO.save(doc.getDoc(), path, format, params);
  }

  public static void write(XDoc doc, OutputStream os, String format, Map params) throws Exception {
    DocIO.writeFormat(doc.getDoc(), os, format, params);
  }

  public static void convert(String inPath, String outPath)
    throws Exception
  {
    // Reads with the fallback detection of read(String) and saves through the two-argument save on
    // outPath.
    write(read(inPath), outPath);
  }

  public static void print(XDoc doc, String printerName) throws Exception {
    DocEngine.printDoc(doc.getDoc(), printerName);
  }

  public static void setXFormat(String url) {
    FormatConfig.setXFormatPath(url);
  }

  public static BufferedImage toImg(String svgDoc) throws Exception {
    Document doc = DocumentHelper.parseText(svgDoc);
    // The SVG text is parsed with dom4j, and its root becomes a node of a new empty document.
    DocNode ele = XmlWriter.fromElement(new com.obdatix.doc.XDoc(), doc.getRootElement());

    if ((ele instanceof Control)) {
      return Control.toImage((Control)ele);
    }
    // Any root that is not a Control yields a 1 by 1 TYPE_INT_RGB image instead of an error.
    return new BufferedImage(1, 1, 1);
  }

  /** The document as format plug-ins (WriteableFormat) see it. */
  public static XDoc toFormatData(com.obdatix.doc.XDoc doc) {
    return new XDoc(doc);
  }

  /** The document a format plug-in (ReadableFormat) read. */
  public static com.obdatix.doc.XDoc readFormat(XDoc doc) {
    return doc.getDoc();
  }

  public static void main(String[] args) {
    // With fewer than two arguments, main does nothing; errors are printed, not rethrown.
    if (args.length > 1)
      try {
        write(read(args[0]), new File(args[1]));
      } catch (Exception err) {
        err.printStackTrace();
      }
  }

  static
  {
    SysMgr.init();
  }
}
