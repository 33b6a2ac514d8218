package com.hg.mgr;

import com.hg.swing.ErrorDialog;
import com.hg.swing.SwingUtil;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * 数据库管理器主窗口: the tree of connections and database objects on the left, the selected
 * node's view on the right and its toolbar at the top. A node loads its children when it is
 * first expanded.
 */
public class VDBMgr extends JFrame {
	public SchemaTree tree;
	private DbTreeModel model;
	private JSplitPane splitPane;
	private JToolBar nodeToolbar;

	public VDBMgr() {
		super("HGSQL数据库管理器");
		model = new DbTreeModel(this, null);
		tree = new SchemaTree(this, model);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
				Object node = e.getPath().getLastPathComponent();
				if (node instanceof ExplorerNode) {
					try {
						((ExplorerNode) node).ensureLoaded();
						model.nodeStructureChanged((ExplorerNode) node);
					} catch (HgException ex) {
						ErrorDialog.show(VDBMgr.this, ex);
						throw new ExpandVetoException(e);
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				reSelectNode();
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JPanel());
		splitPane.setDividerLocation(220);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		setNodeToolbar(new JToolBar());
		setSize(900, 600);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || !(path.getLastPathComponent() instanceof ExplorerNode)) {
			return;
		}
		tree.setSelectionPath(path);
		try {
			tree.setPopupMenu(((ExplorerNode) path.getLastPathComponent()).getPopupMenu());
			tree.showPopup(e.getX(), e.getY());
		} catch (HgException ex) {
			ErrorDialog.show(this, ex);
		}
	}

	/** The explorer node selected in the tree, or null. */
	private ExplorerNode selectedNode() {
		TreePath path = tree.getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof ExplorerNode) {
			return (ExplorerNode) path.getLastPathComponent();
		}
		return null;
	}

	/** Shows comp on the right, keeping the divider where it is. */
	public void setViewComp(JComponent comp) {
		int loc = splitPane.getDividerLocation();
		splitPane.setRightComponent(comp);
		splitPane.setDividerLocation(loc);
	}

	/** Puts the selected node's toolbar above the tree and view, replacing the previous one. */
	public void setNodeToolbar(JToolBar bar) {
		if (nodeToolbar != null) {
			getContentPane().remove(nodeToolbar);
		}
		nodeToolbar = bar;
		getContentPane().add(bar, BorderLayout.NORTH);
		getContentPane().validate();
		getContentPane().repaint();
	}

	/** Reloads the children of the selected node (e.g. after connecting) and expands it. */
	public void refreshNode() {
		ExplorerNode node = selectedNode();
		if (node == null) {
			return;
		}
		try {
			if (node.isLoaded()) {
				node.reloadChildren();
			} else {
				node.ensureLoaded();
			}
		} catch (HgException e) {
			ErrorDialog.show(this, e);
		}
		model.nodeStructureChanged(node);
		tree.expandPath(tree.getSelectionPath());
	}

	/** Rebuilds the view and toolbar of the selected node, as a new selection does. */
	public void reSelectNode() {
		ExplorerNode node = selectedNode();
		if (node == null) {
			setViewComp(new JPanel());
			setNodeToolbar(new JToolBar());
			return;
		}
		try {
			setViewComp(node.getView());
			setNodeToolbar(node.getToolBar());
		} catch (HgException e) {
			setViewComp(new JPanel());
			ErrorDialog.show(this, e);
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				VDBMgr frame = new VDBMgr();
				SwingUtil.mainFrame = frame;
				frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}
}
