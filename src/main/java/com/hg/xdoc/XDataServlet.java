/*
 * Servlet that sets the shared application home path once at init and passes every GET and POST
 * request to a new XDataRequestHandler. init finds its own class file, cuts the path before the
 * last WEB-INF to get the web application root, and falls back to the user.dir property if any
 * step throws. For example, a path with no WEB-INF makes lastIndexOf return -1, substring throws,
 * and the fallback applies.
 */
package com.hg.xdoc;

import com.talvezo.util.FileUtil;
import com.talvezo.util.SysMgr;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XDataServlet extends HttpServlet
{
  static Class servletClass;

  public void init()
    throws ServletException
  {
    super.init();

    try
    {
      // servletClass caches the Class object, which is looked up by name only while that field is
      // still null.
      Class cls = servletClass;

      if (cls == null) {
        try {
          cls = servletClass = Class.forName("com.hg.xdoc." + "XDataServlet");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      cls = servletClass;

      if (cls == null) {
        try {
          cls = servletClass = Class.forName("com.hg.xdoc." + "XDataServlet");
        }
        catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      URL url = cls.getResource(cls.getSimpleName() + ".class");
      // Plus signs are escaped to %2B first, so URLDecoder keeps them instead of turning them into
      // spaces; for example, /a+b/WEB-INF/ decodes back to /a+b/WEB-INF/.
      String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
      SysMgr.homePath = path.substring(0, path.lastIndexOf("WEB-INF"));
      // As in XDocServlet, a leading "file:" (class inside a jar) is dropped.
      if (SysMgr.homePath.startsWith("file:"))
        SysMgr.homePath = SysMgr.homePath.substring(5);
    } catch (Exception err) {
      SysMgr.homePath = FileUtil.getProperty("user.dir", "");
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    new XDataRequestHandler()
      .handle(request, response);
  }
}
