/*
 * Popup menu for table editing. It lists three table actions that act on the active
 * DocumentCanvas, then the editor's shared cut, copy, paste, delete, select-all and search actions
 * with their shortcut keys. The constructor builds the items once, and the table actions are
 * created on first use and cached in a map keyed by name.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;
import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class TableContextMenu extends JPopupMenu {
	DocEditor document;
	private HashMap actions;

	public TableContextMenu(DocEditor document) {
		this.document = document;
		ArrayList list = buildItems();
		for(int i=0; i<list.size(); i++){
			add((JMenuItem)list.get(i));
		}
	}

	/**
	 * The map is built on the first call and reused afterwards. Each action casts the active
	 * target to DocumentCanvas, so it works only while a table canvas is active.
	 */
	public HashMap getActions() {
		if (actions == null) {
			actions = new HashMap();
			actions.put("insertRow", new ToolAction("插入行", Resource.getIcon("addRow")){
				public void actionPerformed(ActionEvent e) {
					((DocumentCanvas)document.getActiveTarget()).insertRows();
				}
			});
			actions.put("insertCol", new ToolAction("插入列", Resource.getIcon("addCol")){
				public void actionPerformed(ActionEvent e) {
					((DocumentCanvas)document.getActiveTarget()).insertColumns();
				}
			});
			actions.put("merge", new ToolAction("合并/拆分", Resource.getIcon("merge")){
				public void actionPerformed(ActionEvent e) {
					((DocumentCanvas)document.getActiveTarget()).toggleMerge();
				}
			});
		}
		return actions;
	}
	
	/**
	 * The order of the types array sets the menu order. The local actions variable is then reused
	 * for the editor's edit actions, which are looked up by fixed names.
	 */
	private ArrayList buildItems(){
		ArrayList list = new ArrayList();
		HashMap actions = getActions();
		String[] types = {
			"insertRow", "insertCol", "merge"
		};
		for(int i=0; i<types.length; i++){
			list.add(new JMenuItem((ToolAction)actions.get(types[i])));
		}
		// These shortcuts are set on the menu items built here; the editor's map must hold these
		// six names for the items to get their text and behavior.
		actions = document.editActions.getActions();
		JMenuItem item;
		item = new JMenuItem((ToolAction)actions.get("cut"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((ToolAction)actions.get("copy"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((ToolAction)actions.get("paste"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((ToolAction)actions.get("delete"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		list.add(item);
		item = new JMenuItem((ToolAction)actions.get("selectAll"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		list.add(item);
		item = new JMenuItem((ToolAction)actions.get("search"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
		list.add(item);
        return list;
	}
}
