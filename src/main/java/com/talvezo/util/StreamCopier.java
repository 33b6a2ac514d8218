package com.talvezo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Saves a stream to a file.
 */
public class StreamCopier {
	/**
	 * Writes the rest of in to the file at path and closes both.
	 */
	public static void copyToFile(InputStream in, String path) throws IOException {
		CharsetDetector.copy(in, new FileOutputStream(path), true);
	}
}
