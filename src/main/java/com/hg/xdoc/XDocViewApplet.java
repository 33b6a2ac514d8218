/*
 * Applet that hosts an XDocViewer. init picks the look and feel, initializes the system and
 * creates the viewer once. It then loads the url parameter in the format given by the format
 * parameter, xdoc by default, and tries to call an onViewerOpen JavaScript function in the page.
 */
package com.hg.xdoc;

import com.obdatix.doc.AppSettings;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.IconProvider;
import com.talvezo.util.SysMgr;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.text.html.parser.ParserDelegator;

public class XDocViewApplet extends JApplet
{
  public XDocViewer viewer;

  public void init()
  {
    String laf = getParameter("lookAndFeel");

    if (laf == null) {
      laf = "";
    }
    // The applet parameter, or an empty string when it is absent, is passed as the default for the
    // saved lookAndFeel setting.
    laf = AppSettings.getSettingWithDefault("lookAndFeel", laf);

    SysMgr.setProperty("userLookAndFeel", laf);
    SysMgr.init(true);
    SwingUtil.iconImage = Resource.getIcon("xdoc")
      .getImage();
    String formatStr = getParameter("format");
    if (formatStr == null)
      formatStr = "xdoc";
    // The null check stops a second init from adding another viewer.
    if (this.viewer == null) {
      this.viewer = new XDocViewer(this);
      getContentPane().add(this.viewer);
    }
    String url = getParameter("url");

    if ((url != null) && (url.length() > 0)) {
      try {
        this.viewer.open(XDocIO.read(url, formatStr));
      }
      catch (Exception err) {
        ErrorDialog.show(this, err);
      }
    }
    try {
      getAppletContext().showDocument(
        new URL("javascript:try{onViewerOpen();}catch(err){}"));
    }
    catch (MalformedURLException e)
    {
    }
  }

  public void start() {
    new ParserDelegator();
  }

  static {
    IconProvider.configure(false);
  }
}
