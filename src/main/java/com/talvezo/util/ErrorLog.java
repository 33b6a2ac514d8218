package com.talvezo.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's log: each message is written with the time and its level, informational
 * messages to standard output, the others to the standard error stream.
 */
public class ErrorLog {
	public static void log(String msg) {
		write(System.err, "LOG", msg);
	}

	public static void info(String msg) {
		write(System.out, "INFO", msg);
	}

	public static void error(String msg) {
		write(System.err, "ERROR", msg);
	}

	private static void write(PrintStream out, String level, String msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		out.println(time + " [" + level + "] " + msg);
	}
}
