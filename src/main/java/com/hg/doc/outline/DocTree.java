/*
 * Outline tree over a DocEditor document whose nodes load their children lazily: before a node
 * expands, its OutlineNode is asked to load its children. Drag and copy go through a DragHandler
 * tied to the owning panel. A single right-click shows a popup with copy and refresh, and a
 * double-click makes the selected element the editor's active target. refresh() re-reads the
 * selected node and tells the model that its structure changed.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocEditor;
import com.obdatix.doc.ContainerItem;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;

public class DocTree extends JTree {
  protected OutlinePanel panel;
  public DocEditor document;
  private JPopupMenu popupMenu;

  public DocTree(DocEditor doc, OutlinePanel p) {
    super(new OutlineTreeModel(doc));

    setDragEnabled(true);
    setTransferHandler(new DragHandler(p));
    this.document = doc;
    this.panel = p;

    addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
      }

      // Children are loaded before Swing expands the node. A load failure is shown in a dialog but
      // does not veto the expansion, so the node still opens with whatever children it already
      // had.
      public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        OutlineNode n = (OutlineNode) event.getPath().getLastPathComponent();

        try {
          n.loadChildren();
        } catch (Exception ex) {
          ErrorDialog.show(ex);
        }
      }
    });

		popupMenu = new JPopupMenu();

		popupMenu.add(new CopyAction(this, "复制", Resource.getIcon("copy"), this));
		popupMenu.add(new RefreshAction(this, "刷新", Resource.getIcon("refresh"), this));
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				// A single click acts only with the right button (BUTTON3), at the click point. A
				// double click with any button activates the selected node.
				if (event.getClickCount() == 1) {
					if (event.getButton() == MouseEvent.BUTTON3) {
						showPopup(event.getX(), event.getY());
					}
				} else if (event.getClickCount() == 2) {
					activateNode(event);
				}
			}

			public void mousePressed(MouseEvent event) {
			}

			public void mouseReleased(MouseEvent event) {
			}

			public void mouseEntered(MouseEvent event) {
			}

			public void mouseExited(MouseEvent event) {
			}
		});
	}

	/**
	 * Only nodes that wrap an ElementItem are activated. The previous active target is read first
	 * and repainted last, so it redraws after the new element takes the target, selection and
	 * focus.
	 */
	protected void activateNode(MouseEvent event) {
		if (getSelectionPath() != null) {
			OutlineNode node = (OutlineNode) getLastSelectedPathComponent();

			Object o = node.getUserObject();

			if (o instanceof ElementItem) {
				ContainerItem old = document.getActiveTarget();

				document.setActiveTarget((ContainerItem) ((ElementItem) o).
						element);
				((ElementItem) o).element.selected = true;
				((ElementItem) o).element.requestFocus();
				old.repaint();
			}
		}
	}

	protected void refresh() {
		try {
			// With nothing selected, the first row is selected so that the refresh acts on it.
			if (getSelectionPath() == null) {
				setSelectionRow(0);
			}

			OutlineNode node = (OutlineNode) getSelectionPath().
					getLastPathComponent();

			node.prepare();
			// The children are read again at once and the tree is told, else an open node stays empty.
			node.loadChildren();
			((DefaultTreeModel) getModel()).nodeStructureChanged(node);
		} catch (HgException e1) {
			ErrorDialog.show(e1);
		}

		updateUI();
	}

	protected void showPopup(int x, int y) {
		popupMenu.show(this, x, y);
	}
}
