/*
 * Applet that sets up the environment and hosts an XDocBuilder editor. init merges settings from
 * the shared configuration file with applet parameters, clears static extension and filter caches,
 * and initializes the system. It then opens each comma-separated url with its matching format and
 * finally tries to call an onBuilderOpen JavaScript function in the page. destroy saves the
 * builder's options.
 */
package com.hg.xdoc;

import com.obdatix.doc.AppSettings;
import com.obdatix.doc.ExtEleElement;
import com.obdatix.doc.FormatConfig;
import com.obdatix.doc.ImageFilters;
import com.obdatix.doc.ImageUtil;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.HgConfig;
import com.talvezo.util.IconProvider;
import com.talvezo.util.SysMgr;
import com.talvezo.util.UrlStream;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.text.html.parser.ParserDelegator;

public class XDocApplet extends JApplet
{
  public XDocBuilder builder;

  private String getParameterOrDefault(String key, String defaultValue)
  {
    String value = getParameter(key);
    return value != null ? value : defaultValue;
  }

  private String getParameterOrEmpty(String key) {
    return getParameterOrDefault(key, "");
  }

  public void init()
  {
    String serverUrl = getParameterOrEmpty("serverUrl");

    if (serverUrl.length() > 0) {
      SysMgr.setProperty("serverUrl", serverUrl);
    }
    // A saved lookAndFeel setting wins; the applet parameter is used only when that setting is
    // empty.
    String lookAndFeelClass = AppSettings.getSetting("lookAndFeel");

    if (lookAndFeelClass.length() == 0) {
      lookAndFeelClass = getParameterOrEmpty("lookAndFeel");

    }

    SysMgr.setProperty("userLookAndFeel", lookAndFeelClass);

    Properties conf = new Properties();

    InputStream confIn = null;
    // If the configuration is missing or unreadable, conf stays empty and the stream is closed if
    // it was opened; the applet parameters below still apply.
    try {
      confIn = new UrlStream(HgConfig.getHgConf())
        .openStream();
      conf.load(confIn);
    }
    catch (Exception e)
    {
    }
    finally {
      if (confIn != null) {
        try { confIn.close(); } catch (Exception e) { }
      }
    }

    String[] keys = { "doc.sextele", "doc.xImgFilter", 
      "doc.xImgLib", "doc.xShapeLib", "doc.xFormat", 
      "doc.xDataSelector" };

    // For each key, an applet parameter overrides the file value, and a key absent from both ends
    // up as an empty string.
    for (int i = 0; i < keys.length; i++) {
      conf.put(keys[i], getParameterOrDefault(keys[i], 
        conf.getProperty(keys[i], "")));
    }

    // These statics are set to null before SysMgr.init, so values left from an earlier init in the
    // same JVM are dropped.
    ExtEleElement.extEleConfigs = null;
    ImageFilters.filters = null;
    ImageUtil.init();
    FormatConfig.setXFormatPath(
      conf.getProperty("doc.xFormat"));
    SysMgr.init(conf, true);
    SwingUtil.iconImage = Resource.getIcon("xdoc")
      .getImage();
    this.builder = new XDocBuilder();
    this.builder.setLafVisible(true);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(this.builder, "Center");
    String formatStr = getParameter("format");
    String[] formats = new String[0];
    String[] types = new String[0];

    if (formatStr != null) {
      formats = formatStr.split(",");
    }
    String url = getParameter("url");

    if ((url != null) && (url.length() > 0)) {
      String[] urls = url.split(",");
      // Format i pairs with url i; for example, url a,b with format docx opens a as docx and b
      // with an empty format. After the first document opens, tab 0 is selected and closed. The
      // run call happens for each document only when the run parameter is exactly true. If one url
      // fails, an error dialog appears and the loop moves on to the next.
      for (int i = 0; i < urls.length; i++)
        try {
          this.builder.open(urls[i], 
            i < formats.length ? formats[i] : "");
          if (i == 0) {
            this.builder.activeXDoc(0);
            this.builder.close();
          }
          if ("true".equals(getParameter("run")))
            this.builder.run();
        }
        catch (Exception err) {
          ErrorDialog.show(this, err);
        }
    }
    try {
      getAppletContext().showDocument(
        new URL("javascript:try{onBuilderOpen();}catch(err){}"));
    }
    catch (MalformedURLException e)
    {
    }
  }

  public void destroy() {
    this.builder.saveOption();
  }

  public void start() {
    new ParserDelegator();
  }

  static {
    ImageIO.setUseCache(false);
    IconProvider.configure(false);
  }
}
