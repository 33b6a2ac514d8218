/*
 * Popup menu and toolbar for editing tables in a DocEditor. The popup begins with a "表格" submenu
 * built by createMenuItems, followed by the general items from EditPopupMenu. The submenu and
 * createToolBar take the same cached actions from getActions, in the same order and by the same
 * keys. Each editing action runs on the editor's active target and then refreshes the view, while
 * the two layout actions only hand the target to viewers 5 and 6. createToolBar returns its bar
 * hidden.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;
import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class TableMenu extends JPopupMenu {

    /**
     * Editor whose active target every action reads and whose view the editing actions refresh.
     */
    DocEditor document;

    /**
     * Null until the first getActions call fills it; the same map is handed out from then on.
     */
    private HashMap actions;

    public TableMenu(DocEditor doc) {
        document = doc;

        JMenu menu = new JMenu("表格");
        menu.setIcon(Resource.getIcon("table2"));
        // createMenuItems calls getActions, so building the menu also builds the action map.
        ArrayList item = createMenuItems();
        for (int i = 0; i < item.size(); i++) {
            menu.add((JMenuItem)item.get(i));
        }
        add(menu);

        // A separate EditPopupMenu is created only for its items, which follow the table submenu.
        ArrayList items = new EditPopupMenu(doc).buildMenuItems();
        for (int i = 0; i < items.size(); i++) {
            add((JMenuItem) items.get(i));
        }
    }

    /**
     * Built once and cached. Menu items and toolbar buttons share these Action objects, so
     * enabling or disabling one key affects both. Every action casts the active target to
     * TableEditor2, so a table must be active or the cast throws ClassCastException.
     */
    public HashMap getActions() {
        if (actions == null) {
            actions = new HashMap();
            actions.put("insertRow", new ToolAction("插入行", Resource.getIcon("addRow")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    // Each edit is followed by refreshView so the canvas shows the changed rows
                    // and columns.
                    tt.insertRow();
                    document.refreshView();
                }
            });

            actions.put("appendRow", new ToolAction("追加行", Resource.getIcon("appendRow")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    tt.insertRowAfter();
                    document.refreshView();
                }
            });

            actions.put("insertMRow", new ToolAction("插入多行...", Resource.getIcon("addMRow")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    // This variant asks for a count itself, and the view is refreshed afterwards
                    // in any case.
                    tt.promptInsertRows();
                    document.refreshView();
                }
            });

            actions.put("insertCol", new ToolAction("插入列", Resource.getIcon("addCol")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    tt.insertColumn();
                    document.refreshView();
                }
            });

            actions.put("appendCol", new ToolAction("追加列", Resource.getIcon("appendCol")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    tt.insertColumnAfter();
                    document.refreshView();
                }
            });

            actions.put("insertMCol", new ToolAction("插入多列...", Resource.getIcon("addMCol")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    tt.promptInsertColumns();
                    document.refreshView();
                }
            });

            actions.put("delRow", new ToolAction("删除行", Resource.getIcon("delRow")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    tt.deleteRows();
                    document.refreshView();
                }
            });

            actions.put("delCol", new ToolAction("删除列", Resource.getIcon("delCol")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    tt.deleteColumns();
                    document.refreshView();
                }
            });

            actions.put("merge", new ToolAction("合并/拆分", Resource.getIcon("merge")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tt = (TableEditor2) document.getActiveTarget();
                    // One action covers both merging and splitting; toggleMerge decides which to
                    // do.
                    tt.toggleMerge();
                    document.refreshView();
                }
            });

            actions.put("impXls", new ToolAction("导入Excel", Resource.getIcon("excel")) {
                public void actionPerformed(ActionEvent e) {
                    TableEditor2 tw = (TableEditor2) document.getActiveTarget();
                    // The import runs on the active table and is followed by a refresh like the
                    // other edits.
                    tw.importExcel();
                    document.refreshView();
                }
            });

            actions.put("layoutGroup", new ToolAction("布局分组表", Resource.getIcon("group")) {
                public void actionPerformed(ActionEvent e) {
                    // Unlike the edits, the layout actions do not call refreshView here; the
                    // viewer's apply receives the table directly.
                    document.getViewer(5).apply((TableEditor2) document.getActiveTarget());
                }
            });

            actions.put("layoutCross", new ToolAction("布局交叉表", Resource.getIcon("crosstable")) {
                public void actionPerformed(ActionEvent e) {
                    document.getViewer(6).apply((TableEditor2) document.getActiveTarget());
                }
            });
        }
        return actions;
    }

    /**
     * Items appear in the same order as the toolbar buttons, and each is bound to the shared
     * action, so its label, icon and enabled state follow that action.
     */
    private ArrayList createMenuItems() {
        ArrayList ret = new ArrayList();
        HashMap actions = getActions();

        ret.add(new JMenuItem((ToolAction) actions.get("insertRow")));
        ret.add(new JMenuItem((ToolAction) actions.get("appendRow")));
        ret.add(new JMenuItem((ToolAction) actions.get("insertMRow")));
        ret.add(new JMenuItem((ToolAction) actions.get("insertCol")));

        ret.add(new JMenuItem((ToolAction) actions.get("appendCol")));
        ret.add(new JMenuItem((ToolAction) actions.get("insertMCol")));
        ret.add(new JMenuItem((ToolAction) actions.get("delRow")));
        ret.add(new JMenuItem((ToolAction) actions.get("delCol")));
        ret.add(new JMenuItem((ToolAction) actions.get("merge")));

        ret.add(new JMenuItem((ToolAction) actions.get("impXls")));
        ret.add(new JMenuItem((ToolAction) actions.get("layoutGroup")));
        ret.add(new JMenuItem((ToolAction) actions.get("layoutCross")));
        return ret;
    }

    public JToolBar createToolBar() {

        JToolBar ret = new JToolBar("表格");
        // Rollover mode draws button borders only while the pointer is over a button.
        ret.setRollover(true);

        // The same Action objects as the menu are used, so disabling a key affects both the menu
        // item and the button.
        HashMap actions = getActions();
        ret.add((ToolAction) actions.get("insertRow"));
        ret.add((ToolAction) actions.get("appendRow"));
        ret.add((ToolAction) actions.get("insertMRow"));
        ret.add((ToolAction) actions.get("insertCol"));
        ret.add((ToolAction) actions.get("appendCol"));
        ret.add((ToolAction) actions.get("insertMCol"));
        ret.add((ToolAction) actions.get("delRow"));
        ret.add((ToolAction) actions.get("delCol"));
        ret.add((ToolAction) actions.get("merge"));
        ret.add((ToolAction) actions.get("impXls"));
        ret.add((ToolAction) actions.get("layoutGroup"));
        ret.add((ToolAction) actions.get("layoutCross"));

        // The bar starts hidden, so the caller must make it visible when a table is being edited.
        ret.setVisible(false);

        return ret;
     }
}
