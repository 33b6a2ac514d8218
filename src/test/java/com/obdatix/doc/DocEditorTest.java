package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class DocEditorTest {
	/** The designer opens a document, takes typed text at the caret and saves it for a reload. */
	@Test
	public void editsAndSavesADocument() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = File.createTempFile("editor", ".xdoc");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("<xdoc><body><para><text>Hello</text></para></body></xdoc>");
		w.close();
		final DocEditor[] editor = new DocEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = DocEditor.launch();
				editor[0].openDocument(f.getPath(), "");
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocumentView view = editor[0].getCurrentPanel();
				assertEquals("Hello", view.getPlainText());
				view.insertText("Oh ");
				editor[0].saveDocument(false);
				SwingUtilities.getWindowAncestor(editor[0]).dispose();
			}
		});
		XDoc saved = DocIO.load(f.getPath(), "");
		assertEquals(1, saved.paraList.size());
		assertTrue(((Paragraph2) saved.paraList.get(0)).getText().indexOf("Oh Hello") >= 0);
	}
}
