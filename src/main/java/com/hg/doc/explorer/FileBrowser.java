/*
 * Shows one folder, or one document, of the remote document store reached through
 * client.connection, both as a tree item and as a working panel. loadChildren turns the server's
 * listings into child tree nodes, each holding a new browser for path plus the entry's name.
 * createComponent builds a toolbar and a table, and refresh then loads the folder's documents into
 * entries and the table model. The selection actions map selected row indexes back to names in
 * entries, call the connection, and usually refresh afterwards. table and searchField are assigned
 * only in createComponent, so the row actions and the search need it to have run with a live
 * connection first.
 */
package com.hg.doc.explorer;

import com.obdatix.doc.DocClient;
import com.obdatix.doc.DocEditor;
import com.obdatix.doc.DocLoader;
import com.hg.doc.ui.ExportDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MapTableModel;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class FileBrowser extends DocItem implements ActionListener {
	private DocClient client;
	/**
	 * Non-root folders end in "/" so a child's name can be appended directly, while the root stays
	 * "" and a document keeps its exact path.
	 */
	public String path;
	/**
	 * Rows from the last listDocs call, one map per table row with at least a NAME key; selected
	 * row indexes are read against this list.
	 */
	private List entries;
	private String[] extensionFilters; // 文件的扩展名过滤器
	public boolean isFile; // 是否为文件
	private InputField searchField;
	/**
	 * Local path of the last file chosen in any dialog, used as the start location of the next
	 * chooser.
	 */
	private String lastDirectory;
	private JTable table;

	// 不能运行的文件
	private static String[] nonRunnableExts = { ".jpg", ".png", ".gif", ".bmp", ".ttf" };

	// 添加时可以选择的文件
	private static String[] openableExts;
	static {
		// Document extensions come first, then the image and font ones; for example, two document
		// extensions give a seven-entry array with the five others at indexes 2 to 6.
		String[] docExts = DocLoader.getExtensions();
		openableExts = new String[docExts.length + nonRunnableExts.length];
		for (int i = 0; i < docExts.length; i++) {
			openableExts[i] = docExts[i];
		}
		for (int i = 0; i < nonRunnableExts.length; i++) {
			openableExts[docExts.length + i] = nonRunnableExts[i];
		}
	}

	/**
	 * 构造器
	 * 
	 * @param fullPath
	 *            完整路径
	 * @param runnableExt
	 *            可以运行的扩展定义
	 * @param sh
	 *            初始的共享状态
	 */
	public FileBrowser(final DocClient client, String fullPath, String[] runnableExt, boolean sh) {
		// A browser made this way is always a folder.
		this(client, fullPath, runnableExt, false, sh);
	}

	/**
	 * 构造器
	 * 
	 * @param fullPath
	 *            完整路径
	 * @param runnableExt
	 *            可以运行的扩展定义
	 * @param isFile
	 *            是否为文件
	 * @param sh
	 *            初始的共享状态
	 */
	public FileBrowser(final DocClient client, String fullPath, String[] runnableExt, boolean isFile,
			boolean sh) {
		// The share state goes through setShared.
		this.isFile = isFile;
		// The display name is the last path segment, so "docs/sub" gives "sub"; an empty path is
		// the root and gets its fixed label.
		if (fullPath.length() == 0) {
			name = "我的文档";
		} else {
			if (fullPath.indexOf("/") >= 0)
				name = fullPath.substring(fullPath.lastIndexOf("/") + 1);
			else
				name = fullPath;
		}
		setShared(sh);
		this.extensionFilters = runnableExt;
		this.client = client;
		path = fullPath;
		// Only folders below the root gain the trailing "/": "docs/sub" becomes "docs/sub/", so
		// its children are named "docs/sub/x".
		if (!isFile && path.length() > 0)
			path = path + "/";
	}

	public ArrayList loadChildren() throws HgException {
		// Without a connection the node simply has no children.
		if (client.connection.isConnected()) { // 如果已连接
			try {
				// Each map needs NAME and SHARE, and SHARE counts as shared only when it equals
				// "true". A missing key throws, and any failure is rethrown wrapped in
				// HgException.
				List items = client.connection.listDirectory(path);
				ArrayList children = new ArrayList();
				for (int i = 0; i < items.size(); i++) {
					DocTreeNode n = new DocTreeNode(new FileBrowser(client, path
							+ ((HashMap) items.get(i)).get("NAME").toString(), extensionFilters, ((HashMap) items.get(i))
							.get("SHARE").equals("true")));
					children.add(n);
				}
				// Documents are listed only when filters were given. Filters carry no dot; the
				// test adds it and is case-sensitive, so filter "doc" takes "a.doc" but not "adoc"
				// or "a.DOC". The break keeps a name that matches two filters from being added
				// twice.
				if (extensionFilters != null) {
					items = client.connection.listDocs(path);
					for (int i = 0; i < items.size(); i++) {
						for (int j = 0; j < extensionFilters.length; j++)
							if (((HashMap) items.get(i)).get("NAME").toString().endsWith("." + extensionFilters[j])) {
								DocTreeNode doc = new DocTreeNode(new FileBrowser(client, path
										+ ((HashMap) items.get(i)).get("NAME").toString(), extensionFilters, true,
										((HashMap) items.get(i)).get("SHARE").equals("true")), true);
								children.add(doc);
								break;
							}
					}
				}
				return children;
			} catch (Exception e) {
				throw new HgException(e);
			}
		} else {
			return new ArrayList();
		}
	}

	public Component createComponent() {
		// When offline, an empty panel is returned and table stays unset.
		if (client.connection.isConnected()) { // 如果已连接
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());

			JToolBar bar = new JToolBar();
			bar.setRollover(true);
			// Left null for "@" paths, which is why the key bindings below are guarded.
			DeleteAction deleteAction = null;
			RenameAction renameAction = null;
			// Paths starting with "@" get no add, delete, rename, edit, upload or share buttons;
			// only run, download and search remain.
			if (!path.startsWith("@")) {
				bar.add(new AddAction(this, "添加", Resource.getIcon("add"), this));
				deleteAction = new DeleteAction(this, "删除", Resource.getIcon("delete"), this);
				bar.add(deleteAction);
				renameAction = new RenameAction(this, "重命名", Resource.getIcon("edit"), this);
				bar.add(renameAction);
				bar.add(new EditAction(this, "编辑", Resource.getIcon("xdoc"), this));
			}
			bar.add(new RunAction(this, "运行", Resource.getIcon("run"), this));
			if (!path.startsWith("@")) {
				bar.add(new UploadAction(this, "上传更新", Resource.getIcon("up"), this));
				bar.add(new ShareAction(this, "共享", Resource.getIcon("share"), true));
				bar.add(new ShareAction(this, "取消共享", Resource.getIcon("share"), false));
			}
			bar.add(new DownloadAction(this, "下载", Resource.getIcon("down"), this));
			bar.addSeparator();
			searchField = new InputField();
			SwingUtil.setFixedSize(searchField, 120, searchField.getPreferredSize().height);
			// Enter in the field and the find button both land in actionPerformed below.
			searchField.addActionListener(this);
			JButton button = new JButton("查找", Resource.getIcon("query"));
			button.addActionListener(this);
			bar.add(searchField);
			bar.add(button);

			panel.add(bar, BorderLayout.NORTH);

			try {
				table = new JTable();
				if (deleteAction != null) {
					// The "delete" and "rename" keys serve both the Delete and F2 keystrokes and
					// the lookups EditPopupMenu makes in this map.
					table.getActionMap().put("delete", deleteAction);
					table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
					table.getActionMap().put("rename", renameAction);
					table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");
				}
				table.setDragEnabled(true);
				table.setTransferHandler(new DocTransferHandler(client));
				EditPopupMenu.install(table);
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				table.setRowHeight(24);
				table.addMouseListener(new MouseListener() {
					public void mouseClicked(MouseEvent evt) {
						// A double click opens every selected row, not only the clicked one.
						if (evt.getClickCount() == 2) {
							openSelected();
						}
					}

					public void mousePressed(MouseEvent evt) {
					}

					public void mouseReleased(MouseEvent evt) {
					}

					public void mouseEntered(MouseEvent evt) {
					}

					public void mouseExited(MouseEvent evt) {
					}
				});
				panel.add(new JScrollPane(table), BorderLayout.CENTER);
			} catch (Exception ex) {
				ErrorDialog.show(null, ex);
			}
			// Fills the table, so it needs table assigned above.
			refresh();

			return panel;
		} else {
			return new JPanel();
		}
	}

	/**
	 * 设置选中文件的共享属性
	 */
	protected void setSelectedShared(boolean shared) {

		try {
			// The first failing call stops the loop and skips refresh, leaving the earlier rows
			// already changed.
			int[] selRows = table.getSelectedRows();
			if (selRows.length > 0) {
				java.util.List rows = ((MapTableModel) table.getModel()).rows;
				for (int i = 0; i < selRows.length; i++) {
					if (shared)
						client.connection.share(path + ((HashMap) rows.get(selRows[i])).get("NAME"));
					else
						client.connection.unshare(path + ((HashMap) rows.get(selRows[i])).get("NAME"));
				}
				refresh();
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	/**
	 * 打开选中文件
	 */
	protected void openSelected() {
		try {
			int[] selRows = table.getSelectedRows();
			if (selRows.length > 0) {
				for (int i = 0; i < selRows.length; i++) {
					String tmpName = path + (String) ((HashMap) entries.get(selRows[i])).get("NAME");
					// The dot test runs on the whole path, and the extension is the text after the
					// last dot: "docs/a.b.txt" yields "txt".
					if (tmpName.indexOf(".") > 0
							&& DocLoader.isSupported(tmpName.substring(tmpName
									.lastIndexOf(".") + 1))) {
						// the designer opens first when it isn't open yet (as the Tools menu opens it)
						if (client.designer == null || !client.designer.isShowing())
							client.designer = DocEditor.launch();
						// The designer is reused while it is showing; otherwise a new one is
						// launched and kept on client. The document is addressed by
						// DocLoader.pathPrefix plus its remote path.
						client.designer.openDocument(DocLoader.pathPrefix + tmpName, "");
					} else {
						// Narrowing the selection to this row makes downloadSelected save only
						// this row; the loop then goes on from the saved selRows.
						table.setRowSelectionInterval(selRows[i], selRows[i]);
						downloadSelected();
					}
				}
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	/**
	 * 下载选中文件
	 */
	protected void downloadSelected() {

		try {
			int[] selRows = table.getSelectedRows();
			if (selRows.length > 0) {
				for (int i = 0; i < selRows.length; i++) {
					String tmpName = path + (String) ((HashMap) entries.get(selRows[i])).get("NAME");
					// For a font file, when a designer exists, the dialog starts in the designer's
					// font directory.
					if (client.designer != null && tmpName.toLowerCase().endsWith(".ttf"))
						lastDirectory = client.designer.getFontDirectory();
					JFileChooser fc = new JFileChooser(lastDirectory);
					// The suggested name is the full remote path, not just the file name.
					fc.setSelectedFile(new File(tmpName));
					fc.setDialogTitle("下载");
					// Each row gets its own dialog, and cancelling skips only that row.
					if (fc.showSaveDialog(SwingUtil.mainFrame) == JFileChooser.APPROVE_OPTION) {
						lastDirectory = fc.getSelectedFile().getPath();
						FileOutputStream fw = null;
						try {
							// A download error is shown and the loop continues. The stream is
							// closed either way, with close errors ignored, and the designer is
							// told to refresh after each success.
							fw = new FileOutputStream(lastDirectory);
							client.connection.download(fw, tmpName);
							if (client.designer != null)
								client.designer.refresh();
						} catch (Exception ex) {
							ErrorDialog.show(null, ex);
						} finally {
							if (fw != null)
								try {
									fw.close();
								} catch (Exception ex2) {
								}
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	/**
	 * 上传选中的文件
	 */
	protected void uploadSelected() {
		try {
			// 选择要上传的文件
			int[] selRows = table.getSelectedRows();
			if (selRows.length > 0) {
				// One chooser serves all rows, so a name without a dot keeps the previous row's
				// filter; "a.pdf" sets a filter for "pdf".
				JFileChooser fc = new JFileChooser(lastDirectory);
				fc.setDialogTitle("上传");
				for (int i = 0; i < selRows.length; i++) {
					String tmpName = (String) ((HashMap) entries.get(selRows[i])).get("NAME");
					if (tmpName.indexOf(".") > 0) {
						String fileExt = tmpName.substring(tmpName.lastIndexOf(".") + 1);
						fc.setFileFilter(new ExtensionFileFilter(fileExt, fileExt));
					}
					fc.setSelectedFile(new File(tmpName));
					int returnVal = fc.showOpenDialog(SwingUtil.mainFrame);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						try {
							lastDirectory = fc.getSelectedFile().getPath();
							FileInputStream in = new FileInputStream(fc.getSelectedFile());
							try {
								// The chosen local file overwrites the remote path + NAME. A
								// failure for one file is shown and the next row still runs, and
								// refresh follows after all rows.
								client.connection.upload(in, path + tmpName);
							} finally {
								in.close();
							}

						} catch (Exception e) {
							ErrorDialog.show(null, e);
						}
					}
				}
				refresh();
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	/**
	 * 运行选中文件
	 */
	protected void runSelected() {

		try {
			int[] selRows = table.getSelectedRows();
			// Once a row has an image or font extension, the loop stops; the test is
			// case-insensitive, so "A.PNG" matches. Rows before it already have their dialogs.
			boolean runnable = true; // 是否可以运行,排除掉可以打开但不可以运行的文件
			for (int i = 0; i < selRows.length; i++) {
				String tmpName = (String) ((HashMap) entries.get(selRows[i])).get("NAME");
				for (int j = 0; j < nonRunnableExts.length; j++) {
					if (tmpName.toLowerCase().endsWith(nonRunnableExts[j])) {
						JOptionPane.showMessageDialog(null, tmpName + "不能运行");
						runnable = false;
						break;
					}
				}
				if (!runnable)
					break;

				ExportDialog dlg = new ExportDialog(client, path + tmpName);
				dlg.setModal(false);
				// The dialog is non-modal, so one opens per row without blocking. It is shown only
				// when confirmed is false right after construction.
				dlg.setVisible(!dlg.confirmed);
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
	}

	private void refresh() {
		try {
			// A new model is built each time, which is why the widths and the SHARE column
			// renderer are set again after setModel. Any failure is shown in an error dialog.
			entries = client.connection.listDocs(path);
			MapTableModel tableModel = new MapTableModel(new String[] { "NAME", "SIZE", "DATE", "SHARE" },
					new String[] { "名称", "大小", "修改日期", "共享" }, null, entries);
			tableModel.editable = false;
			table.setModel(tableModel);
			// The four widths match the four columns above. Every width needs an existing
			// column, or getColumn throws.
			setColumnWidths(new int[] { 240, 80, 160, 40 });
			table.getColumnModel().getColumn(3).setCellRenderer(new SharedFlagRenderer());

		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	private void setColumnWidths(int[] widths) {
		// Column i gets widths[i] as its preferred width.
		TableColumnModel tableColumnModel = table.getColumnModel();
		for (int i = 0; i < widths.length; i++) {
			TableColumn tableColumn = tableColumnModel.getColumn(i);
			tableColumn.setPreferredWidth(widths[i]);
		}
	}

	/**
	 * 删除选中文件
	 */
	protected void deleteSelected() {
		try {
			int[] selRows = table.getSelectedRows();
			if (selRows.length > 0) {
				// One confirmation covers all selected rows, and removeDir is called for every
				// row, documents included. A failure stops the loop and skips refresh.
				if (JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					java.util.List rows = ((MapTableModel) table.getModel()).rows;
					for (int i = 0; i < selRows.length; i++) {
						client.connection.removeDir(path + ((HashMap) rows.get(selRows[i])).get("NAME"));
					}
					refresh();
				}
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	/**
	 * 打开文件
	 */
	protected void openFiles() {
		JFileChooser fc = new JFileChooser(lastDirectory);
		// Added as a choosable filter, so the chooser's other filters stay available.
		fc.addChoosableFileFilter(new ExtensionFilter(openableExts));
		fc.setMultiSelectionEnabled(true);
		fc.setDialogTitle("打开");

		int returnVal = fc.showOpenDialog(SwingUtil.mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File[] fs = fc.getSelectedFiles();
				for (int i = 0; i < fs.length; i++) {
					// Each file uploads under its local name into this folder, and lastDirectory
					// ends as the last file's path. The first failure stops the rest and skips
					// refresh.
					lastDirectory = fs[i].getPath();
					FileInputStream in = new FileInputStream(fs[i]);
					try {
						client.connection.upload(in, path + fs[i].getName());
					} finally {
						in.close();
					}

				}
				refresh();
			} catch (Exception e) {
				ErrorDialog.show(e);
			}
		}
		fc.setMultiSelectionEnabled(false);
	}

	/**
	 * 重命名选中对象
	 */
	protected void renameSelected() {

		try {
			int[] selRows = table.getSelectedRows();
			for (int i = 0; i < selRows.length; i++) {
				// Cancelling skips the row, and an unchanged name makes no call. An empty name
				// throws, and the catch below shows it while abandoning the remaining rows and the
				// refresh. rename takes the old full path and the new bare name.
				String s = ErrorDialog.inputText(null, "名称", ((HashMap) entries.get(selRows[i]))
						.get("NAME").toString());
				if (s != null) {
					if (s.length() <= 0)
						throw new HgException("名称不能为空");
					if (!s.equals(((HashMap) entries.get(selRows[i])).get("NAME"))) {
						client.connection.rename(path
								+ ((HashMap) entries.get(selRows[i])).get("NAME"), s);
					}

				}
			}
			refresh();
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
		return;
	}

	/**
	 * 创建文件夹
	 */
	public void createFolder() {
		try {
			String s = ErrorDialog.inputText(null, "名称", "");
			if (s != null) {
				if (s.length() <= 0)
					throw new HgException("名称不能为空");
				// Neither the table nor the tree is reloaded here.
				client.connection.makeDir(path + s);
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}

	}

	/**
	 * 设置文件夹对其它用户的共享属性
	 */
	public void setShared2(boolean shared) {
		try {
			// The trailing "/" is dropped, so "docs/sub/" is shared as "docs/sub".
			if (shared)
				client.connection.share(path.endsWith("/") ? path
						.substring(0, path.length() - 1) : path);
			else
				client.connection.unshare(path.endsWith("/") ? path.substring(0,
						path.length() - 1) : path);
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
	}

	/**
	 * 删除文件夹
	 */
	public void deleteFolder() {
		try {
			// On success the parent is reloaded so the tree drops this node; a failure skips that
			// reload.
			client.connection.removeDir(path.endsWith("/") ? path.substring(0, path.length() - 1)
					: path);
			client.reloadParent();
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
	}

	/**
	 * 重命名文件夹
	 */
	public void renameFolder() {

		try {
			// For example, "docs/sub/" trims to "docs/sub" and then to "sub", which is offered as
			// the default name.
			String path0 = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			if (path0.indexOf("/") >= 0)
				path0 = path0.substring(path0.lastIndexOf("/") + 1);
			String s = ErrorDialog.inputText(null, "名称", path0);
			if (s != null) {
				if (s.length() <= 0)
					throw new HgException("名称不能为空");
				if (!s.equals(path0)) {
					// The folder is renamed by its full path to a bare name and the parent is then
					// reloaded; an unchanged name makes no call.
					client.connection.rename(path.endsWith("/") ? path.substring(0,
							path.length() - 1) : path, s);
					client.reloadParent();
				}
			}
		} catch (Exception ex) {
			ErrorDialog.show(null, ex);
		}
	}

	public void actionPerformed(ActionEvent evt) {
		String query = searchField.getText().toLowerCase();
		boolean found = false;
		boolean jumpToHead = false;
		// The scan is a case-insensitive substring match on column 0 and starts one row past the
		// selection. With rows 0 to 4 and row 2 selected, it checks 3 and 4, then wraps to 0, 1
		// and 2. With nothing selected, selRow is 0, so the whole table is scanned once with no
		// wrap. An empty query matches the first row checked.
		int selRow = table.getSelectedRow() + 1;
		if (selRow == 0)
			jumpToHead = true;
		for (int i = selRow; i < table.getRowCount(); i++) {
			if (table.getValueAt(i, 0).toString().toLowerCase().indexOf(query) >= 0) {
				table.setRowSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
				found = true;
				break;
			}
		}
		if (!found && !jumpToHead) {
			for (int i = 0; i <= table.getSelectedRow(); i++) {
				if (table.getValueAt(i, 0).toString().toLowerCase().indexOf(query) >= 0) {
					table.setRowSelectionInterval(i, i);
					table.scrollRectToVisible(table.getCellRect(i, 0, true));
					found = true;
					break;
				}
			}
		}
		if (!found) {
			JOptionPane.showMessageDialog(searchField, "未找到");
		}
	}
}
