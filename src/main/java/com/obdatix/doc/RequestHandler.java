/*
 * Declares what a servlet request handler offers: taking a raw body, handling a request and
 * response, reading parameters with typed defaults, reporting path, content type, remote address
 * and body, processing a source string, flushing and resetting.
 */
package com.obdatix.doc;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestHandler{
    public void handleBody(byte[] body);
    public void handle(HttpServletRequest request, HttpServletResponse response);
    public String getParameter(String param);
    public String getString(String param, String defaultVal);
    public int getInt(String param, int defaultVal);
    public double getDouble(String param, double defaultVal);
    public HashMap getParameters();
    public String getPath();
    public String getContentType();
    public void process(String xmlSrc) throws Exception;
    public void flush() throws Exception;
    public String getRemoteAddress();
    public void reset();
    public String getBody();
}
