package com.obdatix.doc;

import com.talvezo.util.UrlStream;
import com.hg.xdoc.ExtEle;

import java.awt.Graphics2D;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;

public class EmfElement extends ExtEle {
  /**
   * An empty url draws nothing. Any read or render error is printed, and the element is left
   * blank.
   */
  public void paint(Graphics2D g) {
    try {
      String url = getAttribute("url", "");
      if (url.length() > 0) {
        UrlStream urlStream = new UrlStream(url);
        EMFInputStream inStream = new EMFInputStream(urlStream.openStream());
        EMFRenderer renderer = new EMFRenderer(inStream);
        renderer.paint(g);
      }
    }catch(Exception e){
    	e.printStackTrace();
    }
  }
}
