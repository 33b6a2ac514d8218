/*
 * Holds shared document constants: one Graphics2D for off-screen drawing, names for alignment and
 * placement, file extensions without a leading dot, and two link target names.
 */
package com.obdatix.doc;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class DocConstants
{
   /**
    * Created once when the class loads, from a 10 by 10 RGB image that is never displayed, and
    * shared by every caller of this static field, so it gives a graphics context without any
    * window.
    */
   public static Graphics2D measureGraphics = (Graphics2D) (new BufferedImage(10, 10,
      BufferedImage.TYPE_INT_RGB)).getGraphics();

   public static final String LEFT = "left";
   public static final String RIGHT = "right";
   public static final String CENTER = "center";
   public static final String TOP = "top";
   public static final String BOTTOM = "bottom";
   public static final String EMBED = "embed";

   public static final String XDOC_EXT = "xdoc";
   public static final String ZIP_EXT = "zip";
   public static final String PPT_EXT = "ppt";
   public static final String XAML_EXT = "xaml";
   public static final String XLS_EXT = "xls";
   public static final String DOC_EXT = "doc";
   public static final String DOCX_EXT = "docx";
   public static final String EPUB_EXT = "epub";
   public static final String RTF_EXT = "rtf";
   public static final String HTM_EXT = "htm";
   public static final String MHT_EXT = "mht";
   public static final String TXT_EXT = "txt";
   public static final String CSV_EXT = "csv";
   public static final String DHTM_EXT = "dhtm";
   public static final String GIF_EXT = "gif";
   public static final String BMP_EXT = "bmp";
   public static final String JPG_EXT = "jpg";
   public static final String PNG_EXT = "png";
   public static final String PDF_EXT = "pdf";
   public static final String SVG_EXT = "svg";
   public static final String EMF_EXT = "emf";
   public static final String SWF_EXT = "swf";
   public static final String PS_EXT = "ps";
   public static final String PNT_EXT = "pnt";
   public static final String JAR_EXT = "jar";
   public static final String JPD_EXT = "jpd";

   /**
    * Target names start with two underscores, unlike the plain words above.
    */
   public static final String BLANK_TARGET = "__blank";
   public static final String TEMPLATE_TARGET = "__template";

   /**
    * Starts at -1 and, not being final, can be reassigned at run time.
    */
   public static int UNSET = -1;
}
