/*
 * Shows a document's tables as tabs in a JTabbedPane, one GridScrollPane per QueryItem, followed
 * by a trailing placeholder tab whose component is null. setDocument must run first: it builds the
 * toolbar once, rebuilds the tabs from DocLoader.parseSheets, and copies the paper, background and
 * foreground into a private embedded document (sheet). The row, column, merge, rename, insert and
 * remove actions all work on the selected tab. saveDocument rebuilds the paragraph list with one
 * paragraph per tab, and copies the paper, background and foreground back from the embedded
 * document.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.PopupMenuManager;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * 表编辑器
 */
public class TableEditor extends DocumentView {
	/**
	 * Holds one GridScrollPane per table and a final placeholder tab with a null component;
	 * several methods cast the selected component to GridScrollPane only after checking it is not
	 * null.
	 */
	private JTabbedPane tabs;
	private JComponent panel;
	/**
	 * Holds the paper, background and foreground while they are being edited; saveDocument copies
	 * them back into the document.
	 */
	private EmbedDocShape sheet;

	public JComponent getScrollPane() {
		return panel;
	}

	public TableEditor(DocEditor editor, XDoc doc) {
		super(editor, doc);
	}

	/**
	 * The null check skips the placeholder tab and the case where nothing is selected.
	 */
	protected void mergeCells() {
		Component c = tabs.getSelectedComponent();
		if (c != null)
			((GridScrollPane) c).canvas.toggleMerge();
	}

	protected void insertRow() {
		Component c = tabs.getSelectedComponent();
		if (c != null)
			((GridScrollPane) c).canvas.insertRows();
	}

	protected void insertColumn() {
		Component c = tabs.getSelectedComponent();
		if (c != null)
			((GridScrollPane) c).canvas.insertColumns();
	}

	protected void renameTable() {
		Component c = tabs.getSelectedComponent();
		if (c != null) {
			QueryItem g = ((GridScrollPane) c).selectionHandler
					.getElement();
			String t = ErrorDialog.inputText(c, "表名", g.name);
			if (t != null) {
				g.name = t;
				tabs.setTitleAt(tabs.getSelectedIndex(), t);
			}
		}
	}

	/**
	 * A tab counts as the placeholder when its component is null. An index of -1, meaning no
	 * selection, is never treated as the placeholder.
	 */
	private boolean isPlaceholderTab(int i) {
		if (i >= 0 && tabs.getComponentAt(i) == null)
			return true;
		return false;
	}

	private boolean isPlaceholderSelected() {
		return isPlaceholderTab(tabs.getSelectedIndex());
	}

	/**
	 * When removals leave only the placeholder, a blank table is added so that at least one table
	 * tab always exists.
	 */
	private void ensurePlaceholderTab() {
		// 除占位符外至少保留一个表页
		if (tabs.getTabCount() == 1)
			this.addTab(null);
	}

	/**
	 * A null argument creates an empty table named "表" plus the current tab count, so two tables
	 * and the placeholder give "表3". The new tab goes before the placeholder when the placeholder
	 * is selected, and otherwise right after the selected tab. With no tabs the selected index is
	 * -1, so the first table lands at index 0 and later ones keep their list order.
	 */
	private void addTab(QueryItem g) {
		if (g == null) {
			g = new QueryItem(document);
			g.name = new StringBuffer("表").append(tabs.getTabCount())
					.toString();
		}

		int i = tabs.getSelectedIndex();
		if (this.isPlaceholderSelected()) {
			tabs.insertTab(g.name, Resource.getIcon("table"),
					new GridScrollPane(this, g), null, i);
			tabs.setSelectedIndex(i);
		} else {
			tabs.insertTab(g.name, Resource.getIcon("table"),
					new GridScrollPane(this, g), null, i + 1);
			tabs.setSelectedIndex(i + 1);
		}
	}

	/**
	 * The placeholder cannot be removed. If the selection falls on it after a removal, the
	 * selection moves to the first tab.
	 */
	protected void removeTab() {
		if (!this.isPlaceholderSelected()) {
			tabs.removeTabAt(tabs.getSelectedIndex());
			ensurePlaceholderTab();
			if (this.isPlaceholderSelected())
				tabs.setSelectedIndex(0);
		}
	}

	/**
	 * Every tab, including the placeholder, gets a paragraph; the placeholder's paragraph stays
	 * empty. The old shape list is cleared and not rebuilt here.
	 */
	public XDoc saveDocument() {
		if (document != null) {
			document.metaMap.put("scale", String.valueOf(document.scale));
			document.xdataUrl = this.frame.xmlPanel.getAddressText();
			// 拷贝纸张、背景、前景到XDoc
			document.setPaper(sheet.embeddedDoc.getPaper());
			document.backRect = DocLoader.copyElement(document,
					sheet.embeddedDoc.backRect);
			document.frontRect = DocLoader.copyElement(document,
					sheet.embeddedDoc.frontRect);
			// 段落
			document.paraList.clear();
			document.shapeList.clear();
			for (int i = 0; i < tabs.getTabCount(); ++i) {
				Paragraph2 para = new Paragraph2(document);
				document.paraList.add(para);
				if (!this.isPlaceholderTab(i)) {
					QueryItem eg = ((GridScrollPane) tabs
							.getComponentAt(i)).getSelection();
					para.children.add(eg);
				}
			}
		}
		return document;
	}

	public void setScale(double scale) {
		super.setScale(scale);
		// setDocument calls this before it creates the tabs, so tabs can still be null on the
		// first call.
		if (tabs != null) {
			for (int i = 0; i < tabs.getTabCount(); ++i) {
				if (!this.isPlaceholderTab(i)) {
					GridScrollPane sp = (GridScrollPane) tabs
							.getComponentAt(i);
					sp.updateSize();
				}
			}
		}
	}

	/**
	 * Paper, background and foreground are copied into a new embedded document, so editing them
	 * does not change this document until saveDocument copies them back.
	 */
	public void setDocument(XDoc document) {
		this.document = document;
		this.sheet = new EmbedDocShape(this.document);
		this.sheet.name = "$sheet$";
		this.sheet.embeddedDoc = new XDoc();
		this.sheet.embeddedDoc.setPaper(document.getPaper());
		// 拷贝背景、前景
		this.sheet.embeddedDoc.backRect = (Element2) DocLoader.copyElement(
				this.sheet.embeddedDoc, document.backRect);
		this.sheet.embeddedDoc.frontRect = (Element2) DocLoader.copyElement(
				this.sheet.embeddedDoc, document.frontRect);
		// 表格页的排版
		setScale(this.document.scale);
		this.pageLayout = new PageGuides(frame, this.document.getPaper());
		// 背景
		this.document.backRect.name = "背景";
		this.backPage = new CanvasElement(frame, this.document.backRect);
		placePage(this.backPage);
		// 前景
		this.document.frontRect.name = "前景";
		this.frontPage = new CanvasElement(frame, this.document.frontRect);
		placePage(this.frontPage);
		// 功能页：纯白色
		this.styleEditorPage = new CanvasElement(frame, document);
		styleEditorPage.setBackground(Color.WHITE);

		// The panel and toolbar are built only on the first call; later calls rebuild only the
		// tabs.
		if (this.panel == null) {
			panel = new JPanel(new BorderLayout());
			backToggle.setVisible(false);
			frontToggle.setVisible(false);
			styleToggle.setVisible(false);
			// Buttons are inserted from toolbar index 1 onward, in the order they are created.
			int i = 1;
			// 插入行
			JButton btn2 = new JButton(Resource.getIcon("addRow"));
			btn2.setToolTipText("插入行");
			btn2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertRow();
				}
			});
			toolBar.add(btn2, i++);
			// 插入列
			JButton btn3 = new JButton(Resource.getIcon("addCol"));
			btn3.setToolTipText("插入列");
			btn3.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					insertColumn();
				}
			});
			toolBar.add(btn3, i++);
			// 合并
			JButton btn4 = new JButton(Resource.getIcon("merge"));
			btn4.setToolTipText("合并/拆分单元格");
			btn4.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mergeCells();
				}
			});
			toolBar.add(btn4, i++);
			// 背景
			toolBar.add(new JToolBar.Separator(null), i++);
			JButton btn5 = new JButton(Resource.getIcon("back"));
			btn5.setToolTipText("编辑背景");
			btn5.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editBackOrFront(0);
				}
			});
			toolBar.add(btn5, i++);
			// 前景
			JButton btn6 = new JButton(Resource.getIcon("front"));
			btn6.setToolTipText("编辑前景");
			btn6.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editBackOrFront(1);
				}
			});
			toolBar.add(btn6, i++);
			// 属性
			JButton btn7 = new JButton(Resource.getIcon("txt"));
			btn7.setToolTipText("文档属性");
			btn7.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					frame.propertyView.refreshProperties(null);
				}
			});
			toolBar.addSeparator();
			toolBar.add(btn7);

			panel.add(toolBar, BorderLayout.NORTH);
		}

		// The old tab pane is taken off the panel before a fresh one is created, so repeated calls
		// do not stack tab panes.
		if (tabs != null)
			panel.remove(tabs);
		tabs = new JTabbedPane();
		tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabs.setTabPlacement(JTabbedPane.BOTTOM);

		// 点击占位符时新增表页
		tabs.addMouseListener(new MouseListener() {
			// A single click inside the placeholder's bounds adds a new table through addTab,
			// which places it according to the current selection.
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					for (int i = 0; i < tabs.getTabCount(); ++i) {
						if (isPlaceholderTab(i)) {
							if (tabs.getBoundsAt(i).contains(e.getX(), e.getY())) {
								addTab(null);
							}
						}
					}
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});

		// 从document中获取所有表格，依次加到tabs中
		List list = DocLoader.parseSheets(document);
		for (int i = 0; i < list.size(); ++i) {
			addTab((QueryItem) list.get(i));
		}

		// 加占位符
		tabs.addTab("", Resource.getIcon("new"), null);
		ensurePlaceholderTab();
		// 选中第一个表页
		tabs.setSelectedIndex(0);
		panel.add(tabs, BorderLayout.CENTER);

		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(new JMenuItem("插入")).addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addTab(null);
					}
				});
		popupMenu.add(new JMenuItem("删除")).addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeTab();
					}
				});
		popupMenu.add(new JMenuItem("重命名"))
				.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						renameTable();
					}
				});
		new PopupMenuManager().registerPopupMenu(tabs, popupMenu);
		panel.doLayout();
	}

	/**
	 * 编辑背景或前景
	 * 
	 * @param t
	 *            0-背景，1-前景
	 */
	private void editBackOrFront(int t) {
		// 在编辑器中打开背景和前景
		sheet.embeddedDoc.url = "[背景 前景]";
		frame.editEmbeddedDoc(sheet.embeddedDoc, sheet);
		// 在界面中激活背景或前景
		if (t == 0) {
			// The toggle and page switch go to whichever panel the frame reports as current after
			// the embedded document is opened.
			frame.getCurrentPanel().backToggle.setSelected(true);
			frame.getCurrentPanel().showBackPage();
		} else {
			frame.getCurrentPanel().frontToggle.setSelected(true);
			frame.getCurrentPanel().showFrontPage();
		}
	}

	/**
	 * Returns null when nothing is selected or the placeholder is selected.
	 */
	public DocumentCanvas getSelectedTable() {
		Component c = tabs.getSelectedComponent();
		return c == null ? null : ((GridScrollPane) c).canvas;
	}

    /**
     * Only the embedded document's paper changes here; the document itself gets it through
     * saveDocument.
     */
    public void setPaper(PageSetup ps) {
    	sheet.embeddedDoc.setPaper(ps);
		Component c = tabs.getSelectedComponent();
		if (c != null)
			c.repaint();
    }

    public PageSetup getPaper() {
    	return sheet.embeddedDoc.getPaper();
    }
}
