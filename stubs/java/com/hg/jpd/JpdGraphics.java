/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes Jpd documents to a stream as a zip file: each document serialised as entry doc.jpd
 * (doc1.jpd, ... for further ones), the first one's source also as source.xml. With the viewer the
 * zip is a runnable jar that also holds the com.hg.jpd classes and starts JpdFrame, which shows
 * the doc.jpd inside it.
 */
public class JpdGraphics {
	static final String ENTRY = "doc.jpd";

	private final OutputStream out;
	private final ArrayList<Jpd> docs = new ArrayList<Jpd>();
	private int viewerType;
	private boolean withViewer;

	public JpdGraphics(OutputStream out) {
		this.out = out;
	}

	/** A new document of pages width x height, written at close(). */
	public Jpd addJpd(int width, int height) {
		Jpd jpd = new Jpd(width, height);
		docs.add(jpd);
		return jpd;
	}

	void add(Jpd jpd) {
		docs.add(jpd);
	}

	/** 0 a document, 1 slides. */
	public void setViewerType(int type) {
		viewerType = type;
	}

	public void setWithViewer(boolean withViewer) {
		this.withViewer = withViewer;
	}

	/** Writes the documents; the stream is finished but left open. */
	public void close() throws IOException {
		ZipOutputStream zip;
		if (withViewer) {
			Manifest mf = new Manifest();
			mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JpdFrame.class.getName());
			zip = new JarOutputStream(out, mf);
			writeClasses(zip);
		} else {
			zip = new ZipOutputStream(out);
		}
		for (int i = 0; i < docs.size(); i++) {
			Jpd jpd = docs.get(i);
			jpd.close();
			jpd.viewerType = viewerType;
			zip.putNextEntry(new ZipEntry(i == 0 ? ENTRY : "doc" + i + ".jpd"));
			ObjectOutputStream oos = new ObjectOutputStream(zip);
			oos.writeObject(jpd);
			oos.flush();
			zip.closeEntry();
			if (i == 0 && jpd.source != null) {
				zip.putNextEntry(new ZipEntry("source.xml"));
				zip.write(jpd.source);
				zip.closeEntry();
			}
		}
		zip.finish();
		out.flush();
	}

	/** Copies the com.hg.jpd classes from where this class was loaded (a directory or a jar). */
	private static void writeClasses(ZipOutputStream zip) throws IOException {
		String dir = JpdGraphics.class.getPackage().getName().replace('.', '/') + "/";
		CodeSource cs = JpdGraphics.class.getProtectionDomain().getCodeSource();
		if (cs == null) {
			return;
		}
		File loc;
		try {
			loc = new File(cs.getLocation().toURI());
		} catch (Exception e) {
			return;
		}
		if (loc.isDirectory()) {
			File[] files = new File(loc, dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".class")) {
					InputStream in = new FileInputStream(files[i]);
					try {
						copy(zip, dir + files[i].getName(), in);
					} finally {
						in.close();
					}
				}
			}
		} else if (loc.isFile()) {
			JarFile jar = new JarFile(loc);
			try {
				for (Enumeration<? extends ZipEntry> en = jar.entries(); en.hasMoreElements();) {
					ZipEntry e = en.nextElement();
					if (e.getName().startsWith(dir) && e.getName().endsWith(".class")) {
						copy(zip, e.getName(), jar.getInputStream(e));
					}
				}
			} finally {
				jar.close();
			}
		}
	}

	private static void copy(ZipOutputStream zip, String name, InputStream in) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			zip.write(buf, 0, n);
		}
		zip.closeEntry();
	}

	/**
	 * Reads the first document of a stream written by close(), or of a doc.jpd entry read on its
	 * own.
	 */
	static Jpd read(InputStream in) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		bin.mark(2);
		boolean zipped = bin.read() == 'P' && bin.read() == 'K';
		bin.reset();
		InputStream doc = zipped ? null : bin;
		ZipInputStream zip = zipped ? new ZipInputStream(bin) : null;
		for (ZipEntry e; doc == null && (e = zip.getNextEntry()) != null;) {
			if (e.getName().equals(ENTRY)) {
				doc = zip;
			}
		}
		if (doc == null) {
			throw new IOException("not a jpd document");
		}
		try {
			return (Jpd) new ObjectInputStream(doc).readObject();
		} catch (ClassNotFoundException ex) {
			throw new IOException(ex.toString());
		} catch (ClassCastException ex) {
			throw new IOException("not a jpd document");
		}
	}

	/** Opens path, a file path or a URL. */
	static InputStream open(String path) throws IOException {
		if (path.indexOf("://") > 0 || path.startsWith("file:") || path.startsWith("jar:")) {
			return new URL(path).openStream();
		}
		return new FileInputStream(path);
	}
}
