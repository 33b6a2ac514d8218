/*
 * Viewer that loads a document, records each of its pages into a Jpd and hands that Jpd to the
 * inherited viewer. loadUrl reads the file on a background thread and calls showDocument.
 * showDocument prints the pages through a PrintState set on doc.print, turning each page's
 * collected links, tooltips and inputs into page annotations and the document headings into an
 * outline. open and save go through file choosers and use the inherited fileName as the current
 * path.
 */
package com.obdatix.doc;

import com.hg.jpd.Jpd;
import com.hg.jpd.JpdPage;
import com.hg.jpd.JpdViewer;
import com.hg.swing.BaseShape;
import com.hg.swing.ErrorDialog;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.ExtensionFilter;
import com.talvezo.util.HgException;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

/**
 * 文档阅读器
 */
public class DocViewer extends JpdViewer {

	/**
	 * Starts as an empty document, so save has something to write before any document is shown.
	 */
	private XDoc doc = new XDoc();
	
	public DocViewer(JApplet applet) {
		super(applet);
	}
	
	public void showDocument(XDoc doc) {
		this.doc = doc;
		PrintState state = new PrintState(this.doc);
		PageSetup setup = this.doc.getPaper();
		// The Jpd takes the unscaled paper size and the document metadata, using defaults for
		// absent keys; the title, for example, falls back to "XDOC".
		Jpd jpd = new Jpd(setup.width, setup.height);
		jpd.setTitle(this.doc.getMeta("title", "XDOC"));
		jpd.setAuthor(this.doc.getMeta("author", ""));
		jpd.setOrganization(this.doc.getMeta("organization", ""));
		jpd.setDescription(this.doc.getMeta("description", ""));
		jpd.setThumb(doc.getThumb());
		jpd.setEmbedFont(DocExporter2.embedFont);
		this.doc.print = state;
		// The pages are recorded at scale 1.0, the size of the Jpd; finally restores the scale and
		// clears doc.print, even if a page throws.
		double scale = this.doc.scale;
		this.doc.scale = 1.0;
		RuntimeException failure = null;
		try {
			jpd.setBack(state.getBackground());
			this.doc.heads.clear();
			for (int i = 0; i < state.getPageCount(); i++) {
				setStatus("正在生成第" + (i+1) + "页...");
				JpdPage page = (JpdPage)jpd.addPage();
				
				// The lists are cleared before each page, so every page gets only its own links,
				// tooltips and inputs.
				state.hrefs.clear();
				state.toolTips.clear();
				state.inputs.clear();
				state.print(page, null, i);
				for (int j = 0; j < state.hrefs.size(); j++) {
					BaseShape shape = state.hrefs.get(j);
					page.addLink(shape.text, shape.shape);
				}
				for (int j = 0; j < state.toolTips.size(); j++) {
					BaseShape shape = state.toolTips.get(j);
					page.addToolTip(shape.text, shape.shape);
				}
				for (int j = 0; j < state.inputs.size(); j++) {
					MappedShape shape = state.inputs.get(j);
					// Inputs are placed by the bounding rectangle of their shape, together with
					// label and attributes.
					page.addInput(shape.text, shape.shape.getBounds(), shape.label, shape.attributes);
				}
				page.dispose();
			}
			// 2. 目录
			for (int i = 0; i < this.doc.heads.size(); i++) {
				Heading head = (Heading)this.doc.heads.get(i);
				jpd.addHeading(head.level, head.title, head.page, head.x, head.y);
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped, so the failure can be rethrown once cleanup and
			// closing are done.
			failure = e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
		} finally {
			this.doc.scale = scale;
			this.doc.print = null;
		}
		// The Jpd is still closed and attached when page generation throws, keeping the pages
		// built so far; the failure is then thrown on to the caller.
		try {
			jpd.close();
		} catch (IOException e) {
		}
		jpd.setViewer(this);
		if (failure != null) {
			throw failure;
		}
	}
	
	public void open() {
		FileChooserDialog d = new FileChooserDialog();
		d.setPath(fileName);
		d.setDialogTitle("打开");
		d.setFileFilter(new ExtensionFilter(DocLoader.getFormats()));
		if (d.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			fileName = d.getPath();
			open(fileName);
		}
	}
	
	public void open(String filename) {
		// An empty format is passed on to DocIO.load.
		loadUrl(filename, "");
	}

	public void loadUrl(final String url, final String format) {
		// Each call starts a new thread for loading and showDocument; the status line is cleared
		// on success and on failure, and errors are shown in a dialog.
		new Thread(new Runnable() {
			public void run() {
				try {
					setStatus("正在读取文件:" + url + "...");
					XDoc doc = DocIO.load(url, format);
					// A document with no url of its own takes the one it was loaded from.
					if (doc.url == null || doc.url.length() == 0) {
						doc.url = url;
					}
					showDocument(doc);
					setStatus(null);
				} catch (Exception e) {
					setStatus(null);
					ErrorDialog.show(DocViewer.this, e);
				}
			}
		}).start();
	}

	public void save() {
		JFileChooser fc = ErrorDialog.createFileChooser();
		fc.setSelectedFile(new File(fileName));
		fc.setDialogTitle("保存");
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			fileName = fc.getSelectedFile().getPath();
			// A file name without an extension gets the chosen filter's, which gives the format.
			if (fc.getSelectedFile().getName().indexOf(".") < 0 && fc.getFileFilter() instanceof ExtensionFileFilter) {
				fileName += fc.getFileFilter().toString();
			}
			try {
				// Save failures are shown in a dialog rather than thrown to the caller.
				DocLoader.save(doc, fileName);
			} catch (HgException e) {
				ErrorDialog.show(this, e);
			}
		}
	}
	
	public void about() {
		StringBuffer s = new StringBuffer();
		s.append("<html><b>XDOC文档阅读器 8.3.5</b><br>");
		s.append("网址：<a href=\"http://www.vendor.example\">http://www.vendor.example</a><br>");
		s.append("邮箱：<a href=\"mailto:support@vendor.example\">support@vendor.example</a><br>");
		s.append("Vendor 版权所有（2005~2012）</html>");

		ErrorDialog.showMessage(this, s.toString());
	}
}
