/*
 * Edits libraries of reusable document pieces, shown as a thumbnail list that the user can add to,
 * replace, delete from and import into. The combo box holds the open library paths. Selecting one
 * runs loadLibrary, which loads the file into doc and flattens its shapes and paragraphs into
 * items through rebuildItems. Every edit changes items first; saveLibrary then rewrites doc from
 * items, one paragraph per item, and writes it to the selected path. refreshList labels each list
 * entry with its index, and getImage uses that index to draw the item's thumbnail.
 */
package com.obdatix.doc;

import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * 单元库/图片库编辑器
 */
public class DocEditPanel extends JPanel implements IconProvider,
		MouseListener {
	/**
	 * Supplies the active target container, the status bar, the margin and the file chooser
	 * parent.
	 */
	protected DocEditor owner;

	/** 列表 */
	private ImageList docList;

	/** 打开的库 */
	private EditableComboBox libraryBox;

	/** 当前文档 */
	protected XDoc doc;

	/** 项集合 */
	protected List items = new ArrayList();

	/** 关闭库按钮 */
	private JButton closeButton;

	/** 当前库加载失败 */
	private boolean loadFailed;

	/** 库条 */
	public JToolBar libraryBar;

	/** 工具条 */
	public JToolBar toolBar;

	/**
	 * Width and height in pixels of every thumbnail drawn by drawThumbnail.
	 */
	public static final int THUMB_SIZE = 50;

	/**
	 * A double click with the left button inserts the clicked item into the active document.
	 */
	public void mouseClicked(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON1
				&& evt.getClickCount() == 2)
			openSelected();
	}

	public void mousePressed(MouseEvent evt) {
	}

	public void mouseReleased(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	/**
	 * paths holds library paths separated by newlines. With more than one line, the last line is
	 * the selected index, so "a.xml\nb.xml\n1" opens two libraries with b.xml selected. It is
	 * parsed with default 0. A single line is taken as one path with no index.
	 */
	public DocEditPanel(DocEditor owner, String paths) {
		this.owner = owner;

		libraryBox = new EditableComboBox();
		String[] urls = paths.split("\n");
		if (urls.length > 1) {
			for (int i = 0; i < urls.length - 1; i++)
				libraryBox.addItem(new ComboItem(urls[i],
						NameResolver.displayName(urls[i])));
			libraryBox.setSelectedIndex(NumberParser.parseInt(
					urls[urls.length - 1], 0));
		} else {
			libraryBox.addItem(new ComboItem(urls[0],
					NameResolver.displayName(urls[0])));
		}
		// Runs before loadLibrary because loading fills docList and the constructor then reads
		// closeButton. The listener is added afterwards, so filling the box does not trigger extra
		// loads.
		initUi();

		libraryBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				loadLibrary();
			}
		});
		loadLibrary();
		// Closing is enabled only while more than one library is open, so the last one cannot be
		// closed.
		closeButton.setEnabled(libraryBox.getItemCount() > 1);
	}

	/** 取当前选择的单元库文件 */
	public String getSelectedPath() {
		return ((ComboItem) libraryBox.getSelectedItem()).key;
	}

	/** 初始化用户界面 */
	protected void initUi() {
		toolBar = new OverflowToolBar("工具条");
		toolBar.setRollover(true);
		toolBar.add(new ImportAction(this, "导入", Resource.getIcon("imp"), this));
		toolBar.add(new AddAction(this, "添加", Resource.getIcon("add"), this));
		DeleteAction deleteAction = new DeleteAction(this, "删除", Resource
				.getIcon("delete"), this);
		toolBar.add(deleteAction);
		toolBar.add(new ReplaceAction(this, "替换", Resource.getIcon("uplib"), this));
		toolBar.addSeparator();
		
		this.setLayout(new BorderLayout());
		this.add(toolBar, BorderLayout.NORTH);

		// The cache is given this panel as its IconProvider, so thumbnails come from getImage.
		docList = new ImageList(new ImageCache(this));
		docList.addMouseListener(this);
		docList.setTransferHandler(new DocTransferHandler2());
		docList.setDragEnabled(true);
		this.add(new JScrollPane(docList), BorderLayout.CENTER);

		libraryBar = new JToolBar("库");
		libraryBar.setLayout(new BorderLayout());
		libraryBar.setRollover(true);
		JButton iopenButton = new JButton(Resource.getIcon("open"));
		iopenButton.setToolTipText("打开");
		iopenButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				String url = NameResolver.chooseFile(owner,
						DocLoader.fileFilter(), getSelectedPath());
				if (url != null)
					insertLibrary(url);
			}
		});
		libraryBar.add(iopenButton, BorderLayout.WEST);
		libraryBar.add(libraryBox, BorderLayout.CENTER);
		closeButton = new JButton(Resource.getIcon("close"));
		closeButton.setToolTipText("关闭库");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeLibrary();
			}
		});
		libraryBar.add(closeButton, BorderLayout.EAST);
		this.add(libraryBar, BorderLayout.SOUTH);

		// The Delete key runs the same DeleteAction as the toolbar button.
		docList.getActionMap().put("delete", deleteAction);
		docList.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

		ListSupport.install(docList);
	}

	/** 打开库 */
	protected void insertLibrary(String url) {
		// The new library goes right after the current one and becomes selected, which fires the
		// box listener and loads it.
		this.libraryBox.insertItemAt(new ComboItem(url, NameResolver
				.displayName(url)), libraryBox.getSelectedIndex() + 1);
		libraryBox.setSelectedIndex(libraryBox.getSelectedIndex() + 1);

		closeButton.setEnabled(libraryBox.getItemCount() > 1);
	}

	/** 关闭库 */
	protected void removeLibrary() {
		if (libraryBox.getItemCount() > 1)
			libraryBox.removeItemAt(libraryBox.getSelectedIndex());
		closeButton.setEnabled(libraryBox.getItemCount() > 1);
	}

	/** 导入文档 */
	protected void importDoc(String url) {
		try {
			// The imported document's paragraphs and shapes are appended to the current library
			// and then saved. Any failure is shown in a dialog and leaves the library unsaved.
			XDoc ldoc = DocLoader.load(url);
			doc.paraList.addAll(ldoc.paraList);
			doc.shapeList.addAll(ldoc.shapeList);
			rebuildItems();
			refreshList();
			saveLibrary();
		} catch (Exception ex) {
			ErrorDialog.show(this, ex);
		}
	}

	/** 将选中项插入当前文档 */
	protected void openSelected() {
		// The item's XML is parsed against the target's document, turned into a canvas element and
		// placed at the caret less the editor margin. With caret (120, 80) and margin 20, the
		// element lands at (100, 60).
		int idx = getSelectedIndex(false);
		if (idx >= 0 && owner.getActiveTarget() != null) {
			ContainerItem dest = owner.getActiveTarget();
			// 创建元素
			CanvasElement app = CanvasElement.create(owner, DocLoader
					.parse(dest.createDocument(),
							(String) itemToXml(idx)));
			// 设置元素位置
			Point caret = dest.getCaretPoint();
			app
					.setLocation(caret.x - owner.getMargin(), caret.y
							- owner.getMargin());
			// 插入元素
			dest.insertShape(app);
		}
	}

	/** 加载库 */
	protected void loadLibrary() {
		// A library that fails to load becomes an empty document, so the list shows empty; the
		// error goes to the status bar and the empty document is never saved over the file. A
		// library file not there yet is made by the first save.
		loadFailed = false;
		try {
			libraryBox.setToolTipText(getSelectedPath());
			doc = DocLoader.load(getSelectedPath());
		} catch (Exception ex) {
			doc = new XDoc();
			loadFailed = !(ex instanceof FileNotFoundException);
			owner.showStatus(ex.getMessage());
		}
		rebuildItems();
		refreshList();
	}

	/** 包装段落 */
	private Element2 wrapPara(Paragraph2 p) {
		// The wrapper is autosized, has no line color and is named "__blank", which getItemLabel
		// recognises in order to label it by its text.
		Element2 icanvas = new Element2(p.doc);
		icanvas.name = "__blank";
		icanvas.children.add(p);
		icanvas.lineColor = null;
		icanvas.sizeMode = "autosize";
		icanvas.autoSize();
		return icanvas;
	}

	/** 重建项集合 */
	protected void rebuildItems() {
		// Shapes come first, then paragraphs. A paragraph whose only child is an Element2
		// contributes that element. A lone non-empty TextElement, or two or more children, is
		// wrapped. Empty paragraphs, empty text and any other single child are skipped, so the
		// next save drops them.
		items.clear();
		items.addAll(doc.shapeList);
		for (int i = 0; i < doc.paraList.size(); ++i) {
			Paragraph2 p = (Paragraph2) doc.paraList.get(i);
			if (p.children.size() == 1) {
				if (p.children.get(0) instanceof Element2) {
					items.add(p.children.get(0));
				} else if (p.children.get(0) instanceof TextElement
						&& ((TextElement) p.children.get(0)).text
								.length() > 0) {
					items.add(wrapPara(p));
				}
			} else if (p.children.size() > 1) {
				items.add(wrapPara(p));
			}
		}
	}

	/** 当前选中项 */
	public int getSelectedIndex(boolean warn) {
		// Returns -1 when nothing is selected; with warn set, a message is shown as well.
		int idx = docList.getSelectedIndex();
		if (warn && idx < 0)
			ErrorDialog.showMessage(this, "请先选择数据");
		return idx;
	}

	public int[] getSelectedIndices(boolean warn) {
		int[] idx = docList.getSelectedIndices();
		if (warn && idx.length == 0)
			ErrorDialog.showMessage(this, "请先选择数据");
		return idx;
	}

	/** 删除选中项 */
	protected void deleteSelected(boolean warn) {
		// With warn false the user must confirm (0 is the yes answer); with warn true no
		// confirmation is asked. Selected indices are taken as ascending, and each removal shifts
		// later items left, hence idx[i] - i. Selecting {1, 3} removes item 1, then item 2, which
		// was item 3.
		int[] idx = getSelectedIndices(false);
		if (idx.length > 0
				&& (warn || JOptionPane.showConfirmDialog(toolBar,
						"确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION) == 0)) {
			for (int i = 0; i < idx.length; ++i) {
				items.remove(idx[i] - i);
			}
			refreshList();
			saveLibrary();
		}
	}

	/** 保存库 */
	protected void saveLibrary() {
		// doc is rewritten in place: its shape list is emptied and every item, shape or element,
		// is saved in a paragraph of its own. Save errors go to the status bar, not a dialog.
		if (loadFailed)
			return;
		try {
			XDoc ndoc = doc;
			ndoc.url = getSelectedPath();
			ndoc.shapeList.clear();
			ndoc.paraList.clear();

			for (int i = 0; i < items.size(); ++i) {
				Paragraph2 p = new Paragraph2(ndoc);
				p.children.add(items.get(i));
				ndoc.paraList.add(p);
			}

			DocLoader.save(ndoc, ndoc.url);
		} catch (Exception e) {
			owner.showStatus(e.getMessage());
		}
	}

	/** 取当前选中的图形 */
	protected Object captureSelection() {
		// There are three cases. An existing selection is copied. A canvas target with no
		// selection is copied whole. Otherwise the current text run is collected, or the current
		// element is marked selected, and then copied. A copy holding a single Element2 is reduced
		// to that element and autosized before being copied into the library document.
		ContainerItem dep = owner.getActiveTarget();
		CanvasElement icanvas;
		if (dep.hasSelection()) {
			icanvas = dep.copySelection(true, true);
		} else if (dep instanceof CanvasElement) {
			// 当前绘图文档作为片断库
			return DocLoader.copyElement(doc,
					(Element2) ((CanvasElement) dep).toElement());
		} else {
			if (dep.getCurrentElement() instanceof StyledText) {
				dep.collectTextRun(true);
			} else {
				((CanvasElement) dep.getCurrentElement()).selected = true;
			}
			icanvas = dep.copySelection(true, true);
		}

		// 优化结构
		DocNode screen = icanvas.toElement();
		if (screen.children.size() == 1
				&& screen.children.get(0) instanceof Element2)
			screen = (DocNode) screen.children.get(0);

		// 自动长度
		((Element2) screen).autoSize();

		return DocLoader.copyElement(doc, (Element2) screen);
	}

	/** 添加当前项 */
	public void addCurrent() throws HgException {
		// The new item goes before the selected one, or at the end when nothing is selected. With
		// 5 items and item 2 selected, it becomes item 2 and the old item 2 moves to 3.
		if (owner.getActiveTarget() == null) {
			return;
		}
		Object o = captureSelection();

		int idx = getSelectedIndex(false);
		if (idx < 0)
			idx = items.size();
		items.add(idx, o);

		saveLibrary();
		refreshList();
		onItemAdded(o);
	}

	/**
	 * Empty hook called after an add with the stored item; subclasses may override it.
	 */
	protected void onItemAdded(Object newItem) {
	}

	/** 替换当前项 */
	public void replaceCurrent() throws HgException {
		// Warns when nothing is selected and asks for confirmation before capturing the selection
		// into the chosen slot.
		int idx = getSelectedIndex(true);
		if (idx >= 0 && owner.getActiveTarget() != null
				&& JOptionPane.showConfirmDialog(toolBar, "确实要替换吗?", "替换",
						JOptionPane.YES_NO_OPTION) == 0) {
			Object o = captureSelection();

			items.set(idx, o);

			saveLibrary();
			refreshList();
			onItemReplaced(o);
		}
	}

	protected void onItemReplaced(Object newItem) {
	}

	/** 构造缩略图片 */
	public BufferedImage getImage(Object o) {
		// The list entries are ComboItems whose key is the item index as text, set by refreshList.
		return drawThumbnail(Integer.parseInt(((ComboItem) o).key));
	}

	public BufferedImage drawThumbnail(int idx) {
		BufferedImage glyph = new BufferedImage(THUMB_SIZE, THUMB_SIZE,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) glyph.getGraphics();
		ImageUtil.applyRenderHints(g);

		// 清背景
		Rectangle rect = new Rectangle(0, 0, glyph.getWidth(), glyph
				.getHeight());
		g.setColor(Color.WHITE);
		g.fill(rect);

		BufferedImage img = null;
		// An embedded document's rendered image is cached on the shape. If rendering fails, the
		// image stays null and rendering is tried again on the next draw.
		if (items.get(idx) instanceof EmbedDocShape) {
			EmbedDocShape ldshape = (EmbedDocShape) items.get(idx);
			if (ldshape.image == null) {
				try {
					if (ldshape.embeddedDoc != null)
						img = DocLoader
								.toImage(ldshape.embeddedDoc);
					else if (ldshape.url.length() > 0)
						img = DocLoader.toImage(DocLoader
								.load(ldshape.url));
					ldshape.image = img;
				} catch (Exception ex) {
				}
			} else {
				img = ldshape.image;
			}
		}

		if (img != null) {
			ImageUtil.drawScaled(g, img, THUMB_SIZE, THUMB_SIZE);
			// 添加浮托文档图标
			g.drawImage(Resource.getIcon("xdoc").getImage(), null, null);
		} else if (items.get(idx) instanceof Element2) {
			// 添加浮托图标
			Element2 app = (Element2) items.get(idx);
			ImageIcon icon = iconFor(app);
			if (icon != null)
				g.drawImage(icon.getImage(), null, null);
			// 绘制元素
			double xscale;
			// Scales by the longer side. A 200 × 100 element gets scale 0.25, is drawn 50 × 25 and
			// is shifted down by (50 − 25) / 2 = 12 to centre it.
			if ((double) app.width / (double) app.height > 1.0)
				xscale = (double) THUMB_SIZE / (double) app.width;
			else
				xscale = (double) THUMB_SIZE / (double) app.height;
			g.translate((THUMB_SIZE - (int) (app.width * xscale)) / 2, (THUMB_SIZE - (int) (app.height * xscale)) / 2);
			g.scale(xscale, xscale);
			// paint draws the element at its place in the document; the thumbnail shows it at the corner
			g.translate(-app.x, -app.y);
			app.paint(g);
		}
		g.dispose();

		return glyph;
	}

	/**
	 * The first matching type decides the icon; types not listed get no icon.
	 */
	private ImageIcon iconFor(Element2 app) {
		String iconName = null;
		if (app instanceof DicData) {
			iconName = "dic";
		} else if (app instanceof SwitchNode) {
			iconName = "switch";
		} else if (app instanceof DocSource) {
			iconName = "group";
		} else if (app instanceof ValueProperties) {
			iconName = "column";
		} else if (app instanceof EmbeddedTextShape) {
			iconName = "html";
		} else if (app instanceof CrossTabElement) {
			iconName = "crosstable";
		} else if (app instanceof GroupData) {
			iconName = "pageset";
		} else if (app instanceof RowSetDocument) {
			iconName = "table";
		} else if (app instanceof CountLoopElement) {
			iconName = "for";
		} else if (app instanceof LabelElement) {
			iconName = "textfield";
		} else if (app instanceof ConditionElement) {
			iconName = "if";
		} else if (app instanceof WhileLoopBlock) {
			iconName = "while";
		}
		ImageIcon icon = iconName != null ? Resource.getIcon(iconName) : null;
		return icon;
	}

	/** 取项标题 */
	protected String getItemLabel(Object item) {
		// Named items show their name. A "__blank" wrapper shows its first child's text, cut to 20
		// characters plus "..." when longer, or with "..." appended when it has more children. A
		// 25-character text shows its first 20 characters followed by "...".
		String tip = ((Element2) item).name;
		if (tip.equals("__blank")) {
			Element2 app = (Element2) item;
			if (app.children.size() > 0)
				tip = app.children.get(0).toString();
			if (tip.length() > 20)
				tip = tip.substring(0, 20) + "...";
			else if (app.children.size() > 1)
				tip += "...";
		}
		return tip;
	}

	// 刷新列表
	protected void refreshList() {
		// The selected indices are read before the data is replaced and restored afterwards, so
		// the selection keeps its positions across a rebuild.
		int[] idx = docList.getSelectedIndices();
		Object[] names = new Object[items.size()];
		for (int i = 0; i < items.size(); ++i) {
			names[i] = new ComboItem(String.valueOf(i),
					getItemLabel(items.get(i)));
		}
		docList.setListData(names);
		docList.setSelectedIndices(idx);
	}

	/** 取项的XML文本 */
	protected Object itemToXml(int idx) {
		// A null item is exported as an empty Element2; any other item must be an Element2.
		Element2 icanvas = (Element2) items.get(idx);
		if (icanvas == null)
			icanvas = new Element2(doc);
		return XmlWriter.toElement(icanvas).asXML();
	}

	/** 插入浮托图形 */
	public void insertShape(int index, Element2 icanvas) {
		// Only inserts the shape; the caller must save and refresh for it to show and persist.
		items.add(index, icanvas);
	}

	/** 持久化为文本字符串 */
	public String toText() {
		// Writes the format the constructor reads: each path on its own line, then the selected
		// index, e.g. "a.xml\nb.xml\n1".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < libraryBox.getItemCount(); ++i) {
			ComboItem it = (ComboItem) libraryBox.getItemAt(i);
			sb.append(it.key).append("\n");
		}
		sb.append(libraryBox.getSelectedIndex());
		return sb.toString();
	}
}
