package com.talvezo.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

/**
 * Files on the desktop: opening with the system's application, browsing to a link, and removing
 * temporary files and folders.
 */
public class ResourceExtractor {
	/**
	 * Opens the file with the application the system has for its type.
	 */
	public static void extract(String path) throws IOException {
		Desktop.getDesktop().open(new File(path));
	}

	/**
	 * Shows the link in the system's browser or mail program; failures are ignored.
	 */
	public static void browse(String url) {
		try {
			if (url.startsWith("mailto:")) {
				Desktop.getDesktop().mail(new URI(url));
			} else {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			ErrorLog.log("browse " + url + ": " + e);
		}
	}

	/**
	 * Deletes the file or folder with all its content (a link, not what it points to); a missing
	 * path is no error.
	 */
	public static void cleanup(String path) {
		delete(new File(path));
	}

	private static void delete(File f) {
		File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
		}
		f.delete();
	}

	/**
	 * The image format of a data URL head: "data:image/png" gives "png", "data:image/svg+xml"
	 * "svg".
	 */
	public static String getFormatName(String head) {
		String s = head.substring(head.lastIndexOf('/') + 1);
		int i = s.indexOf('+');
		return (i >= 0 ? s.substring(0, i) : s).toLowerCase();
	}
}
