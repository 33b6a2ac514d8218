package com.obdatix.doc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The slide view (document view "slide"): a column of page thumbnails (PageListPanel) over the
 * slide layouts (SlideEditorPanel) beside a pane (DocEditorPane) that edits the selected page.
 * Every paragraph child or shape of the document is one page; saveDocument writes the pages back,
 * one paragraph each.
 */
public class EditorFrame extends DocumentView {
	/** The pane editing the selected page. */
	public DocEditorPane editorPane;
	/** The page list. */
	public PageListPanel pageList;
	/** The paper under the edited page, sized by refreshLayout. */
	public PageArea pageView;
	public Ruler horizontalRuler;
	public Ruler verticalRuler;
	public PageDecorator pageDecorator = new PageDecorator();
	private JComponent panel;

	public EditorFrame(DocEditor editor, XDoc doc) {
		super(editor, doc);
		pageView = new PageArea();
		horizontalRuler = new Ruler(true);
		verticalRuler = new Ruler(false);
		// Hidden, so that DocEditorPane paints the paper with the edited page over it.
		pageView.setVisible(false);
		horizontalRuler.setVisible(false);
		verticalRuler.setVisible(false);
		editorPane = new DocEditorPane(this);
		pageList = new PageListPanel(this, editorPane);
		pageList.loadDoc(document);
		editorPane.relayout();
		JSplitPane lists = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(pageList),
				new JScrollPane(new SlideEditorPanel(this, editorPane)));
		lists.setResizeWeight(0.7);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lists,
				new JScrollPane(editorPane));
		split.setDividerLocation(160);
		JPanel p = new JPanel(new BorderLayout());
		p.add(split, BorderLayout.CENTER);
		panel = p;
		pageList.selectPage(0);
	}

	public JComponent getScrollPane() {
		return panel != null ? panel : super.getScrollPane();
	}

	public void setDocument(XDoc adoc) {
		super.setDocument(adoc);
		if (pageList != null) {
			pageList.loadDoc(adoc);
			pageList.selectPage(0);
		}
	}

	/** The pages written back into the document. */
	public XDoc saveDocument() {
		if (pageList == null) {
			return super.saveDocument();
		}
		return pageList.syncDoc();
	}

	/** Places the page area or a ruler in the editor pane: rulers 24 pixels wide at the top and left. */
	public void layoutComponent(JComponent c) {
		Dimension d = pageView.getPreferredSize();
		if (c == pageView) {
			c.setBounds(24, 24, d.width, d.height);
		} else if (c == horizontalRuler) {
			c.setBounds(24, 0, d.width, 24);
		} else if (c == verticalRuler) {
			c.setBounds(0, 24, 24, d.height);
		}
	}

	/** The paper of the document at the current scale. */
	public class PageArea extends JComponent {
		public Dimension getPreferredSize() {
			PageSetup paper = document.getPaper();
			return new Dimension(frame.toPixels(paper.width), frame.toPixels(paper.height));
		}

		public void refreshLayout() {
			setSize(getPreferredSize());
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/** A ruler along the top (horizontal) or left side of the page with a tick every 10 units. */
	public class Ruler extends JComponent {
		private boolean horizontal;

		public Ruler(boolean horizontal) {
			this.horizontal = horizontal;
		}

		public void refreshLayout() {
			Dimension d = pageView.getPreferredSize();
			setSize(horizontal ? d.width : 24, horizontal ? 24 : d.height);
		}

		protected void paintComponent(Graphics g) {
			if (!isVisible()) {
				return;
			}
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.DARK_GRAY);
			int len = horizontal ? getWidth() : getHeight();
			for (int u = 0; frame.toPixels(u) < len; u += 10) {
				int p = frame.toPixels(u);
				int t = u % 100 == 0 ? 12 : 6;
				if (horizontal) {
					g.drawLine(p, 24 - t, p, 24);
				} else {
					g.drawLine(24 - t, p, 24, p);
				}
			}
		}
	}

	/** Draws the page shadow before and the page border after the page content. */
	public class PageDecorator {
		public void paintBegin(Graphics2D g, int x, int y) {
			Dimension d = pageView.getPreferredSize();
			g.setColor(Color.GRAY);
			g.fillRect(x + 3, y + 3, d.width, d.height);
		}

		public void paintEnd(Graphics2D g, int x, int y) {
			Dimension d = pageView.getPreferredSize();
			g.setColor(Color.BLACK);
			g.drawRect(x, y, d.width - 1, d.height - 1);
		}
	}
}
