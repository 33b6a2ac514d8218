package com.talvezo.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs an external program.
 */
public class CommandExecutor {
	/**
	 * Runs the command line (split at blanks) and waits for it to end; its output is discarded.
	 */
	public static void execute(String commandLine) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(commandLine.trim().split("\\s+"));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		InputStream out = p.getInputStream();
		byte[] buf = new byte[4096];
		try {
			while (out.read(buf) >= 0) {
				// drained so the program cannot block on a full pipe
			}
		} finally {
			out.close();
		}
		p.waitFor();
	}
}
