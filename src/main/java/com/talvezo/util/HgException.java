package com.talvezo.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The checked exception of the document and data layers.
 */
public class HgException extends Exception {
	public HgException(String message) {
		super(message);
	}

	public HgException(String message, Throwable cause) {
		super(message, cause);
	}

	public HgException(Throwable cause) {
		super(cause == null ? null : cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}

	/**
	 * The full stack trace of t as text.
	 */
	public static String getStackTraceMsg(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * The stack trace of t as text; the message of an exception shown to a user.
	 */
	public static String getStackMsg(Throwable t) {
		return getStackTraceMsg(t);
	}
}
