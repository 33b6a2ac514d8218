package com.obdatix.doc;

import com.talvezo.util.CharsetDetector;
import com.talvezo.util.SysMgr;
import com.talvezo.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip解压工具。
 */
public class ZipExtractor {
	/**
	 * 解压Zip文件。
	 * 
	 * @param source
	 *            被解压的输入流。
	 * @return 保存到的位置，以"/"结尾。
	 */
	public static String extract(InputStream source) throws Exception {
		ZipInputStream zins = new ZipInputStream(source);
		ZipEntry zEntry;
		// Each call extracts into a new folder under the temp path, named by a random id.
		String targetPath = new StringBuffer(String.valueOf(SysMgr.getTmpPath())).append(
				TextUtils.randomUuid()).append("/").toString();

		while ((zEntry = zins.getNextEntry()) != null) {
			File subFile = new File(new StringBuffer(targetPath).append(
					zEntry.getName()).toString());
			// 跳过指向目标目录之外的条目。
			if (!subFile.getCanonicalPath().startsWith(
					new File(targetPath).getCanonicalPath() + File.separator))
				continue;
			if (zEntry.isDirectory()) {
				subFile.mkdirs();
				continue;
			}
			// Parent folders are created here because a file entry may come without its directory
			// entry.
			if (!subFile.getParentFile().exists())
				subFile.getParentFile().mkdirs();

			FileOutputStream out = null;
			// A failure while copying one entry is ignored, and extraction goes on with the next
			// entry.
			try {
				out = new FileOutputStream(new StringBuffer(targetPath).append(
						zEntry.getName()).toString());
				// 复制条目内容。
				CharsetDetector.copy(zins, out);
			} catch (Exception e) {
				// ignore
			} finally {
				if (out != null)
					out.close();
			}
			zins.closeEntry();
			// 解压到xdoc.xml为止。
			if (zEntry.getName().equals("xdoc.xml")) {
				break;
			}
		}
		zins.close();

		// The path ends with "/", so callers can append entry names directly.
		return targetPath;
	}
}
