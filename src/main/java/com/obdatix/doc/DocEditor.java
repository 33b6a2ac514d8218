package com.obdatix.doc;

import com.hg.doc.outline.OutlinePanel;
import com.hg.sql.SqlSession;
import com.hg.swing.ComboItem;
import com.hg.swing.DetachableFrame;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.RecordSetDialog;
import com.hg.swing.Resource;
import com.hg.swing.TabHeader;
import com.hg.swing.ToolAction;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.SysMgr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The designer: one tab (a DocViewPanel holding a DocumentView) per open document, with the menu
 * and the tool bars above, the property and outline panels beside and a status line below.
 * Sizes in a document are units; the views draw them as pixels at the current scale
 * (toPixels/toUnits), and every canvas component is its element grown by getMargin() pixels on
 * each side.
 */
public class DocEditor extends JPanel {
	/** The window of the designer when it runs as a program (main, launch). */
	public JFrame frame;
	/** Grid of the page guides: 0 none, 1 lines, 2 dots. */
	public int gridType = 0;

	public FontToolBar ribbon;
	public StyleToolBar bottomBar;
	public ParagraphToolBar rulerPanel;
	public ComponentPalette insertPanel;
	/** The auxiliary tool bar (links and button actions, conversions, insertions). */
	public EditToolBar editBar;
	public EditPopupMenu editActions;
	public BrushTool formatPainter;
	public PropertyPanel propertyView;
	public OutlinePanel outline;
	public XmlEditPane xmlPanel;
	public ParamTreePanel dataPanel;

	protected JTabbedPane tabs = new JTabbedPane();
	protected JMenuBar menuBar;
	protected JButton fullScreenButton;
	protected JComboBox lafBox;
	private ShapeChooser shapeChooser;
	protected JLabel status = new JLabel(" ");
	protected JLabel pageStatus = new JLabel(" ");
	protected CaretView caretView = new CaretView();
	protected ContainerItem activeTarget;
	protected double scale = 1.0;
	protected String directory = System.getProperty("user.dir");
	protected FindReplaceDialog searchDialog;
	private LayoutGuide[] guides = new LayoutGuide[7];
	private TableContextMenu tableMenu;

	public DocEditor() {
		setLayout(new BorderLayout());
		ribbon = new FontToolBar(this);
		bottomBar = new StyleToolBar(this);
		rulerPanel = new ParagraphToolBar(this);
		insertPanel = new ComponentPalette();
		editBar = new EditToolBar(this);
		editActions = new EditPopupMenu(this);
		formatPainter = new BrushTool(this);
		propertyView = new PropertyPanel(this);
		outline = new OutlinePanel(this);
		xmlPanel = new XmlEditPane(this);
		dataPanel = new ParamTreePanel(this);

		// two rows of bars: a FlowLayout's preferred height is one row, wrapped bars would be hidden
		JPanel bars = new JPanel(new BorderLayout());
		JPanel bars1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bars1.add(ribbon);
		bars1.add(rulerPanel);
		JPanel bars2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		bars2.add(bottomBar);
		bars.add(bars1, BorderLayout.NORTH);
		bars.add(bars2, BorderLayout.SOUTH);
		JPanel north = new JPanel(new BorderLayout());
		north.add(createMenuBar(), BorderLayout.NORTH);
		north.add(bars, BorderLayout.CENTER);
		north.add(insertPanel, BorderLayout.SOUTH);
		add(north, BorderLayout.NORTH);

		JTabbedPane side = new JTabbedPane();
		side.add("属性", propertyView.rootPanel);
		side.add("结构", outline);
		side.add("数据", dataPanel);
		side.add("XML", xmlPanel);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, side);
		split.setResizeWeight(1.0);
		add(split, BorderLayout.CENTER);
		// the auxiliary bar is vertical: it stands beside the documents
		add(editBar, BorderLayout.WEST);

		JPanel south = new JPanel(new BorderLayout());
		south.add(status, BorderLayout.CENTER);
		south.add(pageStatus, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);

		tabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				onTabChanged();
			}
		});
		setPreferredSize(new Dimension(1024, 720));
		unfocusToolButtons(this);
		newDocument();
	}

	/**
	 * Toolbar buttons take no focus, so the text being edited keeps the caret and the typed keys. The property panel's
	 * toolbar keeps it, so a field being typed in is committed (focusLost) before its buttons act.
	 */
	private void unfocusToolButtons(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof AbstractButton && c instanceof JToolBar) {
				c.getComponent(i).setFocusable(false);
			} else if (c.getComponent(i) instanceof Container && c.getComponent(i) != propertyView.rootPanel) {
				unfocusToolButtons((Container) c.getComponent(i));
			}
		}
	}

	/** The menu bar: documents (new by view, open, save, print, run, close), edit and help. */
	protected JMenuBar createMenuBar() {
		menuBar = new JMenuBar();
		JMenu menu = new JMenu("文件(F)");
		menu.setMnemonic('F');
		JMenu newMenu = new JMenu("新建");
		newMenu.setIcon(Resource.getIcon("new"));
		String[] views = { "text", "文字", "table", "表格", "slide", "幻灯片", "web", "网页" };
		for (int i = 0; i < views.length; i += 2) {
			final String view = views[i];
			JMenuItem item = newMenu.add(new ToolAction(views[i + 1], Resource.getIcon(view)) {
				public void actionPerformed(ActionEvent e) {
					newDocumentByView(view);
				}
			});
			if (i == 0) {
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
			}
		}
		menu.add(newMenu);
		addItem(menu, new ToolAction("打开...", Resource.getIcon("open")) {
			public void actionPerformed(ActionEvent e) {
				openFile(false);
			}
		}, KeyEvent.VK_O);
		addItem(menu, new ToolAction("保存", Resource.getIcon("save")) {
			public void actionPerformed(ActionEvent e) {
				saveDocument(false);
			}
		}, KeyEvent.VK_S);
		addItem(menu, new ToolAction("另存为...", Resource.getIcon("saveas")) {
			public void actionPerformed(ActionEvent e) {
				saveDocument(true);
			}
		}, 0);
		menu.addSeparator();
		addItem(menu, new ToolAction("打印...", Resource.getIcon("print")) {
			public void actionPerformed(ActionEvent e) {
				printDocument();
			}
		}, KeyEvent.VK_P);
		addItem(menu, new ToolAction("运行", Resource.getIcon("run")) {
			public void actionPerformed(ActionEvent e) {
				showRunMode();
			}
		}, KeyEvent.VK_R);
		menu.addSeparator();
		addItem(menu, new ToolAction("关闭", Resource.getIcon("close")) {
			public void actionPerformed(ActionEvent e) {
				closeTab(true);
			}
		}, KeyEvent.VK_W);
		menuBar.add(menu);

		menu = new JMenu("编辑(E)");
		menu.setMnemonic('E');
		addItem(menu, (ToolAction) editActions.getActions().get("undo"), KeyEvent.VK_Z);
		addItem(menu, (ToolAction) editActions.getActions().get("redo"), KeyEvent.VK_Y);
		menu.addSeparator();
		addItem(menu, new ToolAction("项目符号和编号", Resource.getIcon("prefix")) {
			public void actionPerformed(ActionEvent e) {
				showNumbering();
			}
		}, 0);
		addItem(menu, new ToolAction("合计类型", Resource.getIcon("sum")) {
			public void actionPerformed(ActionEvent e) {
				showStat();
			}
		}, 0);
		addItem(menu, new ToolAction("单元库", Resource.getIcon("uplib")) {
			public void actionPerformed(ActionEvent e) {
				showLibrary();
			}
		}, 0);
		addItem(menu, new ToolAction("屏幕截图", Resource.getIcon("img")) {
			public void actionPerformed(ActionEvent e) {
				ScreenCapture.captureScreen((JFrame) SwingUtilities.getWindowAncestor(DocEditor.this), DocEditor.this);
			}
		}, 0);
		menuBar.add(menu);

		menu = new JMenu("帮助(H)");
		menu.setMnemonic('H');
		addItem(menu, new ToolAction("关于", Resource.getIcon("about")) {
			public void actionPerformed(ActionEvent e) {
				showAbout();
			}
		}, 0);
		menuBar.add(menu);
		menuBar.add(editActions.createToolBar());

		menuBar.add(Box.createHorizontalGlue());
		fullScreenButton = new JButton(Resource.getIcon("fullscreen"));
		fullScreenButton.setToolTipText("全屏");
		fullScreenButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new DetachableFrame(DocEditor.this, "文档设计器");
			}
		});
		fullScreenButton.setVisible(false);
		menuBar.add(fullScreenButton);
		return menuBar;
	}

	/** Adds an action to a menu, with Ctrl+key as accelerator unless key is 0. */
	private static void addItem(JMenu menu, ToolAction action, int key) {
		JMenuItem item = menu.add(action);
		if (key != 0) {
			item.setAccelerator(KeyStroke.getKeyStroke(key, KeyEvent.CTRL_MASK));
		}
	}

	/** Runs the designer as a program; args: files to open. */
	public static void main(String[] args) {
		final String[] files = args == null ? new String[0] : args;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DocEditor editor = launch();
				for (int i = 0; i < files.length; i++) {
					editor.openDocument(files[i], "");
				}
			}
		});
	}

	/** Opens a designer window and returns its editor. */
	public static DocEditor launch() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		DocEditor editor = new DocEditor();
		JFrame f = new JFrame("文档设计器");
		f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		f.getContentPane().add(editor);
		editor.frame = f;
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
		return editor;
	}

	// ---- documents and tabs

	public int getTabCount() {
		return tabs.getTabCount();
	}

	public int getSelectedTabIndex() {
		return tabs.getSelectedIndex();
	}

	public void selectTab(int index) {
		tabs.setSelectedIndex(index);
	}

	/** The view of the selected tab, null without tabs. */
	public DocumentView getCurrentPanel() {
		DocViewPanel panel = (DocViewPanel) tabs.getSelectedComponent();
		return panel == null ? null : panel.getEditor();
	}

	/** Opens the document in a new tab. */
	public void addDocument(XDoc doc) {
		editEmbeddedDoc(doc, null);
	}

	/**
	 * Opens a document in a new tab, in the view of its type (meta "view": table, slide, else
	 * text); saving it writes it back into the embedding shape (if any).
	 */
	public void editEmbeddedDoc(XDoc doc, EmbedDocShape shape) {
		DocumentView view = createView(doc);
		view.ruler = shape;
		String title = doc.url == null || doc.url.length() == 0 ? "新文档" : new File(doc.url).getName();
		tabs.addTab(title, new DocViewPanel(view));
		tabs.setTabComponentAt(tabs.getTabCount() - 1, new TabHeader(tabs, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeTab(true);
			}
		}));
		tabs.setSelectedIndex(tabs.getTabCount() - 1);
		// the undo history starts with the document as opened, once the XML pane shows its data address
		view.mouseHandler.start();
		view.modified = false;
		setActiveTarget(view);
	}

	/** The view of the document's type (meta "view"): table, slide, else text. */
	protected DocumentView createView(XDoc doc) {
		String type = doc.getView();
		if ("table".equals(type)) {
			return new TableEditor(this, doc);
		} else if ("slide".equals(type)) {
			return new EditorFrame(this, doc);
		}
		return new DocumentView(this, doc);
	}

	/** Shows the document of the selected tab in a new view of its (changed) view type. */
	public void replaceDocument(XDoc doc) {
		int i = tabs.getSelectedIndex();
		if (i < 0) {
			addDocument(doc);
			return;
		}
		DocumentView view = createView(doc);
		((DocViewPanel) tabs.getComponentAt(i)).setEditor(view);
		view.mouseHandler.start();
		setActiveTarget(view);
	}

	/** Replaces the document of the selected tab (a new tab without tabs). */
	public void updateDocument(XDoc doc) {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			addDocument(doc);
		} else {
			view.setDocument(doc);
		}
	}

	public void newDocument() {
		addDocument(new XDoc());
	}

	/** A new document of a view type: text, table, slide or web (doc meta "view"). */
	public void newDocumentByView(String view) {
		XDoc doc = new XDoc();
		doc.setView(view);
		addDocument(doc);
	}

	/** Opens a file chosen in a dialog (in a new tab, or the selected one when replace is set). */
	public void openFile(boolean replace) {
		JFileChooser chooser = new JFileChooser(getDirectory());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			directory = file.getParent();
			if (replace && getCurrentPanel() != null) {
				try {
					updateDocument(DocIO.load(file.getPath(), ""));
				} catch (Exception e) {
					ErrorDialog.show(this, e);
				}
			} else {
				openDocument(file.getPath(), "");
			}
		}
	}

	/** Opens a path or URL in a format ("" = by content and extension) in a new tab. */
	public void openDocument(String url, String format) {
		try {
			XDoc doc = DocLoader.load(url, format == null ? "" : format);
			if (doc.url == null || doc.url.length() == 0) {
				doc.url = url;
			}
			addDocument(doc);
			showStatus(url);
		} catch (Exception e) {
			ErrorDialog.show(this, e);
		}
	}

	/**
	 * Saves the selected document to its path, or to a path chosen in a dialog when saveAs is set
	 * or the document has none. A tab of an embedded document writes it back into its shape.
	 */
	public void saveDocument(boolean saveAs) {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			return;
		}
		XDoc doc = view.saveDocument();
		EmbedDocShape shape = view.ruler;
		if (shape != null && !saveAs) {
			shape.embeddedDoc = doc;
			shape.image = null;
			view.modified = false;
			return;
		}
		String path = doc.url;
		if (saveAs || path == null || path.length() == 0 || path.indexOf("://") > 0 && !DocLoader.isServerPath(path)) {
			JFileChooser chooser = new JFileChooser(getDirectory());
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			path = chooser.getSelectedFile().getPath();
			if (path.indexOf('.') < 0) {
				path += ".xdoc";
			}
		}
		try {
			DocLoader.save(doc, path);
			doc.url = path;
			view.modified = false;
			tabs.setTitleAt(tabs.getSelectedIndex(), new File(path).getName());
			showStatus(path);
		} catch (Exception e) {
			ErrorDialog.show(this, e);
		}
	}

	public void printDocument() {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		try {
			if (job.printDialog()) {
				DocEngine.printDoc(view.saveDocument(), job.getPrintService().getName());
			}
		} catch (Exception e) {
			ErrorDialog.show(this, e);
		}
	}

	/**
	 * Runs the selected template: its parameters are asked in the run parameters dialog, then the
	 * data task runs it and the result is shown in a viewer window.
	 */
	public void showRunMode() {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			return;
		}
		XDoc doc = view.saveDocument();
		HashMap params = new HashMap();
		if (doc.params.size() > 0) {
			RunParamsDialog dialog = new RunParamsDialog(doc.params, doc, this);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (!dialog.accepted) {
				return;
			}
			params = dialog.getValues2();
		}
		DocViewer viewer = new DocViewer(null);
		try {
			new XdataTask(viewer, doc, params);
		} catch (Exception e) {
			ErrorDialog.show(this, e);
			return;
		}
		JFrame f = new JFrame(tabs.getTitleAt(tabs.getSelectedIndex()));
		f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		f.getContentPane().add(viewer);
		f.setSize(800, 600);
		f.setLocationRelativeTo(this);
		f.setVisible(true);
	}

	/** Closes the selected tab, asking first when it has changes and ask is set. */
	public void closeTab(boolean ask) {
		int i = tabs.getSelectedIndex();
		if (i < 0) {
			return;
		}
		DocumentView view = getCurrentPanel();
		if (ask && view.modified) {
			int r = JOptionPane.showConfirmDialog(this, "是否保存修改?", "文档设计器", JOptionPane.YES_NO_CANCEL_OPTION);
			if (r == JOptionPane.CANCEL_OPTION) {
				return;
			}
			if (r == JOptionPane.YES_OPTION) {
				saveDocument(false);
				if (view.modified) {
					return;
				}
			}
		}
		view.clearCache();
		tabs.removeTabAt(i);
		if (tabs.getTabCount() == 0) {
			activeTarget = null;
		}
	}

	/** Lays out and repaints the selected view. */
	public void refresh() {
		DocumentView view = getCurrentPanel();
		if (view != null) {
			view.setDocument(view.saveDocument());
		}
	}

	/** Reloads the data panels from the selected document. */
	public void refreshData() {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			return;
		}
		xmlPanel.setDoc(view.document);
		dataPanel.setDocument(view.document);
		dataPanel.refreshModel("param");
		dataPanel.refreshModel("conn");
		dataPanel.refreshModel("rowset");
	}

	public void onTabChanged() {
		DocumentView view = getCurrentPanel();
		if (view != null) {
			activeTarget = view;
			refreshData();
		}
	}

	// ---- application

	public void saveSettings() {
		AppSettings.putSetting("directory", getDirectory());
		AppSettings.save();
	}

	/**
	 * Shows or hides the look-and-feel box on the menu bar (made on first use). A choice is
	 * applied to the window at once and kept in setting "lookAndFeel".
	 */
	public void initLookAndFeelBox(boolean visible) {
		if (lafBox == null) {
			lafBox = new JComboBox();
			UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < lafs.length; i++) {
				lafBox.addItem(new ComboItem(lafs[i].getClassName(), lafs[i].getName()));
				if (lafs[i].getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {
					lafBox.setSelectedIndex(i);
				}
			}
			lafBox.setMaximumSize(lafBox.getPreferredSize());
			lafBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String laf = ((ComboItem) lafBox.getSelectedItem()).key;
					try {
						UIManager.setLookAndFeel(laf);
						SwingUtilities.updateComponentTreeUI(SwingUtilities.getRoot(DocEditor.this));
						AppSettings.putSetting("lookAndFeel", laf);
					} catch (Exception ex) {
						ErrorDialog.show(DocEditor.this, ex);
					}
				}
			});
			menuBar.add(lafBox, menuBar.getComponentIndex(fullScreenButton));
		}
		lafBox.setVisible(visible);
		menuBar.revalidate();
	}

	/** Shows or hides the button that moves the designer into a maximized window of its own. */
	public void showFullScreenButton(boolean visible) {
		fullScreenButton.setVisible(visible);
	}

	public void showAbout() {
		JOptionPane.showMessageDialog(this, "文档设计器", "关于", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showStatus(String text) {
		status.setText(text == null || text.length() == 0 ? " " : text);
	}

	public void showPageStatus(int page, int count) {
		pageStatus.setText(page + "/" + count);
	}

	public boolean isAntiAlias() {
		return true;
	}

	public String getDirectory() {
		String dir = AppSettings.getSetting("directory");
		return dir == null || dir.length() == 0 ? directory : dir;
	}

	public String getFontDirectory() {
		return getDirectory();
	}

	/** Minutes between automatic saves of a changed document (setting "autoSave"); 0 = never. */
	public int getAutoSaveMinutes() {
		return AppSettings.getIntSetting("autoSave", 0);
	}

	/** A document server is at hand: the client is connected, or a server url is set. */
	public boolean isServerAvailable() {
		return DocLoader.connector != null && DocLoader.connector.isConnected()
				|| SysMgr.getProperty("serverUrl", "").length() > 0;
	}

	/** The caret component; each focused container shows it. */
	public CaretView getSettings() {
		return caretView;
	}

	// ---- units and geometry

	/** Pixels of a canvas component outside its element on each side (room for the handles). */
	public int getMargin() {
		return 4;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int toPixels(int units) {
		return (int) Math.round(units * scale);
	}

	public int toPixels(double units) {
		return (int) Math.round(units * scale);
	}

	public int toUnits(int pixels) {
		return (int) Math.round(pixels / scale);
	}

	/** Snap step in pixels for moving and sizing shapes. */
	public double getAlignStep() {
		return 1;
	}

	/**
	 * The size in pixels that a new shape (placed by a click), dropped data, a new table row and
	 * column and a wizard's table cell take: one cell of CellGrid.
	 */
	public Dimension getPageSize() {
		return new Dimension(toPixels(CellGrid.defaultColumnWidth), toPixels(CellGrid.defaultRowHeight));
	}

	/** Width in pixels of the frame around a table sheet's selection and cell editor: the margin. */
	public int getViewWidth() {
		return getMargin();
	}

	/** The insert tool chosen in the palette, 0 = select. */
	public int getInsertState() {
		return insertPanel.getCurrentIndex();
	}

	/** Whether a new shape goes inline at the caret (the palette's 嵌入 toggle) instead of floating. */
	public boolean isInserting() {
		return insertPanel.isInsertEnabled();
	}

	/** A drag carries text (not files or images) when it offers a string flavour only. */
	public boolean isTextDrag(DropTargetDragEvent e) {
		return e.isDataFlavorSupported(DataFlavor.stringFlavor)
				&& !e.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	public void refreshInserts() {
		insertPanel.resetIfNotFixed();
	}

	/** After a shape was inserted: select it and show its properties. */
	public void afterInsert(CanvasElement shape, boolean select) {
		if (select) {
			setActiveTarget(shape);
			shape.requestFocus();
		}
		refreshView();
	}

	// ---- selection

	public ContainerItem getActiveTarget() {
		return activeTarget != null ? activeTarget : getCurrentPanel();
	}

	public void setActiveTarget(ContainerItem target) {
		ContainerItem old = activeTarget;
		activeTarget = target;
		if (old != null && old != target) {
			old.repaint();
		}
		propertyView.refreshProperties(propertiesOf(target));
	}

	/**
	 * What the property panel shows for a target: null (the document's properties) for a view, the
	 * cell at the selection of a table sheet (null for an empty one).
	 */
	private static Object propertiesOf(ContainerItem target) {
		if (target instanceof DocumentCanvas) {
			CellGrid grid = ((DocumentCanvas) target).getModel();
			Point2 p = grid.getSelectionOrigin();
			return grid.getCell(p.x, p.y);
		}
		return target instanceof DocumentView ? null : target;
	}

	/** Makes the target active and scrolls it into view. */
	public void showTarget(ContainerItem target, boolean focus) {
		setActiveTarget(target);
		target.scrollRectToVisible(new Rectangle(0, 0, target.getWidth(), target.getHeight()));
		if (focus) {
			target.requestFocus();
		}
	}

	/**
	 * After a change: takes an undo snapshot, repaints the selected view and shows the properties
	 * of the active target (of a table, the selected cell the panel shows).
	 */
	public void refreshView() {
		DocumentView view = getCurrentPanel();
		if (view != null) {
			view.mouseHandler.start();
			view.repaint();
		}
		Object shown = propertiesOf(getActiveTarget());
		// A table keeps showing the selected cell the panel shows, so the next edit goes to that cell.
		if (getActiveTarget() instanceof TableEditor2) {
			for (TableCell2[] row : ((TableEditor2) getActiveTarget()).cells) {
				for (TableCell2 cell : row) {
					shown = cell.selected && cell.getContent() == propertyView.element ? propertyView.element : shown;
				}
			}
		}
		propertyView.refreshProperties(shown);
	}

	/** Edits an element of the document: embedded documents open in a tab, others in place. */
	public void editElement(DocNode node) {
		if (node instanceof EmbedDocShape && ((EmbedDocShape) node).embeddedDoc != null) {
			editEmbeddedDoc(((EmbedDocShape) node).embeddedDoc, (EmbedDocShape) node);
		} else if (getActiveTarget() != null) {
			getActiveTarget().requestFocus();
		}
	}

	/**
	 * Makes the linked content of the active element inline (asking first when ask is set): an
	 * image element drops its image source, a sub-document with a url loads it as embedded
	 * document (the link is kept when loading fails).
	 */
	public void transformEmbed(boolean ask) {
		if (!(getActiveTarget() instanceof CanvasElement)) {
			return;
		}
		if (ask && JOptionPane.showConfirmDialog(this, "转为内置?", "文档设计器", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		CanvasElement shape = (CanvasElement) getActiveTarget();
		if (shape instanceof XDocShape) {
			((ImageElement) shape.element).src = "";
		} else if (shape instanceof GShape) {
			EmbedDocShape e = (EmbedDocShape) shape.element;
			if (e.url.length() > 0) {
				try {
					e.embeddedDoc = DocIO.load(e.url, e.format);
					e.url = "";
					e.format = "";
				} catch (Exception ex) {
					ErrorDialog.show(this, ex);
				}
			}
		}
		updateElement(shape, true);
	}

	/** Runs sql on the connection conn of the selected document and shows the rows. */
	public void showResultSet(String conn, String sql) {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			return;
		}
		SqlSession qp = null;
		try {
			XDoc doc = view.saveDocument();
			RecordSetDialog.showRecordSet(doc.getRowSet(qp = DocEngine.openConnection(doc), conn, sql));
		} catch (Exception e) {
			ErrorDialog.show(this, e);
		} finally {
			if (qp != null) {
				try {
					qp.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** The right-click menu of a table sheet's cells and rulers, made on first use. */
	public JPopupMenu getPopupMenu() {
		if (tableMenu == null) {
			tableMenu = new TableContextMenu(this);
		}
		return tableMenu;
	}

	/**
	 * The layout guide for an element: the import wizard at its display-type step, with the
	 * element's query (attribute sql), building into the active target.
	 */
	public void showLayoutGuide(DocNode node) {
		DocumentView view = getCurrentPanel();
		if (view == null) {
			return;
		}
		String sql = node == null ? "" : AttrUtil.getString(node.getAttMap(), "sql", "");
		ContainerItem target = getActiveTarget();
		new ImportWizard(this).showForComponent(view.document, sql, target != null ? target.getCaretPoint() : null, target);
	}

	/** Selects the element in the outline: the path of canvas elements from the page down to it. */
	public void selectContainerPath(CanvasElement shape) {
		ArrayList path = new ArrayList();
		for (Component c = shape; c instanceof CanvasElement; c = c.getParent()) {
			path.add(0, c);
		}
		outline.selectNode(path, 1);
	}

	/** Writes the canvas element back into its model and relays it. */
	public void updateElement(CanvasElement shape, boolean relayout) {
		shape.toElement();
		if (relayout) {
			shape.refresh();
			if (shape.getParent() instanceof DocumentView) {
				((DocumentView) shape.getParent()).placeInGrid(shape);
			}
		}
		refreshView();
	}

	/** Ends any cell or text editing by moving the focus to the selected view. */
	public void stopEditing() {
		if (getCurrentPanel() != null) {
			getCurrentPanel().requestFocus();
		}
	}

	public void resetSelection() {
		DocumentView view = getCurrentPanel();
		if (view != null) {
			view.clearSelection();
		}
	}

	/** The layout guide of a kind (see LayoutGuide), made on first use. */
	public LayoutGuide getViewer(int type) {
		if (guides[type] == null) {
			guides[type] = new LayoutGuide(this);
		}
		return guides[type];
	}

	/**
	 * A shape chosen in the shape chooser: type 0 a shape outline (path), 1 a distort name
	 * (ShapeTransform); null when cancelled.
	 */
	public String getNameFor(int type) {
		if (shapeChooser == null) {
			shapeChooser = new ShapeChooser(this);
		}
		return shapeChooser.chooseShapeMode(type);
	}

	/** Opens the find/replace dialog (not modal). */
	public void showSearch() {
		if (searchDialog == null) {
			searchDialog = new FindReplaceDialog(this);
		}
		searchDialog.setVisible(true);
	}

	/** Shows the properties of the element at the caret (文本属性: text run or inline shape). */
	public void showCurrentProps() {
		ContainerItem target = getActiveTarget();
		if (target != null) {
			propertyView.refreshProperties(target.getCurrentElement());
		}
	}

	/** Shows the properties of the caret's paragraph (段落属性). */
	public void showCharProps() {
		ContainerItem target = getActiveTarget();
		if (target != null) {
			propertyView.refreshProperties(target.getCurrentRow().column);
		}
	}

	/**
	 * Opens a document as a template: a copy without path (saving asks for one), with the
	 * parameter values of params ("name=value" lines) set.
	 */
	public void openDocument(String url, String params, boolean template) {
		try {
			XDoc doc = DocIO.load(url, "");
			HashMap vals = new HashMap();
			String[] lines = params == null ? new String[0] : params.split("\n");
			for (int i = 0; i < lines.length; i++) {
				int k = lines[i].indexOf('=');
				if (k > 0) {
					vals.put(lines[i].substring(0, k).trim(), lines[i].substring(k + 1));
				}
			}
			doc.setParamVals(vals);
			doc.url = template ? "" : url;
			addDocument(doc);
		} catch (Exception e) {
			ErrorDialog.show(this, e);
		}
	}

	/** Edits the text of a field (a text component or the active target) in a larger text area. */
	public void editText(FormField field) {
		JTextArea area = new JTextArea(field.getValue(), 20, 60);
		int r = JOptionPane.showConfirmDialog(this, new JScrollPane(area), "编辑文本",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (r == JOptionPane.OK_OPTION) {
			field.setValue(area.getText());
			refreshView();
		}
	}

	/** An image path or URL chosen in the image dialog; null when cancelled. */
	public String chooseImagePath() {
		return new ImageChooserDialog(this).showDialog();
	}

	/** An image chosen on tab index of the image dialog (3: the icon list); null when cancelled. */
	public String chooseIcon(int index) {
		return new ImageChooserDialog(this).selectTab(index);
	}

	/** A document file chosen in an open dialog; null when cancelled. */
	public String chooseDocumentPath() {
		JFileChooser chooser = new JFileChooser(getDirectory());
		chooser.setFileFilter(DocLoader.fileFilter());
		return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}

	/**
	 * 项目符号和编号: the prefix of the paragraphs at the caret, numbered by the row (i) of the loop
	 * that holds them; outside a loop the number is 1.
	 */
	public void showNumbering() {
		String number = "1";
		for (Component c = getActiveTarget(); c != null; c = c.getParent()) {
			if (c instanceof CanvasElement && ((CanvasElement) c).element instanceof LoopBlock) {
				number = ((CanvasElement) c).getName() + ".i";
				break;
			}
		}
		NumberingDialog d = new NumberingDialog();
		d.showFor(number);
		if (d.accepted) {
			rulerPanel.applyProperty("prefix", d.buildFormat());
		}
	}

	/** 合计类型: the field of the active element ({%v('list','field')%}) becomes a total over its rows. */
	public void showStat() {
		ContainerItem target = getActiveTarget();
		if (target == null) {
			return;
		}
		String text = target.getPlainText();
		if (text.startsWith("{%v(") && text.indexOf("%}") == text.length() - 2) {
			StatDialog d = new StatDialog();
			d.parseFormula(text);
			if (d.accepted) {
				target.setPlainText(d.toTemplate());
				refreshView();
			}
		}
	}

	/** 单元库: a library document chosen in an open dialog, in a window of its own. */
	public void showLibrary() {
		String path = chooseDocumentPath();
		if (path != null) {
			JDialog d = new JDialog(frame, "单元库");
			d.getContentPane().add(new DocEditPanel(this, path));
			d.setSize(300, 500);
			d.setLocationRelativeTo(this);
			d.setVisible(true);
		}
	}
}
