/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Shows a Jpd one page at a time: a tool bar to open, save and print (each can be disabled), to page
 * through and to zoom; the outline of headings beside the page when there is one; a status line.
 * Link areas open their link when clicked, tool tip areas show their text, form inputs are placed
 * over the page. The zoom is kept between runs by writeState.
 */
public class JpdViewer extends JComponent {
	private static final String[] ZOOMS = { "25%", "50%", "75%", "100%", "125%", "150%", "200%", "400%", "适合宽度",
			"适合页面" };
	private static final int FIT_WIDTH = 8, FIT_PAGE = 9, MARGIN = 12;

	/** The path or URL last opened or saved. */
	protected String fileName = "";

	private final JApplet applet;
	private volatile Jpd jpd;
	private int page;
	private boolean openEnable = true, saveEnable = true, printEnable = true;

	private final JButton openButton = new JButton("打开");
	private final JButton saveButton = new JButton("保存");
	private final JButton printButton = new JButton("打印");
	private final JTextField pageField = new JTextField(4);
	private final JLabel pageCount = new JLabel(" / 0 ");
	private final JComboBox zoomBox = new JComboBox(ZOOMS);
	private final JLabel status = new JLabel(" ");
	private final PagePanel pagePanel = new PagePanel();
	private final JScrollPane scroll = new JScrollPane(pagePanel);
	private final DefaultListModel outlineModel = new DefaultListModel();
	private final JList outline = new JList(outlineModel);
	private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	private volatile String statusText;

	public JpdViewer() {
		this(null);
	}

	/** applet, when not null, shows the links that are clicked. */
	public JpdViewer(JApplet applet) {
		this.applet = applet;
		setLayout(new BorderLayout());
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(openButton);
		bar.add(saveButton);
		bar.add(printButton);
		bar.addSeparator();
		bar.add(button("首页", new Runnable() {
			public void run() {
				showPage(0);
			}
		}));
		bar.add(button("上页", new Runnable() {
			public void run() {
				showPage(page - 1);
			}
		}));
		pageField.setMaximumSize(pageField.getPreferredSize());
		pageField.setHorizontalAlignment(JTextField.RIGHT);
		bar.add(pageField);
		bar.add(pageCount);
		bar.add(button("下页", new Runnable() {
			public void run() {
				showPage(page + 1);
			}
		}));
		bar.add(button("末页", new Runnable() {
			public void run() {
				showPage(Integer.MAX_VALUE);
			}
		}));
		bar.addSeparator();
		zoomBox.setMaximumSize(zoomBox.getPreferredSize());
		bar.add(zoomBox);
		bar.addSeparator();
		bar.add(button("关于", new Runnable() {
			public void run() {
				about();
			}
		}));
		add(bar, BorderLayout.NORTH);

		openButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		});
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				print();
			}
		});
		pageField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					showPage(Integer.parseInt(pageField.getText().trim()) - 1);
				} catch (NumberFormatException ex) {
					showPage(page);
				}
			}
		});
		zoomBox.setSelectedIndex(Preferences.userNodeForPackage(JpdViewer.class).getInt("zoom", 3));
		zoomBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				writeState();
				pagePanel.revalidate();
				pagePanel.repaint();
			}
		});
		outline.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object h = outline.getSelectedValue();
				if (!e.getValueIsAdjusting() && h instanceof Jpd.Heading) {
					showPage(((Jpd.Heading) h).page);
					pagePanel.scrollRectToVisible(new java.awt.Rectangle(0,
							(int) (((Jpd.Heading) h).y * zoom()), 1, scroll.getViewport().getHeight()));
				}
			}
		});
		scroll.getViewport().setBackground(Color.GRAY);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		scroll.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				pagePanel.revalidate();
				pagePanel.repaint();
			}
		});
		split.setLeftComponent(new JScrollPane(outline));
		split.setDividerLocation(180);
		add(scroll, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);

		key(KeyEvent.VK_PAGE_UP, -1);
		key(KeyEvent.VK_PAGE_DOWN, 1);
		updateControls();
	}

	private JButton button(String text, final Runnable action) {
		JButton b = new JButton(text);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
		return b;
	}

	private void key(int code, final int step) {
		String name = "jpdPage" + step;
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(code, 0), name);
		getActionMap().put(name, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				showPage(page + step);
			}
		});
	}

	// ------------------------------------------------------------ document

	/** Shows jpd from its first page, the status line back to the page number; any thread. */
	void setJpd(final Jpd jpd) {
		this.jpd = jpd;
		this.page = 0;
		this.statusText = null;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (jpd.viewerType == 1) {
					zoomBox.setSelectedIndex(FIT_PAGE);
				}
				outlineModel.clear();
				for (int i = 0; i < jpd.headings.size(); i++) {
					outlineModel.addElement(jpd.headings.get(i));
				}
				if (jpd.headings.isEmpty()) {
					remove(split);
					add(scroll, BorderLayout.CENTER);
				} else {
					remove(scroll);
					split.setRightComponent(scroll);
					add(split, BorderLayout.CENTER);
				}
				revalidate();
				showPage(0);
			}
		});
	}

	/** Shows page i (from 0), kept within the document. */
	private void showPage(int i) {
		Jpd d = jpd;
		if (d == null) {
			return;
		}
		page = Math.max(0, Math.min(i, d.pages.size() - 1));
		pagePanel.showInputs();
		scroll.getVerticalScrollBar().setValue(0);
		updateControls();
	}

	private void updateControls() {
		Jpd d = jpd;
		int n = d == null ? 0 : d.pages.size();
		pageField.setText(n == 0 ? "" : String.valueOf(page + 1));
		pageCount.setText(" / " + n + " ");
		openButton.setVisible(openEnable);
		saveButton.setVisible(saveEnable);
		printButton.setVisible(printEnable);
		saveButton.setEnabled(d != null);
		printButton.setEnabled(d != null);
		status.setText(statusText != null ? statusText : n == 0 ? " " : "第 " + (page + 1) + " 页，共 " + n + " 页");
		pagePanel.revalidate();
		pagePanel.repaint();
	}

	/** The zoom in force: a fixed percentage or the fit to the visible area. */
	private double zoom() {
		int i = zoomBox.getSelectedIndex();
		Jpd d = jpd;
		if (i < FIT_WIDTH || d == null) {
			return Integer.parseInt(ZOOMS[Math.min(i, FIT_WIDTH - 1)].replace("%", "")) / 100.0;
		}
		Dimension v = scroll.getViewport().getExtentSize();
		double zw = (v.width - 2.0 * MARGIN) / Math.max(1, d.width);
		double zh = (v.height - 2.0 * MARGIN) / Math.max(1, d.height);
		return Math.max(0.05, i == FIT_WIDTH ? zw : Math.min(zw, zh));
	}

	// ------------------------------------------------------------ actions

	/** Asks for a jpd (or jar) file and opens it. */
	public void open() {
		PathChooser c = new PathChooser();
		c.setPath(fileName);
		c.setFileFilter(new FileNameExtensionFilter("JPD (*.jpd, *.jar)", "jpd", "jar"));
		if (c.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			open(c.getPath());
		}
	}

	/** Opens a jpd (or jar) file from a path or URL; a failure is shown in the status line. */
	public void open(String path) {
		try {
			InputStream in = JpdGraphics.open(path);
			try {
				setJpd(JpdGraphics.read(in));
			} finally {
				in.close();
			}
			fileName = path;
			setStatus(null);
		} catch (IOException e) {
			setStatus("无法打开 " + path + ": " + e.getMessage());
			if (isShowing()) {
				JOptionPane.showMessageDialog(this, "无法打开 " + path + "\n" + e.getMessage(), "错误",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** Saves the document shown as a .jpd file (or as a runnable .jar with the viewer). */
	public void save() {
		Jpd d = jpd;
		if (d == null) {
			return;
		}
		JFileChooser c = new JFileChooser();
		c.setFileFilter(new FileNameExtensionFilter("JPD (*.jpd, *.jar)", "jpd", "jar"));
		if (fileName.length() > 0 && fileName.indexOf("://") < 0) {
			c.setSelectedFile(new File(fileName));
		}
		if (c.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String path = c.getSelectedFile().getPath();
		if (c.getSelectedFile().getName().indexOf('.') < 0) {
			path += ".jpd";
		}
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				JpdGraphics g = new JpdGraphics(out);
				g.add(d);
				g.setViewerType(d.viewerType);
				g.setWithViewer(path.toLowerCase().endsWith(".jar"));
				g.close();
			} finally {
				out.close();
			}
			fileName = path;
			setStatus("已保存 " + path);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Prints every page, each scaled to fit the printer's page. */
	public void print() {
		final Jpd d = jpd;
		if (d == null) {
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(d.title != null && d.title.length() > 0 ? d.title : "jpd");
		PageFormat pf = job.defaultPage();
		if (d.width > d.height) {
			pf.setOrientation(PageFormat.LANDSCAPE);
		}
		Book book = new Book();
		book.append(new Printable() {
			public int print(Graphics g, PageFormat f, int i) throws PrinterException {
				if (i >= d.pages.size()) {
					return NO_SUCH_PAGE;
				}
				double s = Math.min(f.getImageableWidth() / d.width, f.getImageableHeight() / d.height);
				Graphics2D g2 = (Graphics2D) g;
				g2.translate(f.getImageableX(), f.getImageableY());
				g2.scale(s, s);
				paintPage(g2, d, i);
				return PAGE_EXISTS;
			}
		}, pf, d.pages.size());
		job.setPageable(book);
		try {
			if (job.printDialog()) {
				setStatus("正在打印...");
				job.print();
				setStatus(null);
			}
		} catch (PrinterException e) {
			setStatus(null);
			JOptionPane.showMessageDialog(this, e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Paints page (from 0) scaled to fit the box x, y, w, h, keeping its proportions. */
	public void print(Graphics2D g, int page, int x, int y, int w, int h) {
		Jpd d = jpd;
		if (d == null || page < 0 || page >= d.pages.size()) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			double s = Math.min((double) w / d.width, (double) h / d.height);
			g2.scale(s, s);
			paintPage(g2, d, page);
		} finally {
			g2.dispose();
		}
	}

	private static void paintPage(Graphics2D g, Jpd d, int i) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clipRect(0, 0, d.width, d.height);
			if (d.back != null) {
				g2.drawImage(d.back, 0, 0, d.width, d.height, null);
			}
			d.pages.get(i).paint(g2);
		} finally {
			g2.dispose();
		}
	}

	/** Shows what this viewer is. */
	public void about() {
		JOptionPane.showMessageDialog(this, "JPD 文档阅读器");
	}

	private void openLink(String href) {
		try {
			if (applet != null) {
				applet.getAppletContext().showDocument(new URL(href), "_blank");
			} else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(href));
			} else {
				setStatus(href);
			}
		} catch (Exception e) {
			setStatus(href + ": " + e.getMessage());
		}
	}

	// ------------------------------------------------------------ flags and state

	public boolean isOpenEnable() {
		return openEnable;
	}

	public void setOpenEnable(boolean enable) {
		openEnable = enable;
		updateControls();
	}

	public boolean isSaveEnable() {
		return saveEnable;
	}

	public void setSaveEnable(boolean enable) {
		saveEnable = enable;
		updateControls();
	}

	public boolean isPrintEnable() {
		return printEnable;
	}

	public void setPrintEnable(boolean enable) {
		printEnable = enable;
		updateControls();
	}

	/** Shows s in the status line; null shows the page number again. Callable from any thread. */
	public void setStatus(final String s) {
		statusText = s;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateControls();
			}
		});
	}

	/** Keeps the viewer's settings (the zoom) for the next run. */
	public void writeState() {
		Preferences.userNodeForPackage(JpdViewer.class).putInt("zoom", zoomBox.getSelectedIndex());
	}

	// ------------------------------------------------------------ page view

	/** The page at the current zoom, centred on grey, with the page's inputs placed over it. */
	private class PagePanel extends JPanel {
		PagePanel() {
			super(null);
			setBackground(Color.GRAY);
			setToolTipText("");
			MouseAdapter mouse = new MouseAdapter() {
				public void mouseMoved(MouseEvent e) {
					setCursor(link(e) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
				}

				public void mouseClicked(MouseEvent e) {
					JpdPage.Area a = link(e);
					if (a != null) {
						openLink(a.text);
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		private JpdPage.Data data() {
			Jpd d = jpd;
			return d == null || page >= d.pages.size() ? null : d.pages.get(page);
		}

		private int left() {
			Jpd d = jpd;
			return d == null ? MARGIN : Math.max(MARGIN, (int) ((getWidth() - d.width * zoom()) / 2));
		}

		private JpdPage.Area find(java.util.ArrayList<JpdPage.Area> list, MouseEvent e) {
			double z = zoom();
			return JpdPage.Data.find(list, (e.getX() - left()) / z, (e.getY() - MARGIN) / z);
		}

		private JpdPage.Area link(MouseEvent e) {
			JpdPage.Data p = data();
			return p == null ? null : find(p.links, e);
		}

		public String getToolTipText(MouseEvent e) {
			JpdPage.Data p = data();
			if (p == null) {
				return null;
			}
			JpdPage.Area a = find(p.toolTips, e);
			if (a == null) {
				a = find(p.links, e);
			}
			return a == null ? null : a.text;
		}

		void showInputs() {
			removeAll();
			JpdPage.Data p = data();
			for (int i = 0; p != null && i < p.inputs.size(); i++) {
				add(p.inputs.get(i).getComp());
			}
		}

		public Dimension getPreferredSize() {
			Jpd d = jpd;
			if (d == null) {
				return new Dimension(1, 1);
			}
			double z = zoom();
			return new Dimension((int) (d.width * z) + 2 * MARGIN, (int) (d.height * z) + 2 * MARGIN);
		}

		public void doLayout() {
			JpdPage.Data p = data();
			double z = zoom();
			int x0 = left();
			for (int i = 0; p != null && i < p.inputs.size(); i++) {
				Item item = p.inputs.get(i);
				java.awt.Rectangle r = item.bounds;
				item.getComp().setBounds(x0 + (int) (r.x * z), MARGIN + (int) (r.y * z), (int) Math.ceil(r.width * z),
						(int) Math.ceil(r.height * z));
			}
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Jpd d = jpd;
			if (d == null || d.pages.isEmpty()) {
				return;
			}
			double z = zoom();
			int x0 = left(), w = (int) (d.width * z), h = (int) (d.height * z);
			g.setColor(Color.DARK_GRAY);
			g.fillRect(x0 + 4, MARGIN + 4, w, h);
			g.setColor(Color.WHITE);
			g.fillRect(x0, MARGIN, w, h);
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.translate(x0, MARGIN);
				g2.scale(z, z);
				paintPage(g2, d, page);
			} finally {
				g2.dispose();
			}
		}
	}
}
