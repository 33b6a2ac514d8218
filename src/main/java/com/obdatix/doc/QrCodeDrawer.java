/*
 * Draws text as a QR code: ZXing encodes it as UTF-8 at the requested size, dark modules become
 * black pixels and all others fully transparent, and the image is drawn at the origin of the given
 * graphics.
 */
package com.obdatix.doc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class QrCodeDrawer
{
   private String text;

   public QrCodeDrawer(String text)
   {
      this.text = text;
   }

   public void drawQrCode(Graphics2D g, int width, int height) throws Exception
   {
      // Empty text draws nothing.
      if (this.text.length() > 0)
      {
         QRCodeWriter qrcode = new QRCodeWriter();
         Hashtable hints = new Hashtable();
         hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
         // Encoding failures, such as text too long for a QR code, reach the caller.
         BitMatrix matrix = qrcode.encode(this.text, BarcodeFormat.QR_CODE,
               width, height, hints);
         // The image follows the matrix size, which can exceed width and height if they are too
         // small for the code.
         int width1 = matrix.getWidth();
         int height1 = matrix.getHeight();
         BufferedImage img = new BufferedImage(width1, height1,
               BufferedImage.TYPE_INT_ARGB);
         int colorBlack = Color.BLACK.getRGB();
         int colorTrans = new Color(255, 255, 255, 0).getRGB();

         for (int x = 0; x < width1; x++)
         {
            for (int y = 0; y < height1; y++)
            {
               img.setRGB(x, y, matrix.get(x, y) ? colorBlack : colorTrans);
            }
         }

         g.drawImage(img, 0, 0, null);
      }
   }
}
