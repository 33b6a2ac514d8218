/*
 * Servlet that finds the web application root at init, stores it as the shared home path, then
 * initializes the document servlet engine; each GET or POST is served by a new DocServlet. The
 * home path is the decoded class-file path up to the last WEB-INF, with any leading file: removed.
 * If any step throws, for example because the path contains no WEB-INF, the user.dir property is
 * used instead.
 */
package com.hg.xdoc;

import com.obdatix.doc.DocServlet;
import com.talvezo.util.FileUtil;
import com.talvezo.util.SysMgr;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XDocServlet extends HttpServlet
{
  static Class servletClass;

  public void init()
    throws ServletException
  {
    super.init();

    try
    {
      Class cls = servletClass;

      if (cls == null) {
        try {
          cls = servletClass = Class.forName("com.hg.xdoc." + "XDocServlet");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      cls = servletClass;

      if (cls == null) {
        try {
          cls = servletClass = Class.forName("com.hg.xdoc." + "XDocServlet");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      URL url = cls.getResource(cls.getSimpleName() + ".class");
      String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
      SysMgr.homePath = path.substring(0, path.lastIndexOf("WEB-INF"));
      if (SysMgr.homePath.startsWith("file:"))
        SysMgr.homePath = SysMgr.homePath.substring(5);
    }
    catch (Exception err) {
      SysMgr.homePath = FileUtil.getProperty("user.dir", "");
    }

    // Runs after homePath is set in either branch, so the engine always sees the final home path.
    DocServlet.init();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    new DocServlet().service(request, response);
  }
}
