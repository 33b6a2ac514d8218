/*
 * Paints an EMF image read from the element's url attribute with the FreeHEP EMF renderer; an
 * empty url paints nothing, and failures are printed, not thrown.
 */
package com.obdatix.doc;

import com.talvezo.util.UrlStream;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;
import java.io.InputStream;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;

public class EmfElement extends ExtEle {
  public void paint(Graphics2D g) {
    try {
      String url = getAttribute("url", "");
      if (url.length() > 0) {
        UrlStream urlStream = new UrlStream(url);
        InputStream in = urlStream.openStream();
        try {
          EMFInputStream inStream = new EMFInputStream(in);
          EMFRenderer renderer = new EMFRenderer(inStream);
          renderer.paint(g);
        } finally {
          // The stream is closed even when rendering fails.
          in.close();
        }
      }
    }catch(Exception e){
    	e.printStackTrace();
    }
  }
}
