/*
 * GUI tests for the designer, each skipped when no display is present. Most tests write a document
 * with docFile and open it in a new DocEditor on the event thread. They then act on it directly:
 * calling listener methods, dispatching made-up mouse and key events, or clicking menu items that
 * menuItem finds by their text. Results are read back through saveDocument, XML serialisation,
 * layout rows or painted pixels. Each test disposes the editor's window at the end so windows do
 * not pile up across tests.
 */
package com.obdatix.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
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
		final File f = docFile("editor", "<xdoc><body><para><text>Hello</text></para></body></xdoc>");
		final DocEditor[] editor = new DocEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor[0] = DocEditor.launch();
				editor[0].openDocument(f.getPath(), "");
			}
		});
		// A separate invokeAndWait lets the events queued while opening run before the view is
		// read and edited.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocumentView view = editor[0].getCurrentPanel();
				assertEquals("Hello", view.getPlainText());
				view.insertText("Oh ");
				editor[0].saveDocument(false);
				SwingUtilities.getWindowAncestor(editor[0]).dispose();
			}
		});
		// The file is read back from disk with the same empty second argument openDocument was
		// given. The check therefore covers what was written, not the editor's memory.
		XDoc saved = DocIO.load(f.getPath(), "");
		assertEquals(1, saved.paraList.size());
		assertTrue(((Paragraph2) saved.paraList.get(0)).getText().indexOf("Oh Hello") >= 0);
	}

	/** A slide document opens in the slide view; Insert and Delete on its page list add and remove a page. */
	@Test
	public void addsAndRemovesSlidePages() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.newDocumentByView("slide");
				PageListPanel list = ((EditorFrame) editor.getCurrentPanel()).pageList;
				// Insert on the page list must take the saved model from one paragraph to two, and
				// Delete must bring it back to one.
				list.keyPressed(new java.awt.event.KeyEvent(list, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_INSERT, ' '));
				assertEquals(2, editor.getCurrentPanel().saveDocument().paraList.size());
				list.keyPressed(new java.awt.event.KeyEvent(list, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_DELETE, ' '));
				assertEquals(1, editor.getCurrentPanel().saveDocument().paraList.size());
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A click in the middle of B3, placed by the rulers' sizes, and a typed key put the text in column 1, row 2. */
	@Test
	public void typesIntoATableCell() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.newDocumentByView("table");
				DocumentCanvas sheet = ((TableEditor) editor.getCurrentPanel()).getSelectedTable();
				CellGrid grid = sheet.getModel();
				// x is column 0's width plus half of column 1's width, which is the middle of
				// column 1 (B). y is twice row 0's height plus half of row 2's height, which lands
				// in row 2 (the third row) when rows 0 and 1 are equally tall. Rows of 24 and
				// columns of 96 give the point (144, 60).
				java.awt.event.MouseEvent click = new java.awt.event.MouseEvent(sheet, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0,
						grid.columnWidth(0) + grid.columnWidth(1) / 2, grid.rowHeight(0) * 2 + grid.rowHeight(2) / 2, 1, false, java.awt.event.MouseEvent.BUTTON1);
				// Pressed comes before clicked, as with a real click. closeEditor commits the
				// typed x into the cell before the document is saved.
				sheet.mousePressed(click);
				sheet.mouseClicked(click);
				sheet.keyTyped(new java.awt.event.KeyEvent(sheet, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, 'x'));
				sheet.closeEditor();
				QueryItem table = (QueryItem) ((Paragraph2) editor.getCurrentPanel().saveDocument().paraList.get(0)).children.get(0);
				TableCell2 cell = (TableCell2) table.children.get(0);
				assertEquals("x 1 2", ((Paragraph2) cell.children.get(0)).getText() + " " + cell.col + " " + cell.row);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** Columns and rows inserted after others were deleted land where asked, each cell moving with its text. */
	@Test
	public void insertsColumnsAndRowsAfterADelete() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				QueryItem table = new QueryItem(editor.getCurrentPanel().createDocument());
				// Two rows of three columns, filled by row i/3 and column i%3: A1 B1 C1 over A2 B2
				// C2. Deleting column 0 leaves B C. Inserting at column 1 gives B, blank, C.
				// Deleting row 0 leaves only B2, blank, C2, and inserting row 0 pushes that row to
				// 1. So row 1 must read B2 at column 0 and C2 at column 2.
				table.setGridSize(2, 3);
				String[] texts = { "A1", "B1", "C1", "A2", "B2", "C2" };
				for (int i = 0; i < texts.length; i++) {
					Element2.setText(table.getCell(i / 3, i % 3), texts[i]);
				}
				CellGrid grid = new CellGrid(editor, table);
				grid.setSelection(CellGrid.SELECT_COLUMNS, new java.awt.Point(0, 0));
				grid.deleteSelection();
				grid.setSelection(CellGrid.SELECT_COLUMNS, new java.awt.Point(1, 1));
				grid.insertColumns();
				grid.setSelection(CellGrid.SELECT_ROWS, new java.awt.Point(0, 0));
				grid.deleteSelection();
				grid.setSelection(CellGrid.SELECT_ROWS, new java.awt.Point(0, 0));
				grid.insertRows();
				// Writes the grid's edits back into the QueryItem, which the cell reads below
				// depend on.
				grid.rebuildElement();
				assertEquals("B2 C2", cellText(table, 1, 0) + " " + cellText(table, 1, 2));
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	private static String cellText(QueryItem table, int row, int col) {
		Element2 cell = table.getCell(row, col);
		// A missing cell reads as "-", so a failed assertion shows which cell was absent.
		return cell == null ? "-" : cell.getText();
	}

	/** A table holding a shape beside its cells opens in the table view with its cells. */
	@Test
	public void opensATableHoldingAShapeInTheTableView() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><meta><view>table</view></meta><body><para><table name='T1' colWidths='96,96' rowHeights='24,24'>"
				+ "<cell><para><text>A1</text></para></cell><cell col='1'><para><text>B1</text></para></cell><rect name='r' width='40' height='20'/></table></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				try {
					editor.addDocument(DocLoader.load(f.getPath(), ""));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				CellGrid grid = ((TableEditor) editor.getCurrentPanel()).getSelectedTable().getModel();
				// B1 is declared with col='1' and the default row 0, so the key Point2(1, 0) is
				// (column, row).
				assertEquals("B1", ((Element2) grid.cells.get(new Point2(1, 0))).getText());
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A document opened in the table view keeps its paper when saved. */
	@Test
	public void tableViewKeepsThePaper() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><meta><view>table</view></meta><paper width=\"600\" height=\"800\" margin=\"50\"/>"
				+ "<body><para/></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				assertTrue(editor.getCurrentPanel() instanceof TableEditor);
				PageSetup paper = editor.getCurrentPanel().saveDocument().getPaper();
				assertEquals("600x800", paper.width + "x" + paper.height);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A box shows its place in the property panel, takes its fill colour from there, paints inside its handles and keeps its place through the layout guide. */
	@Test
	public void placesABoxOnThePage() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Hi</text></para><rect name='box' left='10' top='20' width='200' height='50' fillColor='#ffff00'/></body></xdoc>");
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
				// The component adds a margin band for handles around the shape. The pixel at
				// (m+2, m+2) is just inside the shape and must show its yellow fill.
				assertEquals(Color.YELLOW.getRGB(), img.getRGB(editor.getMargin() + 2, editor.getMargin() + 2));
				// A colour picked at 填充色 in the property panel goes to the box.
				com.hg.swing.ColorButton fill = (com.hg.swing.ColorButton) editor.propertyView.getField("fillColor").component;
				fill.setColor(Color.RED);
				// setColor alone does not reach the box, so the change listener is called
				// directly, as a colour pick would.
				fill.changeListener.stateChanged(new javax.swing.event.ChangeEvent(fill));
				assertEquals(Color.RED, box.element.fillColor);
				editor.getViewer(0).setSource(box);
				editor.getViewer(0).refresh();
				editor.getCurrentPanel().saveDocument();
				// Saving after the layout guide was refreshed must leave the box at its loaded
				// left 10 and top 20.
				assertEquals(10, box.element.x);
				assertEquals(20, box.element.y);
				// A drag on its margin moves it; one on the bottom-right handle resizes it.
				int m = editor.getMargin();
				// The first drag grabs the left margin band (x = m/2) and moves the box by (30,
				// 5), from 10,20 to 40,25. The second grabs the bottom-right handle, m inside the
				// far corner, and stretches by (20, 10), from 200x50 to 220x60.
				drag(box, m / 2, 12, 30, 5);
				drag(box, box.getWidth() - m, box.getHeight() - m, 20, 10);
				editor.getCurrentPanel().saveDocument();
				assertEquals(40, box.element.x);
				assertEquals(25, box.element.y);
				assertEquals(220, box.element.width);
				assertEquals(60, box.element.height);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A copy of a box (as copy, paste and the picture of the selection take it) keeps its text and its shapes. */
	@Test
	public void copiesABoxWithItsContent() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><rect name='box' left='10' top='20' width='150' height='80'><para><text>In box</text></para>"
				+ "<ellipse name='in' left='60' top='40' width='40' height='20'/></rect></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				CanvasElement box = (CanvasElement) editor.getCurrentPanel().floatingShapes.get(0);
				// The clone is turned back into a model element. Its two children must be the
				// paragraph and the ellipse it held.
				Element2 copy = (Element2) ((CanvasElement) box.clone()).toElement();
				assertEquals(2, copy.children.size());
				assertEquals("In box", ((Paragraph2) copy.children.get(0)).getText());
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** The editor of a table cell below and right of the first paints that cell's content inside itself, at the zoom. */
	@Test
	public void paintsTheEditedTableCell() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				TableCell2 cell = new TableCell2(editor.getCurrentPanel().createDocument());
				cell.setFrame(98, 31, 98, 31);
				cell.fillColor = Color.YELLOW;
				// At scale 2 the 98 by 31 cell covers 196 by 62 pixels, hence the item's size of
				// 196 + 2m by 62 + 2m. The yellow at (m+10, m+50) shows the content is painted
				// from the item's own origin, scaled, and not shifted by the cell's place on the
				// page.
				editor.setScale(2);
				DataItem item = (DataItem) CanvasElement.create(editor, cell);
				int m = editor.getMargin();
				item.setBounds(0, 0, 196 + m * 2, 62 + m * 2);
				BufferedImage img = new BufferedImage(item.getWidth(), item.getHeight(), BufferedImage.TYPE_INT_RGB);
				item.paint(img.getGraphics());
				assertEquals(Color.YELLOW.getRGB(), img.getRGB(m + 10, m + 50));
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
				// A fresh designer has one tab, and each of the two menu commands adds one more,
				// giving 3.
				assertEquals(1, editor[0].getTabCount());
				menuItem(editor[0], "表格").doClick();
				assertTrue(editor[0].getCurrentPanel() instanceof TableEditor);
				menuItem(editor[0], "文字").doClick();
				assertEquals(3, editor[0].getTabCount());
			}
		});
		// The pause runs off the event thread, so whatever the editor scheduled after making the
		// documents can run before typing starts.
		Thread.sleep(1500);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocumentView view = editor[0].getCurrentPanel();
				KeyListener[] keys = view.getKeyListeners();
				// The typed key goes to each key listener of the view directly, not through event
				// dispatch.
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

	/** 入框 puts the selected text into a box in its place. */
	@Test
	public void putsTheSelectionInABox() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Hello</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				editor.getCurrentPanel().selectAll();
				editor.editActions.insertTextBox();
				String xml = XmlWriter.toXmlString(editor.getCurrentPanel().saveDocument());
				// (?s) lets .* cross line breaks. The pattern requires a rect holding a para
				// holding a text run that reads Hello.
				assertTrue(xml, xml.matches("(?s).*<rect[^>]*>\\s*<para[^>]*>\\s*<text[^>]*>Hello</text>.*"));
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 下划线转输入项 turns a run of underscores into an input field between the words. */
	@Test
	public void turnsUnderscoresIntoAnInput() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Name ____ ok</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				editor.editBar.insertInputField();
				String xml = XmlWriter.toXmlString(editor.getCurrentPanel().saveDocument());
				// The underscore run must become an input element between a text run ending "Name
				// " and one starting " ok", with both spaces kept.
				assertTrue(xml, xml.matches("(?s).*>Name </text>\\s*<input[^>]*/>\\s*<text[^>]*> ok<.*"));
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 单元库 shows a box that stands away from the page corner in its thumbnail. */
	@Test
	public void showsABoxInTheLibraryThumbnail() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("library", "<xdoc><body><rect name='r1' left='100' top='200' width='100' height='60' fillColor='#ffff00'/></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				DocEditPanel library = new DocEditPanel(editor, f.getPath());
				BufferedImage thumb = library.drawThumbnail(0);
				// The box stands at 100,200, away from the corner, yet the thumbnail's centre
				// pixel must still be its yellow fill.
				assertEquals(Color.YELLOW.getRGB(), thumb.getRGB(DocEditPanel.THUMB_SIZE / 2, DocEditPanel.THUMB_SIZE / 2));
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 复制为 纯文本 puts the selected text on the clipboard. */
	@Test
	public void copiesTheSelectionAsPlainText() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Hello</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				editor.getCurrentPanel().selectAll();
				editor.getCurrentPanel().copyAs("txt");
				try {
					// trim drops any line ending the plain-text copy adds.
					assertEquals("Hello", java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
							.getData(java.awt.datatransfer.DataFlavor.stringFlavor).toString().trim());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 撤销 after 剪切 of the whole text, or after a character put in at the caret (插入字符), brings the text back. */
	@Test
	public void undoesACut() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Hello</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				DocumentView view = editor.getCurrentPanel();
				view.selectAll();
				view.cut();
				assertEquals("", view.getPlainText());
				menuItem(editor, "撤销").doClick();
				assertEquals("Hello", view.getPlainText());
				// A single character is inserted and undone. The text must return to Hello with
				// nothing of the insert left.
				view.insertText("\u00c6");
				menuItem(editor, "撤销").doClick();
				assertEquals("Hello", view.getPlainText());
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A paragraph's line spacing (行间距) makes its rows taller and its indent (缩进) moves them right. */
	@Test
	public void laysOutLineSpacingAndIndent() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>A</text></para><para lineSpacing='20' indent='40'><text>A</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				java.util.ArrayList rows = editor.getActiveTarget().rows;
				TextRow plain = (TextRow) rows.get(0), spaced = (TextRow) rows.get(1);
				// Both paragraphs hold the same "A", so font metrics cancel. The differences must
				// equal the lineSpacing of 20 and the indent of 40.
				assertEquals(20, spaced.rowHeight - plain.rowHeight);
				assertEquals(40, spaced.offset - plain.offset);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 置为多语言标签 makes the selected text a t() expression, which the run translates. */
	@Test
	public void tagsTheSelectedTextForTranslation() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Hello</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				editor.getActiveTarget().selectAll();
				// "$translate$" with an empty value is the attribute that wraps the selection.
				// Hello becomes the quoted argument of t() inside the expression markers.
				editor.ribbon.applyAttribute("$translate$", "");
				assertEquals("{%t('Hello')%}", ((Paragraph2) editor.getCurrentPanel().saveDocument().paraList.get(0)).getText());
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A run set to 上标 (valign top, half size) is drawn at the top of its row, not below it. */
	@Test
	public void drawsASuperscriptInItsRow() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>x</text><text fontSize='8' valign='top'>2</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				TextRow row = (TextRow) editor.getActiveTarget().rows.get(0);
				// x0 is where the second run starts: the row offset plus the width of the first
				// run. Ink is counted only from x0 onward, so the x is ignored, and the image is
				// exactly one row tall, so any ink found lies inside the row.
				int x0 = row.offset + (int) ((StyledText) row.items.get(0)).getWidth3();
				BufferedImage img = new BufferedImage(x0 + 40, row.rowHeight, BufferedImage.TYPE_INT_ARGB);
				java.awt.Graphics2D g = img.createGraphics();
				row.drawItems(g, 0, 0);
				g.dispose();
				int ink = 0;
				for (int x = x0; x < img.getWidth(); x++) {
					for (int y = 0; y < img.getHeight(); y++) {
						if ((img.getRGB(x, y) >>> 24) != 0) {
							ink++;
						}
					}
				}
				assertTrue(ink > 0);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A run holding a page token that shows nothing in the designer is kept on save. */
	@Test
	public void keepsARunHoldingAPageToken() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				com.hg.xdoc.XDocBuilder b = new com.hg.xdoc.XDocBuilder();
				b.setXml("<xdoc><body><para><text>Head: </text><text fontStyle='bold'>#HEADING#</text></para>"
						+ "<para><text fontStyle='bold'>#HEADING#</text></para></body></xdoc>");
				String xml = b.getXml();
				// Splitting on the token gives one more piece than the number of times it occurs,
				// as long as text follows the last one. Two runs must therefore give 2.
				assertEquals(xml, 2, xml.split("#HEADING#").length - 1);
			}
		});
	}

	private static void drag(Component c, int x, int y, int dx, int dy) {
		// Press and drag carry BUTTON1_DOWN_MASK as a real left-button drag would. The release, at
		// the end point, carries no mask.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x + dx, y + dy, 0, false));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x + dx, y + dy, 1, false, MouseEvent.BUTTON1));
	}

	/** A property set on a clicked table cell goes to the cell, and the panel stays on it for the next one. */
	@Test
	public void keepsTheClickedCellInThePanel() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><table colWidths='96,96' rowHeights='24,24' width='192' height='48'><cell/><cell col='1'/><cell row='1'/><cell col='1' row='1'/></table></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				TableEditor2 table = (TableEditor2) editor.getCurrentPanel().embeddedShapes.get(0);
				editor.setActiveTarget(table);
				int m = editor.getMargin();
				// With columns 96 wide and rows 24 tall, the point (140, 12) lies in column 1 and
				// row 0, so cells is indexed [row][column]. The second setAttribute must still
				// reach that same cell, which shows the panel kept it.
				table.onMouseClickedAt(m + 140, m + 12, new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, m + 140, m + 12, 1, false, MouseEvent.BUTTON1));
				editor.propertyView.setAttribute("padding", "4");
				editor.propertyView.setAttribute("padding", "2");
				assertEquals(2, table.cells[0][1].padding);
				assertEquals(table.cells[0][1], editor.propertyView.element);
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** 定位当前编辑项 on the edited cell in the third row selects that cell under the table's third row in the outline. */
	@Test
	public void locatesTheEditedCellInTheOutline() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><table name='tbl' colWidths='96,96' rowHeights='24,24,24' width='192' height='72'><cell name='a1'/><cell name='b1' col='1'/>"
				+ "<cell name='a2' row='1'/><cell name='b2' col='1' row='1'/><cell name='a3' row='2'><para><text>X</text></para></cell><cell name='b3' col='1' row='2'/></table></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				TableEditor2 table = (TableEditor2) editor.getCurrentPanel().embeddedShapes.get(0);
				int m = editor.getMargin();
				// (48, 60) lies in column 0 and row 2 (y from 48 to 71), the cell a3. It is
				// clicked twice, and the test then takes the table's first floating shape as the
				// edited cell.
				MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, m + 48, m + 60, 1, false, MouseEvent.BUTTON1);
				table.onMouseClickedAt(m + 48, m + 60, click);
				table.onMouseClickedAt(m + 48, m + 60, click);
				editor.selectContainerPath((CanvasElement) table.floatingShapes.get(0));
				javax.swing.JTree tree = (javax.swing.JTree) ((javax.swing.JScrollPane) editor.outline.getComponent(1)).getViewport().getView();
				assertEquals("[数据向导, 内容, tbl, 行, 第3行, a3]", String.valueOf(tree.getSelectionPath()));
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** With only the caret in a run, 文本属性 and a property set in the panel go to that run. */
	@Test
	public void setsARunPropertyAtTheCaret() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File f = docFile("editor", "<xdoc><body><para><text>Plain </text><text fontSize='20'>Tip</text></para></body></xdoc>");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DocEditor editor = DocEditor.launch();
				editor.openDocument(f.getPath(), "");
				ContainerItem target = editor.getActiveTarget();
				// Element 1 is the second run, Tip, and offset 1 puts the caret after its T with
				// nothing selected.
				target.caret.element = 1;
				target.caret.offset = 1;
				editor.showCurrentProps();
				editor.propertyView.setAttribute("toolTip", "RunTip");
				String xml = XmlWriter.toXmlString(editor.getCurrentPanel().saveDocument());
				assertTrue(xml, xml.matches("(?s).*<text [^>]*toolTip=\"RunTip\"[^>]*>Tip<.*"));
				SwingUtilities.getWindowAncestor(editor).dispose();
			}
		});
	}

	/** A temporary document file holding the xml. */
	private static File docFile(String prefix, String xml) throws Exception {
		File f = File.createTempFile(prefix, ".xdoc");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		return f;
	}

	/**
	 * Searches each top-level menu and one level of submenus for an item whose text equals the
	 * given text exactly. getMenu and getItem return null for entries that are not menus or items,
	 * hence the null checks. A missing item fails the test with an AssertionError naming the text.
	 */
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
