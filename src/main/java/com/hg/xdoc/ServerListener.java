package com.hg.xdoc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hook around each request of the document server: before() when it starts, after() when it
 * succeeded, onException() when it failed (ServerLogListener logs them).
 */
public interface ServerListener
{
  void before(HttpServletRequest request, HttpServletResponse response) throws Exception;

  void after();

  void onException(Exception e);
}
