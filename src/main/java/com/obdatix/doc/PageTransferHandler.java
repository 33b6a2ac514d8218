/*
 * Handles drag-and-drop and clipboard transfer for a page list whose pages are Element2 objects in
 * the editor's pages list. Export serializes the selected pages to XML, both as one string per
 * page and as one concatenated string. After a move, exportDone removes the dragged originals.
 * Import tries the application's own flavors first, then the HTML and RTF readers, then plain
 * strings and images. Each payload becomes pages inserted after the current selection through
 * insertFragment.
 */
package com.obdatix.doc;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.hg.swing.MultiTransferable;

public class PageTransferHandler extends TransferHandler {
	private PageListPanel editor;
	
	/**
	 * Pages captured by createTransferable for the current drag; exportDone removes them on a move
	 * and then clears the field.
	 */
	private ArrayList draggedItems;
	
	/**
	 * Returns true if any flavor is one of these custom flavors or has the string MIME type.
	 */
	public boolean canImport(JComponent arg0, DataFlavor[] flavors) {
		for(int n=0; n<flavors.length; n++)
			if(flavors[n] == DragUtil.mRectXmlFlavor || flavors[n] == DragUtil.slideFlavor ||
					flavors[n] == DragUtil.sRectXmlFlavor ||
					flavors[n] == DragUtil.sRectXmlTxtFlavor ||
					flavors[n].isMimeTypeEqual(DataFlavor.stringFlavor))
				return true;
		
		return false;
	}
	
	/**
	 * Always accepts. During a slide drag it selects the page under the cursor, because importData
	 * inserts after the selected index.
	 */
	public boolean canImport(TransferSupport support) {
		int old = editor.getSelectedIndex();
		DataFlavor[] flavors = support.getDataFlavors();
		for(int n=0; n<flavors.length; n++)
			if(flavors[n] == DragUtil.slideFlavor) {
				int index = editor.pageAt(support.getDropLocation().getDropPoint());
				if(old != index)
					editor.selectPage(index);
				
			}
		
		return true;
		
	}
	
	public PageTransferHandler(PageListPanel editor) {
		this.editor = editor;
	}

	/**
	 * Returns null when there is no selection array. Indices past the end of pages are skipped:
	 * they leave a null slot in xmls and are left out of the concatenated string.
	 */
	protected Transferable createTransferable(JComponent source) {
		int[] indexes = this.editor.getSelectedIndices();
		if(indexes != null) {
			String[] xmls = new String[indexes.length];
			StringBuffer sb = new StringBuffer();
			draggedItems = new ArrayList();
			for(int n=0; n<indexes.length; n++) {
				if(indexes[n] < this.editor.pages.size()) {
					Element2 item = (Element2)this.editor.pages.get(indexes[n]);
					draggedItems.add(item);
					xmls[n] = XmlWriter.toElement(item).asXML();
					sb.append(xmls[n]);
				}
			}
			return new MultiTransferable(new Object[]{xmls, sb.toString()}, 
					new DataFlavor[] {DragUtil.slideFlavor, DataFlavor.stringFlavor});
		}
		
		return null;
	}

	public int getSourceActions(JComponent source) {
		return TransferHandler.COPY_OR_MOVE;
	}

	/**
	 * Action 2 is TransferHandler.MOVE. The inserted pages are new objects parsed from XML, so
	 * removing draggedItems takes out only the originals. The selection is cleared first and the
	 * earlier index reselected afterwards.
	 */
	protected void exportDone(JComponent source, Transferable data, int action) {
		int index = editor.getSelectedIndex();
		editor.setSelection((int[])null);
		if(action == 2) {
			if(draggedItems != null)
				for(int n=0; n<draggedItems.size(); n++)
					editor.pages.remove(draggedItems.get(n));
		}
		editor.selectPage(index);
		draggedItems = null;
	}
	
	public boolean importData(JComponent c, Transferable transferable) {
		boolean OK = false;
		
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		
		// Inserts just after the selected page. A selection index of -1 gives pos 0, the front of
		// the list.
		int pos = editor.getSelectedIndex() + 1;
		editor.setSelection((int[])null);
		
		if(pos < 0)
			pos = 0;
		
		// First pass: the first application-specific flavor found decides the import. OK is set
		// even when parsing threw, so no fallback pass runs in that case.
		for(int n=0; n<flavors.length; n++) {
			if(flavors[n] == DragUtil.mRectXmlFlavor || flavors[n] == DragUtil.slideFlavor ) {
				try {
					String[] strs = (String[])transferable.getTransferData(flavors[n]);
					for(int m=0; m<strs.length; m++) {
						// Each string becomes one page, placed consecutively: with pos 3, three
						// strings land at 3, 4 and 5.
						Element2 fragment = DocLoader.parse(editor.getDoc(), strs[m]);
						insertFragment(pos + m, fragment);
					}
				} catch (Exception e) {
				}
				OK = true;
				break;
			}
			else if(flavors[n] == DragUtil.sRectXmlFlavor) {
				try {
					String str = (String)transferable.getTransferData(flavors[n]);
					Element2 fdoc = DocLoader.parse(editor.getDoc(), str);
					if(fdoc != null) {
						// A wrapper with a single element child is unwrapped, so that child
						// becomes the page.
						if(fdoc.children.size() == 1 && fdoc.children.get(0) instanceof Element2)
							fdoc = (Element2)fdoc.children.get(0);
						this.insertFragment(pos, fdoc);
					}
				} catch (Exception e) {
				}
				OK = true;
				break;
			}
			else if(flavors[n] == DragUtil.sRectXmlTxtFlavor) {
				try {
					String str = (String)transferable.getTransferData(flavors[n]);
					Element2 fdoc = DocLoader.parse(editor.getDoc(), str);
					if(fdoc != null) {
						fdoc.autoSize();
						this.insertFragment(pos, fdoc);
					}
				} catch (Exception e) {
				}
				OK = true;
				break;
			}
			
			
			else if(flavors[n] == DragUtil.compTypeFlavor) {
				try {
					// The transferred text is a component type number, and the element of the
					// newly created shape is inserted.
					CanvasElement editorItem = new CanvasElement(editor.getContext(), editor.getDoc());
					String str = (String)transferable.getTransferData(flavors[n]);
					int compType = Integer.parseInt(str);
					this.insertFragment(pos, editorItem.createShape(compType).element);
				} catch (Exception e) {
				}
				OK = true;
				break;
			}
			else if(flavors[n] == DragUtil.xdataFlavor) {
				try {
					String[] strs = (String[])transferable.getTransferData(flavors[n]);
					for(int m=0; m<strs.length; m++) {
						// Each string is turned into a component at the origin, and its element
						// form becomes a page.
						CanvasElement item = editor.getContext().xmlPanel.createComponent(this.editor.getDoc(), strs[m],new Point(0, 0), null);
						if(item != null) {
							item.selected = true;
							this.insertFragment(pos + m, (Element2)item.toElement());
						}
					}
				} catch (Exception e) {
				}
				OK = true;
				break;
			}
			else if(flavors[n] == DragUtil.varTreeFlavor) {
				try {
					String[] strs = (String[])transferable.getTransferData(flavors[n]);
					for(int m=0; m<strs.length; m++) {
						// Each string becomes the text of a new empty element.
						Element2 paper = new Element2(editor.getDoc());
						Element2.setText(paper, strs[m]);
						
						insertFragment(pos + m, paper);
					}
				} catch (Exception e) {
				}
				OK = true;
				break;
			}
		}
		
		// Second pass: HTML via a Reader or RTF via an InputStream. The first matching
		// representation ends the loop whether or not reading worked, but OK is set only on
		// success, so a failure still reaches the third pass.
		if(!OK) {
			for(int n=0; n<flavors.length; n++) {
				DataFlavor flavor = flavors[n];
				if(flavor.getMimeType().startsWith("text/html")) {
					Class rep = flavor.getRepresentationClass();
					if(rep.equals(Reader.class)) {
						try {
							XDoc doc = HtmlReader.read((Reader) transferable.getTransferData(flavor));
							insertDocument(doc, pos);
							OK = true;
						} catch (Throwable t) {}
						break;
					}
				}
				if(flavor.getMimeType().startsWith("text/rtf")) {
					Class rep = flavor.getRepresentationClass();
					if(rep.equals(InputStream.class)) {
						try {
							XDoc doc = RtfReader.read((InputStream) transferable.getTransferData(flavor));
							insertDocument(doc, pos);
							OK = true;
						} catch (Throwable t) {}
						break;
					}
				}
			}
		}
		
		if(!OK) {
			for(int n=0; n<flavors.length; n++) {
				if(flavors[n].isMimeTypeEqual(DataFlavor.stringFlavor)) {
					try {
						String str = transferable.getTransferData(flavors[n]).toString().trim();
						// Text that starts like an HTML page goes through the HTML reader. Other
						// text in angle brackets is parsed as element XML inside a rect root, so
						// several sibling elements parse and each becomes a page. Anything else
						// becomes one auto-sized text box.
						if(str.startsWith("<html") || str.startsWith("<!DOCTYPE html")) {
							XDoc doc = HtmlReader.read(new StringReader(str));
							insertDocument(doc, pos);
						}
						else if(str.startsWith("<") && str.endsWith(">")) {
							Element2 fdoc = DocLoader.parse(editor.getDoc(), "<rect>" + str + "</rect>");
							ArrayList children = fdoc.children;
							for(int m=0; m<children.size(); m++) {
								// A child that is not an Element2 throws a ClassCastException,
								// which is caught below and leaves the pages inserted before it in
								// place.
								Element2 box = (Element2)children.get(m);
								
								insertFragment(pos + m, box);
							}
						}
						else {
							Element2 box = new Element2(editor.getDoc());
							box.name = "__blank";
							box.href = "";
							Element2.setText(box, str);
							box.sizeMode = "autosize";
							box.autoSize();
							insertFragment(pos, box);
						}
					} catch (Exception e) {
					}
					OK = true;
					break;
				}
				else if(flavors[n].isMimeTypeEqual(DataFlavor.imageFlavor)) {
					try {
						BufferedImage bi = (BufferedImage) transferable.getTransferData(flavors[n]);
						// An image payload becomes one image shape page.
						insertFragment(pos, DocTransferHandler2.createImageShape(editor.getDoc(), bi, ""));
					} catch (Exception e) {
					}
					OK = true;
					break;
				}
			}
		}
		
		// Reselects the insertion position whether or not anything was imported.
		editor.selectPage(pos);
		
		return OK;
	}

	/**
	 * Wraps a document read from HTML or RTF, paragraphs first and then shapes, into one
	 * auto-sized blank box that becomes a single page.
	 */
	private void insertDocument(XDoc rdoc, int insertIndex) {
		Element2 box = new Element2(editor.getDoc());
		box.name = "__blank";
		box.href = "";
		box.children.addAll(rdoc.paraList);
		box.children.addAll(rdoc.shapeList);
		box.sizeMode = "autosize";
		box.autoSize();
		insertFragment(insertIndex, box);
	}
	
	/**
	 * Stamps the page list's paper size onto the fragment before insertion.
	 */
	private void insertFragment(int boxIndex, Element2 fragment) {
		fragment.paperWidth = editor.getDoc().getPaper().getWidth();
		fragment.paperHeight = editor.getDoc().getPaper().getHeight();
		editor.pages.add(boxIndex, fragment);
	}
	
}
