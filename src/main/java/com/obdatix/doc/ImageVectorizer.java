/*
 * Turns a raster image into one path string: vectorizeImage flattens the image to opaque RGB,
 * writes it as a bitmap into the temp directory, runs an external r2v.exe tool on it, reads
 * img.svg from the same directory and passes each path's d attribute through normalizePath.
 * normalizePath splits the path data into tokens and hands each finished command to
 * appendPathSegment, which shares a mutable current point and number list with it across calls.
 * isVectorizerAvailable reports whether the bitmap writer and the Windows host that vectorizeImage
 * needs are present.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;
import com.talvezo.util.StreamCopier;
import com.talvezo.util.XmlUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dom4j.Element;

/**
 * Converts a RasterImage to VectorImage
 */
public class ImageVectorizer {
    /**
     * Normalize vector path: scale coordinates by 1/10, flip the y axis and
     * convert relative paths to absolute
     * @param path String
     * @return String
     */
    public static String normalizePath(String path) {
        // num collects the integers of the command being read; pt is the running current point
        // that appendPathSegment advances and uses to resolve relative coordinates.
        ArrayList num = new ArrayList();
        StringBuffer buf = new StringBuffer();
        char cmd = ' ';
        Point pt = new Point(0, 0);
        StringBuffer out = new StringBuffer();
        boolean relative = false;
        // A command letter closes the previous command: pending digits are flushed and the
        // previous command is written before the new one starts, so numbers belong to the letter
        // before them. Example: "M10 20l5 5Z" gives "M1.0 -2.0 L1.5 -2.5 Z".
        for (int i = 0; i < path.length(); i++) {
            char c = Character.toUpperCase(path.charAt(i));
            if (c != 'M' && c != 'L' && c != 'Q' && c != 'C' && c != 'Z') {
                //num or is separator
                if (Character.isSpaceChar(c) || c == '\n' || c == ',') {
                    //perform Integer conversion
                    if (buf.length() > 0)
                        num.add(new Integer(NumberParser.parseInt(buf.toString())));
                    buf.setLength(0);
                } else {
                    buf.append(c);
                }
            } else {
                //this is a command char
                if (buf.length() > 0)
                    num.add(new Integer(NumberParser.parseInt(buf.toString())));
                buf.setLength(0);
                appendPathSegment(out, cmd, num, pt, relative);
                // Case is read from the raw character because c was upper-cased; a lowercase
                // letter means relative coordinates, while the emitted letter is uppercase.
                relative = Character.isLowerCase(path.charAt(i));
                cmd = c;
            }
        }
        //output last command
        appendPathSegment(out, cmd, num, pt, relative);
        return out.toString();
    }

    /**
     * Writes one command and its numbers, dividing each by scale and negating every y, so the
     * output is absolute, one tenth the size and y-up; then it clears num. With cmd ' ' (before
     * any command letter) nothing is written and num is kept, so leading numbers are written with
     * the first command.
     */
    private static void appendPathSegment(StringBuffer out, char cmd,
                                          ArrayList num, Point pt,
                                          boolean relative) {
        int scale = 10;
        if (cmd != ' ') {
            out.append(cmd);
            for (int j = 0; j < num.size(); j++) {
                // In relative mode even indexes are x and odd indexes are y, each offset by pt as
                // it stood before this number. Example: with pt (10,20), "l5 5" gives (5+10)/10 =
                // 1.5 and -(5+20)/10 = -2.5.
                if (relative) {
                    //relative: offset by the current point
                    if (j % 2 == 0) {
                        out.append( (((Integer) num.get(j)).intValue() + pt.x) /
                                   (double) scale);
                    } else {
                        out.append( -(((Integer) num.get(j)).intValue() + pt.y) /
                                   (double) scale);
                    }
                    // Only end points move pt: every pair for M and L, indexes 4 and 5 of each six
                    // for C, and 2 and 3 of each four for Q, so control points stay relative to
                    // the segment's start.
                    if (cmd == 'M' || cmd == 'L')
                        if (j % 2 == 0)
                            pt.x += ((Integer) num.get(j)).intValue();
                        else
                            pt.y += ((Integer) num.get(j)).intValue();
                    else
                        if (cmd == 'C') {
                            if (j % 6 == 4)
                                pt.x += ((Integer) num.get(j)).intValue();
                            else
                            if (j % 6 == 5)
                                pt.y += ((Integer) num.get(j)).intValue();
                        } else
                        if (cmd == 'Q') {
                            if (j % 4 == 2)
                                pt.x += ((Integer) num.get(j)).intValue();
                            else
                            if (j % 4 == 3)
                                pt.y += ((Integer) num.get(j)).intValue();
                        }
                } else {
                    //absolute coordinates
                    if (j % 2 == 0) {
                        out.append( ( (Integer) num.get(j)).intValue() /
                                   (double) scale);
                        pt.x = (Integer) num.get(j);
                    } else {
                        out.append( - ( (Integer) num.get(j)).intValue() /
                                   (double) scale);
                        pt.y = (Integer) num.get(j);
                    }
                }
                out.append(" ");
            }
            num.clear();
        }
    }
    /**
     * Convert raster image to vector image
     * @param image Image
     * @return String
     */
    public static String vectorizeImage(BufferedImage image,
                                        int brightness) throws HgException {
        try {
            BufferedImage bufferedImage;
            // Images of any other type, for example with alpha, are drawn over a white fill into a
            // TYPE_INT_RGB copy, so transparent pixels become white in the bitmap.
            if (image.getType() != BufferedImage.TYPE_INT_RGB) {
                bufferedImage = new BufferedImage(image.getWidth(),
                                                  image.getHeight(),
                                                  BufferedImage.TYPE_INT_RGB);
                Graphics g = bufferedImage.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.drawImage(image, 0, 0, null);
                g.dispose();
            } else
                bufferedImage = image;
            String tmpPath = System.getProperty("java.io.tmpdir");
            // The stream is closed in finally, so img.bmp is complete on disk before the tool
            // runs.
            BufferedOutputStream bmpOut = new BufferedOutputStream(new FileOutputStream(new File(
                                  tmpPath + "img.bmp")));
            try {
                ImageIO.write(bufferedImage, "BMP", bmpOut);
            } finally {
                bmpOut.close();
            }
            // The tool is copied from the "r2v" resource found relative to DragUtil only when
            // r2v.exe is absent, so later calls reuse the copy.
            if (new File(tmpPath + "r2v.exe").exists() == false) {
                InputStream fs = DragUtil.class.getResourceAsStream("r2v");
                StreamCopier.copyToFile(fs, tmpPath + "r2v.exe");
            }
            StringBuffer sb = new StringBuffer(tmpPath).append("r2v.exe");
            // Brightness is passed as a fraction of 255; for example 128 becomes
            // 0.5019607843137255.
            sb.append(" -s -k ").append(brightness / 255.0).append(" ").
                    append(tmpPath + "img.bmp");
            com.talvezo.util.CommandExecutor.execute(sb.toString());
            //load xml
            Element e = XmlUtil.createSAXReader().read(tmpPath + "img.svg").
                        getRootElement();
            // Only the root's second child element is read, and each of its children supplies path
            // data in its d attribute; the normalized strings are joined with nothing between
            // them.
            e = e.elements().get(1);
            List l = e.elements();
            //convert each path
            sb.setLength(0);
            for (int i = 0; i < l.size(); i++) {
                sb.append (normalizePath( ( (Element) l.get(i)).attributeValue("d")));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new HgException(e);
        }
    }

    /**
     * True only when ImageIO can write BMP and os.name starts with "windows" in any case:
     * vectorizeImage needs both to write img.bmp and to run an .exe.
     */
    public  static boolean isVectorizerAvailable(){
        return ImageIO.getImageWritersByFormatName("BMP").hasNext() && System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
