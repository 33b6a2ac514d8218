/*
 * Logs each web request. before takes a number from a static counter shared by every instance,
 * starting at 0, records the start time, and writes the remote host and all parameters. after logs
 * the elapsed milliseconds under that number, and onException logs the stack trace. startTime and
 * requestId are instance fields, so before must run before after on the same instance.
 */
package com.obdatix.doc;

import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;
import com.hg.xdoc.ServerListener;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * web服务器日志监听器，用于在服务器端打印日志
 *
 */
public class ServerLogListener implements ServerListener{

	private long startTime;
	private long requestId;
	private static long requestCounter = 0;
	public void after() {
		ErrorLog.info("任务"+requestId+"完成,耗时:"+(System.currentTimeMillis()-startTime)+"毫秒");
	}

	public void before(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		requestId = requestCounter++;
		startTime = System.currentTimeMillis();
		StringBuffer buf = new StringBuffer();
		buf.append("任务").append(requestId).append("开始").append("\n");
		buf.append("IP:").append(request.getRemoteHost()).append("\n");
		buf.append("参数:");
		Enumeration paramNames = request.getParameterNames();
		while(paramNames.hasMoreElements()){
			buf.append("\n");
		    String paramName = (String)paramNames.nextElement();
		    buf.append(paramName).append("=").append(request.getParameter(paramName));
		}
		ErrorLog.info(buf.toString());
	}

	public void onException(Exception e) {
		ErrorLog.error(HgException.getStackTraceMsg(e));
	}

}
