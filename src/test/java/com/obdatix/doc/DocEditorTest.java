package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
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

	/** A box shows its place in the property panel, paints inside its handles and keeps its place through the layout guide. */
	@Test
	public void placesABoxOnThePage() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = File.createTempFile("editor", ".xdoc");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("<xdoc><body><para><text>Hi</text></para><rect name='box' left='10' top='20' width='200' height='50' fillColor='#ffff00'/></body></xdoc>");
		w.close();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				CanvasElement box = (CanvasElement) editor.getCurrentPanel().floatingShapes.get(0);
				editor.propertyView.refreshProperties(box);
				assertEquals("10", editor.propertyView.getValue("left"));
				assertEquals("20", editor.propertyView.getValue("top"));
				BufferedImage img = new BufferedImage(box.getWidth(), box.getHeight(), BufferedImage.TYPE_INT_RGB);
				box.paint(img.getGraphics());
				assertEquals(Color.YELLOW.getRGB(), img.getRGB(editor.getMargin() + 2, editor.getMargin() + 2));
				editor.getViewer(0).setSource(box);
				editor.getViewer(0).refresh();
				editor.getCurrentPanel().saveDocument();
				assertEquals(10, box.element.x);
				assertEquals(20, box.element.y);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/**
	 * The designer starts with a blank document; its menu makes documents of a view, and undo and
	 * redo step through typing.
	 */
	@Test
	public void menuCommandsMakeDocumentsAndUndo() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final DocEditor[] editor = new DocEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = DocEditor.launch();
				assertEquals(1, editor[0].getTabCount());
				menuItem(editor[0], "表格").doClick();
				assertTrue(editor[0].getCurrentPanel() instanceof TableEditor);
				menuItem(editor[0], "文字").doClick();
				assertEquals(3, editor[0].getTabCount());
			}
		});
		Thread.sleep(1500);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocumentView view = editor[0].getCurrentPanel();
				KeyListener[] keys = view.getKeyListeners();
				for (int i = 0; i < keys.length; i++) {
					keys[i].keyTyped(new KeyEvent(view, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'A'));
				}
				assertEquals("A", view.getPlainText());
				menuItem(editor[0], "撤销").doClick();
				assertEquals("", view.getPlainText());
				menuItem(editor[0], "重做").doClick();
				assertEquals("A", view.getPlainText());
				SwingUtilities.getWindowAncestor(editor[0]).dispose();
			}
		});
	}

	private static JMenuItem menuItem(DocEditor editor, String text) {
		for (int i = 0; i < editor.menuBar.getMenuCount(); i++) {
			JMenu menu = editor.menuBar.getMenu(i);
			for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
				JMenuItem item = menu.getItem(j);
				if (item instanceof JMenu) {
					for (int k = 0; k < ((JMenu) item).getItemCount(); k++) {
						if (text.equals(((JMenu) item).getItem(k).getText())) {
							return ((JMenu) item).getItem(k);
						}
					}
				} else if (item != null && text.equals(item.getText())) {
					return item;
				}
			}
		}
		throw new AssertionError(text);
	}
}
