/*
 * A right-click menu with copy, paste, delete and rename items, shared by every component it is
 * installed on. One static instance is created when the class loads, and install registers it as a
 * mouse listener. A right-button click on an enabled component records that component as the
 * target and shows the menu at the click point. Choosing an item looks up the target's ActionMap
 * under a fixed key and runs what it finds, so each component decides what the items do, and a
 * component without that key gets no effect.
 */
package com.hg.doc.explorer;

import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * 组件的右键编辑菜单
 * 
 */
public class EditPopupMenu extends JPopupMenu implements MouseListener, ActionListener {

	private JComponent target;
	private JMenuItem renameItem;
	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JMenuItem deleteItem;
	/**
	 * The single instance that install registers everywhere, so target holds the last enabled
	 * component that was right-clicked.
	 */
	private static EditPopupMenu menu = new EditPopupMenu();

	/**
	 * 安装小菜单
	 */
	public static void install(JComponent com) {
		com.addMouseListener(menu);
	}

	/**
	 * 设置菜单的目标
	 */
	private void setTarget(JComponent target) {
		this.target = target;
	}

	public EditPopupMenu() {
		super();
		copyItem = new JMenuItem("复制", Resource.getIcon("copy"));
		copyItem.addActionListener(this);
		pasteItem = new JMenuItem("粘贴", Resource.getIcon("paste"));
		pasteItem.addActionListener(this);
		deleteItem = new JMenuItem("删除", Resource.getIcon("delete"));
		deleteItem.addActionListener(this);
		renameItem = new JMenuItem("重命名", Resource.getIcon("edit"));
		renameItem.addActionListener(this);

		add(copyItem);
		add(pasteItem);
		add(deleteItem);
		add(renameItem);
		
		// The Delete and F2 keys shown here match the bindings FileBrowser puts on its table for
		// "delete" and "rename".
		renameItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		deleteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	public void mouseClicked(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON3) {
			JComponent com = (JComponent) evt.getSource();
			// A disabled component gets no menu, and the previous target is kept.
			if (com.isEnabled()) {
				menu.setTarget(com);
				menu.show(com, evt.getX(), evt.getY());
			}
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

	public void actionPerformed(ActionEvent evt) {
		Action action = null;
		Object src = evt.getSource();
		// The target comes from the last right-click; "delete" and "rename" are the keys
		// FileBrowser binds on its table.
		ActionMap m = target.getActionMap();
		if (src == copyItem) {
			action = m.get("copy");
		} else if (src == pasteItem) {
			action = m.get("paste");
		} else if (src == renameItem) {
			action = m.get("rename");
		} else if (src == deleteItem) {
			action = m.get("delete");
		}
		// A missing or disabled action is silently ignored. The new event carries the target as
		// its source and the action's NAME as its command, so the action sees the component rather
		// than the menu item.
		if (action != null && action.isEnabled()) {
			ActionEvent newEvt = new ActionEvent(target, ActionEvent.ACTION_PERFORMED, (String) action
					.getValue(Action.NAME));
			action.actionPerformed(newEvt);
		}
	}
}
