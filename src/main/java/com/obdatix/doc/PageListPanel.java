/*
 * Shows an XDoc's pages as a vertical strip of scaled thumbnails and keeps one selected page open
 * in a DocEditorPane. loadDoc flattens paragraph children and shapes into the pages list, and
 * syncDoc writes that list back with one paragraph per page. Before the selection, the paper or
 * the document changes, saveEditorPage stores the editor's copy back into the slot of the page
 * that is still selected. The editor therefore works on its own copy, and any code that changes
 * selectedIndices directly decides whether that copy is kept.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class PageListPanel extends JComponent implements MouseListener, KeyListener, MouseMotionListener {
	public PageListPanel(EditorFrame context, DocEditorPane editor) {
		this.editor = editor;
		this.context = context;
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		this.addKeyListener(this);
		setTransferHandler(new PageTransferHandler(this));
	}

	public void loadDoc(XDoc doc) {
		this.doc = doc;

		pages = new ArrayList();
		for (int i = 0; i < this.doc.paraList.size(); i++) {
			Paragraph2 p = (Paragraph2) this.doc.paraList.get(i);
			for (int j = 0; j < p.children.size(); j++) {
				// Each child of each paragraph becomes its own page sized to the printable area;
				// shapes are appended after all paragraph pages.
				Element2 block = wrapBlock((DocNode) p.children.get(j));
				block.width = doc.getPaper().getPrintWidth();
				block.height = doc.getPaper().getPrintHeight();
				pages.add(block);
			}
		}
		for (int i = 0; i < this.doc.shapeList.size(); i++) {
			Element2 block = wrapBlock((Element2) this.doc.shapeList.get(i));
			block.width = doc.getPaper().getPrintWidth();
			block.height = doc.getPaper().getPrintHeight();
			pages.add(block);
		}

		if (pages.size() == 0) {
			pages.add(newPage());
		}

		relayout();
		// Leaves no selection, so no editor page is saved into the new list until a page is
		// selected.
		selectedIndices = null;
	}

	/**
	 * A QueryItem with exactly one Element2 child unwraps to that child, or to the content of a
	 * TableCell2. Any other Element2 is used as is. Every other node gets a new ownerless
	 * Element2, and only a TextElement is carried into it, wrapped in a new Paragraph2.
	 */
	private Element2 wrapBlock(DocNode src) {
		Element2 block;
		if (src instanceof QueryItem && src.children.size() == 1 && src.children.get(0) instanceof Element2) {
			block = (Element2) src.children.get(0);
			if (block instanceof TableCell2) {
				block = ((TableCell2) block).getContent();
			}
		} else {
			if (src instanceof Element2) {
				block = (Element2) src;
			} else {
				block = new Element2(src.doc);
				block.owner = null;
				if (src instanceof TextElement) {
					Paragraph2 p = new Paragraph2(src.doc);
					p.children.add(src);
					block.children.add(p);
				}
			}
		}
		return block;
	}

	public XDoc syncDoc() {
		// Shapes are dropped from the doc, so pages that came from shapes return as paragraphs;
		// saving first puts the editor's edits into the list.
		doc.shapeList.clear();
		doc.paraList.clear();
		saveEditorPage();
		for (int i = 0; i < pages.size(); i++) {
			Paragraph2 p = new Paragraph2(doc);
			p.children.add(pages.get(i));
			doc.paraList.add(p);
		}
		return doc;
	}

	public void selectPage(int index) {
		setSelection(new int[] { index });
	}

	public void setSelection(int[] indices) {
		if (pages.size() == 0) {
			pages.add(newPage());
		}
		if (indices != null) {
			// The save must run before selectedIndices changes, because it writes into the slot of
			// the old selection. A null argument clears the selection without saving.
			saveEditorPage();
			selectedIndices = indices;
			editor.showItem((Element2) pages.get(getSelectedIndex()));
			repaint();
		} else {
			selectedIndices = null;
		}
	}

	private void saveEditorPage() {
		if (selectedIndices != null) {
			// The list entry is replaced with the object returned by the editor's cloneSelected.
			pages.set(getSelectedIndex(), editor.cloneSelected());
		}
	}

	public void setPaper(PageSetup paper) {
		doc.setPaper(paper);
		// The back and front rects cover the whole paper, while each page covers only the
		// printable area.
		doc.backRect.width = paper.width;
		doc.backRect.height = paper.height;
		doc.frontRect.width = paper.width;
		doc.frontRect.height = paper.height;

		saveEditorPage();
		for (int i = 0; i < pages.size(); i++) {
			Element2 block = (Element2) pages.get(i);
			block.width = paper.getPrintWidth();
			block.height = paper.getPrintHeight();
		}
	}

	public Dimension getPreferredSize() {
		PageSetup paper = doc.getPaper();
		Rectangle rc = getVisibleRect();
		// Each slot keeps the paper's aspect ratio at the visible width. For example, paper of 210
		// by 297 shown at a width of 300 gives about 424.3 px per page, so three pages need 1272
		// px.
		double pageHeight = ((double) paper.height) / paper.width * rc.width;

		return new Dimension(rc.width, (int) (pages.size() * pageHeight));
	}

	protected void paintComponent(Graphics g) {
		PageSetup paper = doc.getPaper();
		Rectangle rcVisible = getVisibleRect();
		int pageWidth = rcVisible.width;
		int pageHeight = (int) (((double) paper.height) / paper.width * rcVisible.width);

		final int margin = 8;
		pageWidth -= margin * 2;
		// The slot pitch is still the full height: a 300 by 424 slot leaves a 284 by 408 page
		// drawn at (8, index*424+8).
		pageHeight -= margin * 2;

		Graphics2D g2 = (Graphics2D) g;
		if (context.frame.isAntiAlias()) {
			if (ImageUtil.textAntialiasing != null)
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ImageUtil.textAntialiasing);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}

		Rectangle rc = getVisibleRect();
		Color selectColor = UIManager.getColor("Table.selectionBackground");
		if (selectColor == null)
			selectColor = Color.LIGHT_GRAY;
		Font font = new Font("", Font.BOLD, pageHeight / margin);
		for (int index = 0; index < pages.size(); index++) {
			Rectangle pageRect = new Rectangle(margin, index * (pageHeight + margin * 2) + margin, pageWidth, pageHeight);
			// Only thumbnails that touch the visible area are painted.
			if (!rc.intersects(pageRect))
				continue;
			if (isSelected(index)) {
				Rectangle selectRect = new Rectangle(0, index * (pageHeight + margin * 2), pageWidth + margin * 2, pageHeight + margin * 2);
				g2.setColor(selectColor);
				g2.fill(selectRect);
			}
			g2.setColor(Color.WHITE);
			g2.fill(pageRect);
			Graphics2D g3 = (Graphics2D) g.create(pageRect.x, pageRect.y, pageRect.width, pageRect.height);
			// Scales paper units to thumbnail pixels, so the back rect, the page and the front
			// rect all paint in paper coordinates.
			g3.scale(((double) pageWidth) / paper.width, ((double) pageHeight) / paper.height);
			doc.backRect.paint(g3);
			// The page content is offset by the paper margins, and the offset is undone before the
			// front rect paints at the paper origin.
			g3.translate(doc.getPaper().getLeftMargin(), doc.getPaper().getTopMargin());
			((Element2) pages.get(index)).paint(g3);
			g3.translate(-doc.getPaper().getLeftMargin(), -doc.getPaper().getTopMargin());
			doc.frontRect.paint(g3);
			g3.dispose();
			g2.setColor(Color.BLACK);
			g2.draw(pageRect);
			g2.setFont(font);
			g2.setColor(Color.WHITE);
			// The number is drawn twice, in white and then in gray one pixel up and left, at a
			// font size of pageHeight/8.
			g2.drawString(String.valueOf(index + 1), pageRect.x + margin, pageRect.y + pageHeight / 2);
			g2.setColor(Color.GRAY);
			g2.drawString(String.valueOf(index + 1), pageRect.x + margin - 1, pageRect.y + pageHeight / 2 - 1);
		}
	}

	private boolean isSelected(int index) {
		if (selectedIndices != null) {
			for (int i = 0; i < selectedIndices.length; i++) {
				if (selectedIndices[i] == index)
					return true;
			}
		}
		return false;
	}

	public int getSelectedIndex() {
		// Returns the first selected index, or 0 with no selection, clamped to the last page; an
		// empty list gives -1.
		int index = 0;
		if (selectedIndices != null) {
			index = selectedIndices[0];
		}
		if (index >= pages.size()) {
			index = pages.size() - 1;
		}
		return index;
	}

	private Element2 newPage() {
		Element2 block = new Element2(doc);
		block.owner = null;
		block.width = doc.getPaper().getPrintWidth();
		block.height = doc.getPaper().getPrintHeight();
		return block;
	}

	private void relayout() {
		if (getParent() != null)
			getParent().doLayout();
	}

	public void insertPage() {
		// The new page goes after the current one, so the old selection index still points at the
		// same page when selectPage saves the editor's copy.
		pages.add(getSelectedIndex() + 1, newPage());
		relayout();
		selectPage(getSelectedIndex() + 1);
		context.frame.refreshView();
	}

	public void deletePages() {
		// Pages are collected as objects first, so removing one does not shift the indices of the
		// rest; indices past the end are ignored.
		List toDelete = new ArrayList();
		for (int i = 0; i < selectedIndices.length; i++) {
			if (selectedIndices[i] < pages.size()) {
				toDelete.add(pages.get(selectedIndices[i]));
			}
		}
		for (int i = 0; i < toDelete.size(); i++) {
			pages.remove(toDelete.get(i));
		}
		if (pages.size() == 0)
			pages.add(newPage());
		// The index is taken before clearing and clamped to the shorter list: deleting page 4 of
		// five selects index 3. Clearing stops selectPage from saving the deleted page back.
		int index = getSelectedIndex();
		selectedIndices = null;
		relayout();
		selectPage(index);
		context.frame.refreshView();
	}

	public int pageAt(Point p) {
		PageSetup paper = doc.getPaper();
		Rectangle rc = getVisibleRect();
		double pageHeight = ((double) paper.height) / paper.width * rc.width;
		// Uses the same slot height as getPreferredSize: at 424.3 px per slot, y=900 gives index
		// 2, and larger indices clamp to the last page.
		int index = (int) Math.floor(p.y / pageHeight);
		if (index > pages.size() - 1)
			index = pages.size() - 1;
		return index;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		selectPage(pageAt(e.getPoint()));
		requestFocus();
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/** Insert adds a page after the selected one, Delete removes the selected pages. */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_INSERT) {
			insertPage();
		} else if (e.getKeyCode() == KeyEvent.VK_DELETE && selectedIndices != null) {
			deletePages();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public int[] getSelectedIndices() {
		return selectedIndices;
	}

	public void mouseDragged(MouseEvent e) {
		// Any drag motion starts a MOVE export through the PageTransferHandler.
		getTransferHandler().exportAsDrag(this, e, TransferHandler.MOVE);
	}

	public void mouseMoved(MouseEvent e) {
	}

	public XDoc getDoc() {
		return doc;
	}

	public DocEditor getContext() {
		return context.frame;
	}

	public void refresh() {
		// Saves the editor's copy first so it is resized along with the other pages.
		saveEditorPage();
		for (int i = 0; i < pages.size(); i++) {
			Element2 block = (Element2) pages.get(i);
			block.width = doc.getPaper().getPrintWidth();
			block.height = doc.getPaper().getPrintHeight();
		}

		int index = getSelectedIndex();
		// Cleared before reselecting so that the editor's copy does not overwrite the resized page.
		selectedIndices = null;
		selectPage(index);
		repaint();
		context.frame.refreshView();
	}

	/**
	 * One Element2 per page, in display order.
	 */
	public List pages;

	protected DocEditorPane editor;
	protected EditorFrame context;
	/**
	 * Null means no selection; only the first entry is shown in the editor.
	 */
	protected int selectedIndices[] = null;
	private XDoc doc;
	private static final int MARGIN = 8;
}
