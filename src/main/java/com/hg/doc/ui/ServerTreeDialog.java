/*
 * Lets the user pick a file from a server document tree in a modal dialog and exposes the choice
 * as selectedPath. Tree children are loaded from the server just before a node expands. A search
 * bar walks the tree rows, expanding each one, to find a label containing the typed text.
 * Double-clicking and confirming accept only file nodes.
 */
package com.hg.doc.ui;

import com.obdatix.doc.DocClient;
import com.hg.doc.explorer.DocTree;
import com.hg.doc.explorer.DocTreeNode;
import com.hg.doc.explorer.FileBrowser;
import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class ServerTreeDialog extends BaseDialog implements ActionListener {
	private DocTree tree;

	private JTextField searchField;

	public String selectedPath;

	public ServerTreeDialog(DocClient conn, String[] fileTypes) {
		tree = new DocTree(conn, fileTypes);
		// Row 0 is selected first; if that gives no selection, the first child of the model root
		// is used as the starting node instead.
		tree.setSelectionRow(0);
		DocTreeNode rootNode;
		if (tree.getSelectionPath() != null) {
			rootNode = (DocTreeNode) tree.getSelectionPath()
					.getLastPathComponent();
		} else {
			rootNode = (DocTreeNode) ((DefaultMutableTreeNode) tree.getModel()
					.getRoot()).getChildAt(0);
		}
		try {
			// Loads the starting node's children up front so that row 0 can be expanded; a load
			// failure is shown, but the dialog is still built.
			rootNode.reloadChildren();
			tree.expandRow(0);
			tree.updateUI();
		} catch (HgException e) {
			ErrorDialog.show(e);
		}

		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				DocTreeNode node = (DocTreeNode) event.getPath()
						.getLastPathComponent();
				try {
					// Loading errors are shown, but the listener never throws ExpandVetoException,
					// so the expansion still goes ahead.
					node.ensureChildrenLoaded();
				} catch (Exception e) {
					ErrorDialog.show(e);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
		});

		tree.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				// Only a left-button double click confirms.
				if (e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() == 2) {
					ServerTreeDialog.this.confirm();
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

		JToolBar searchPanel = new JToolBar("查找");
		searchPanel.setLayout(new BorderLayout());
		searchPanel.setRollover(true);
		searchField = new InputField();
		// Pressing Enter in the field and clicking the search button both call actionPerformed.
		searchField.addActionListener(this);

		JButton searchButton = new JButton(Resource.getIcon("query"));
		searchButton.setToolTipText("查找");
		searchButton.addActionListener(this);

		searchPanel.add(searchField, BorderLayout.CENTER);
		searchPanel.add(searchButton, BorderLayout.EAST);
		getContentPane().add(searchPanel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(300, 400);
		centerOnScreen();
		setTitle("从服务器中选择");

		setModal(true);
	}

	public void confirm() {
		if (tree.getSelectionPath() != null) {
			DocTreeNode node = (DocTreeNode) tree.getSelectionPath()
					.getLastPathComponent();
			FileBrowser item = (FileBrowser) node.getUserObject();
			// Only files are accepted. Any other node warns and leaves the dialog open.
			if (item.isFile) {
				selectedPath = item.path;
				super.confirm();
			} else {
				ErrorDialog.showWarning(ServerTreeDialog.this, "请选择文件");
			}
		} else {
			ErrorDialog.showWarning(ServerTreeDialog.this, "请选择文件");
		}
	}

	/**
	 * Returns the row's node label in lower case, or an empty string when the row does not exist
	 * or has no label, so the search can match without null checks.
	 */
	private String getRowText(int r) {
		TreePath path = tree.getPathForRow(r);
		if (path != null && path.getLastPathComponent() != null
				&& path.getLastPathComponent().toString() != null) {
			return path.getLastPathComponent().toString().toLowerCase();
		} else {
			return "";
		}
	}

	/**
	 * Case-insensitive substring search that starts just after the first selected row and wraps.
	 * With row 3 selected it scans rows 4 to the end, then rows 0 to 3. With nothing selected it
	 * scans once from row 0 and does not wrap. A blank key does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		String key = searchField.getText().trim().toLowerCase();
		if (key.length() > 0) {
			int r = 0;
			if (tree.getSelectionRows() != null												// 有选择的记录
					&& tree.getSelectionRows().length > 0) {
				r = tree.getSelectionRows()[0] + 1;
			}
			boolean fromTop = (r == 0);	// 是否从顶开始

			boolean found = false;
			for (; r < tree.getRowCount(); r++) {
				// Expanding a row before reading it may load children from the server and add
				// rows. The loop re-reads getRowCount on each pass, so the search reaches into
				// nodes as it opens them.
				tree.expandRow(r);
				String rowLabel = getRowText(r);
				if (rowLabel.indexOf(key) >= 0) {
					tree.setSelectionRow(r);
					tree.scrollRowToVisible(r);
					found = true;
					break;
				}
			}
			if (!found && !fromTop) {
				for (int r1 = 0; r1 <= tree.getSelectionRows()[0]; r1++) {
					tree.expandRow(r1);
					String rowLabel = getRowText(r1);
					if (rowLabel.indexOf(key) >= 0) {
						tree.setSelectionRow(r1);
						tree.scrollRowToVisible(r1);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				JOptionPane.showMessageDialog(this, "未找到");
			}
		}
	}
}
