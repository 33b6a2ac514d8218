/*
 * Caches documents as files on disk, in a directory derived from each document path. resolveFile
 * writes the loaded document to file "0", and for parameterised requests stores each sorted,
 * URL-encoded parameter key as a line of an "id" file whose line number names the output file.
 * loadDoc parses the "0" file, getRunTip memoises one meta value per path in tipCache, and remove
 * clears both when enabled.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;
import com.talvezo.util.ResourceExtractor;
import com.talvezo.util.UrlStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocCache {

	private String cacheDir;
	private String prefix;
	private boolean enabled;

	public HashMap tipCache = new HashMap();

	public String getCacheDir() {
		return cacheDir;
	}

	public DocCache(String prefix, String cacheDir) {
		this.cacheDir = UrlStream.normalize(new File(cacheDir).getPath());
		this.prefix = prefix;
	}

	public void remove(String path) {
		if (enabled) {
			tipCache.remove(path);
			ResourceExtractor.cleanup(cachePath(path));
		}
	}

	private String cachePath(String path) {
		// The prefix length is stripped without checking it matches, e.g. prefix "/docs" and path
		// "/docs/a/b" give "/a/b", appended directly to cacheDir.
		String rel = path.substring(prefix.length());
		// Splitting on both separators rejects a ".." segment whichever separator the path uses.
		String[] parts = rel.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				throw new IllegalArgumentException("Invalid path: " + path);
			}
		}
		return cacheDir + rel;
	}

	public File resolveFile(String path, Map args) throws Exception {
		String dir = cachePath(path);
		if(!new File(dir).exists()){
			new File(dir).mkdirs();
		}
		File f = null;
		if (args == null) {
			f = new File(dir + "/0");
			if (!f.exists()) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
					XmlWriter.writeTo(DocLoader.load(path), fos);
					fos.close();
				} catch (Exception e) {
					// The partial file is closed and deleted so a later call does not find it and
					// return it as complete, then the original exception is rethrown.
					try {
						if (fos != null) {
							fos.close();
						}
						f.delete();
					} catch (Throwable e2) {
					}
					throw e;
				}
			}
		} else {
			// Dropping _dir and a _scale of 1.0 lets requests that differ only in these share one
			// key and file.
			args.remove("_dir");
			if(args.containsKey("_scale") && AttrUtil.getDouble(args, "_scale", 1.0) == 1.0) {
				args.remove("_scale");
			}
			// each line of the id file is a parameter key; its line number names the cached file
			String flog = dir + "/id";
			String id = buildKey(args);
			// Numbering starts at 1 because 0 is the file without parameters; a missing id file
			// throws IOException, which is ignored, leaving idx at 1.
			int idx = 1;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(flog));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.equals(id)) {
						f = new File(dir + "/" + idx);
						break;
					}
					idx++;
				}
				reader.close();
			} catch (IOException e) {
			}
			if (f == null) {
				FileOutputStream fos = new FileOutputStream(flog, true);
				fos.write((id + "\n").getBytes());
				fos.close();
				f = new File(dir + "/" + idx);
			}
			if (!f.exists()) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
					String func = AttrUtil.getString(args, "_func");
					if (func.equals("run")) {
						String format = AttrUtil.getString(args, "_format");
						if (format.equals("xdoc")) {
							XmlWriter.writeTo(DocEngine.execute(null, loadDoc(path), args), fos);
						} else {
							// This mutates args and recurses, so the xdoc output is cached under
							// its own key, then parsed, rescaled and converted.
							args.put("_format", "xdoc");
							double s = 1.0;
							if(args.containsKey("_scale")) {
								s = AttrUtil.getDouble(args, "_scale", s);
								args.remove("_scale");
							}
							XDoc xdoc = XmlWriter.parse(new FileInputStream(resolveFile(path, args)));
							xdoc.scale = s;
							xdoc.url = path;
							DocIO.writeFormat(xdoc, fos, format, args);
						}
					} else if (func.equals("to")) {
						DocIO.writeFormat(loadDoc(path), fos, AttrUtil.getString(args,
								"_format"), args);
					}
					fos.close();
				} catch (Exception e) {
					try {
						if (fos != null) {
							fos.close();
						}
						f.delete();
					} catch (Throwable e2) {
					}
					throw e;
				}
			}
		}
		return f;
	}

	public XDoc loadDoc(String path) throws Exception {
		XDoc doc = XmlWriter.parse(new FileInputStream(resolveFile(path, null)));
		doc.url = path;
		return doc;
	}

	private String buildKey(Map args) throws UnsupportedEncodingException {
		StringBuffer b = new StringBuffer();
		if (args != null) {
			List l = new ArrayList();
			Iterator itr = args.keySet().iterator();
			while (itr.hasNext()) {
				l.add(itr.next());
			}
			// Sorting makes the key independent of map order, e.g. {b=2, a="x y"} gives
			// "&a=x+y&b=2".
			Collections.sort(l);
			for (int i = 0; i < l.size(); i++) {
				b.append("&").append(l.get(i)).append("=").append(
						URLEncoder.encode(String.valueOf(args.get(l.get(i))),
								"UTF-8"));
			}
		}
		return b.toString();
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getRunTip(String path) throws Exception {
		if (!tipCache.containsKey(path)) {
			tipCache.put(path, loadDoc(path).getMeta("runTip", "param"));
		}
		return (String) tipCache.get(path);
	}

}
