/*
 * Shows a statement being debugged as a tree whose DebugTreeModel is built from the connection and
 * the SQL; reload swaps in a new model. Children are loaded only when a node is about to expand:
 * load runs, then nodeStructureChanged lets the tree see the new children. If loading fails, the
 * error is shown and the expansion is vetoed.
 */
package com.hg.mgr.debug;

import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

/**
 * The debugger's statement tree (a DebugTreeModel). A node loads its children when first
 * expanded; a statement with a breakpoint is drawn in red, the current one in bold.
 */
public class ObjectTransferable extends JTree {
	private DbConnection connection;

	public ObjectTransferable(DbConnection connection) {
		this.connection = connection;
		try {
			// The tree starts with an empty statement. A failure is only shown, so construction
			// still completes.
			reload("");
		} catch (HgException e) {
			ErrorDialog.show(e);
		}
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
				Object node = e.getPath().getLastPathComponent();
				if (node instanceof DebugNode) {
					try {
						((DebugNode) node).load();
						((DefaultTreeModel) getModel()).nodeStructureChanged((DebugNode) node);
					} catch (HgException ex) {
						ErrorDialog.show(ex);
						// The veto keeps the node collapsed, so expanding it again retries the
						// load.
						throw new ExpandVetoException(e);
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				Object obj = value instanceof DebugNode ? ((DebugNode) value).getUserObject() : null;
				if (obj instanceof DebugVar) {
					DebugVar var = (DebugVar) obj;
					// Selected rows keep the selection foreground that the superclass set.
					if (var.breakpoint && !sel) {
						setForeground(Color.RED);
					}
					// The font is set for every DebugVar because one renderer component draws
					// every cell. Without this, bold would carry over to later cells.
					setFont(tree.getFont().deriveFont(var.current ? Font.BOLD : Font.PLAIN));
				}
				return this;
			}
		});
	}

	/** Rebuilds the tree for the statement being debugged. */
	public void reload(String sql) throws HgException {
		// A new model discards every loaded node and the expansion state.
		setModel(new DebugTreeModel(connection, sql));
	}
}
