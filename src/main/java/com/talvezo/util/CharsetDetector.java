package com.talvezo.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import com.ibm.icu.text.CharsetMatch;

/**
 * Reading text of unknown encoding (detection by ICU4J's CharsetDetector, UTF-8 when it finds
 * none) and copying streams.
 */
public class CharsetDetector {
	public static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * The name of the charset the start of the stream is written in. The stream is read, not
	 * closed.
	 */
	public static String detect(InputStream in) throws IOException {
		return detectMarked(in.markSupported() ? in : new BufferedInputStream(in));
	}

	/**
	 * A reader of the stream in its detected charset.
	 */
	public static Reader openReader(InputStream in) throws IOException {
		InputStream bin = in.markSupported() ? in : new BufferedInputStream(in);
		String charset = detectMarked(bin);
		try {
			return new InputStreamReader(bin, charset);
		} catch (UnsupportedEncodingException e) {
			return new InputStreamReader(bin, DEFAULT_CHARSET);
		}
	}

	/**
	 * The rest of the reader's text; the reader is not closed.
	 */
	public static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		int n;
		while ((n = rd.read(buf)) >= 0) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	/**
	 * Copies the rest of in to out; neither is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
		out.flush();
	}

	/**
	 * Copies the rest of in to out, and with close closes both streams afterwards.
	 */
	public static void copy(InputStream in, OutputStream out, boolean close) throws IOException {
		try {
			copy(in, out);
		} finally {
			if (close) {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
	}

	private static String detectMarked(InputStream in) throws IOException {
		com.ibm.icu.text.CharsetDetector detector = new com.ibm.icu.text.CharsetDetector();
		detector.setText(in);
		CharsetMatch match = detector.detect();
		return match == null ? DEFAULT_CHARSET : match.getName();
	}
}
