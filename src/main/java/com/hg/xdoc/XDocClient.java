/*
 * Client for a remote document server. open logs in with a URL and optional credentials, run
 * executes a named procedure and returns its result stream, and close logs out. Every run overload
 * ends in the three-argument form, which chooses the output format.
 */
package com.hg.xdoc;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XDocClient
{
  private com.obdatix.doc.XDocClient client;

  public XDocClient()
  {
    this.client = new com.obdatix.doc.XDocClient();
  }

  public XDocClient(String url) throws Exception {
    this(url, "", "");
  }

  public XDocClient(String url, String username, String password)
    throws Exception
  {
    this();
    open(url, username, password);
  }

  public void open(String url, String username, String password)
    throws Exception
  {
    this.client.login(url, username, password);
  }

  public void open(String url) throws Exception {
    this.client.login(url, "", "");
  }

  public boolean isOpen() {
    return this.client.isConnected();
  }

  public InputStream run(String name)
    throws Exception
  {
    return run(name, new HashMap());
  }

  public InputStream run(String name, Map params)
    throws Exception
  {
    return run(name, params, (String)params.get("_format"));
  }

  public InputStream run(String name, String format)
    throws Exception
  {
    return run(name, new HashMap(), format);
  }

  public InputStream run(String name, Map params, String format)
    throws Exception
  {
    // A null or empty format becomes xdoc, and the chosen format is written into params under
    // _format, so the caller's map is changed; for example, run(name, params) with no _format
    // sends _format=xdoc.
    if ((format == null) || (format.length() == 0)) {
      format = "xdoc";
    }
    params.put("_format", format);
    return this.client.runProcedure(name, params);
  }

  public void close() throws Exception {
    this.client.logout();
  }

  public String about()
    throws Exception
  {
    return this.client.getAbout();
  }
}
