/*
 * Side panel that shows the document's parameters, database connections and row sets as a DocTree
 * and lets the user add, edit, delete, import and translate entries. Toolbar buttons and popup
 * items are ToolAction objects kept in the actions map by key; they are built with this panel and,
 * like EditAction, call back into its protected methods. Imports and deletions change the document
 * returned by the editor's current panel, after which either one category node is reloaded or the
 * whole tree is rebuilt from that document, followed by updateUI. Category nodes reload their
 * children whenever they are about to expand.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.ToolAction;
import com.talvezo.util.DbConnection;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * DocTree面板
 */
public class ParamTreePanel extends JPanel
{
    /** DocTree组件 */
    private DocTree tree;
    /**
     * Editor whose current panel supplies the document that imports and deletions modify.
     */
    private DocEditor context;
    /**
     * Actions by key: add, addInnerParam, edit, del, refresh and translate; filled by
     * createActions and shared by the toolbar and both popups.
     */
    public HashMap actions;

    /**
     * treePopup, holding only add, is shown for category nodes; leafPopup, holding edit and
     * delete, for any other selected node.
     */
    private JPopupMenu treePopup, leafPopup;
    /**
     * 列表进行更新
     */
    public void refreshModel(String main)
    {
        DocTreeModel model = (DocTreeModel) tree.getModel();
        try 
        {
            // main picks the category to rebuild, param, conn or rowset; any other text only
            // repaints the tree, and a null main throws inside the try and is shown as an error.
            if(main.equals("param"))
            {
                model.paramsNode.reloadChildren();
                model.paramsNode.ensureLoaded();
            }
            else if(main.equals("conn"))
            {
                model.dbconnsNode.reloadChildren();
                model.dbconnsNode.ensureLoaded();
            }
            else if(main.equals("rowset"))
            {
                model.rowsetsNode.reloadChildren();
                model.rowsetsNode.ensureLoaded();
            }
            // Repaints the tree with the changed model; errors from reloading end in an error
            // dialog instead of propagating to the caller.
            tree.updateUI();
        } catch (Exception e) {
            ErrorDialog.show(e);
        }
    }
    public ParamTreePanel(DocEditor sidebar)
    {
        super(new BorderLayout());
        
        context = sidebar;
        actions = new HashMap();

        tree = new DocTree(sidebar);
        // Each expansion of a category reloads its children first, so the tree reflects the
        // current document; a reload error is shown but does not veto the expansion.
        tree.addTreeWillExpandListener(
                new TreeWillExpandListener()
                {
                    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
                    {
                        Object comp = event.getPath().getLastPathComponent();
                        try {
                            if (comp instanceof DocCategoryNode) {
                                ((DocCategoryNode)comp).reloadChildren();
                            }
                        } catch (Exception e) {
                            ErrorDialog.show(e);
                        }
                    }
                    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
        }); 
        tree.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent event)
            {
                // A right click opens the menu for the current selection at the pointer; a left
                // double click edits the selected item, as the edit action does.
                if (event.getButton() == MouseEvent.BUTTON3) {
                    showPopup(event.getX(), event.getY());
                }
                if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2)
                {
                    editSelected();
               
                }

            }

            public void mousePressed(MouseEvent event) {}

            public void mouseReleased(MouseEvent event) {}

            public void mouseEntered(MouseEvent event) {}

            public void mouseExited(MouseEvent event) {}
            
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);    //设置滚动条

        JToolBar paramToolBar = new JToolBar("参数与数据");
        paramToolBar.setRollover(true);
        // Actions must exist before the toolbar and popups below look them up, or actions.get
        // would return null.
        createActions();
        paramToolBar.add((ToolAction) actions.get("addInnerParam"));
        paramToolBar.add((ToolAction) actions.get("add"));
        paramToolBar.add((ToolAction) actions.get("edit"));
        paramToolBar.add((ToolAction) actions.get("del"));
        paramToolBar.add((ToolAction) actions.get("translate"));

        add(paramToolBar, BorderLayout.NORTH);

        treePopup = new JPopupMenu();
        treePopup.add((ToolAction) actions.get("add"));
        
        leafPopup = new JPopupMenu();
        leafPopup.add((ToolAction) actions.get("edit"));
        leafPopup.add((ToolAction) actions.get("del"));
    }
    /**
     * 创建操作
     */
    private void createActions() {
        ToolAction act;
        act = new AddAction(this, "添加", Resource.getIcon("add"), this);
        actions.put("add", act);
        act = new ImportParamAction(this, "导入内置参数", Resource.getIcon("imp"), this);
        actions.put("addInnerParam", act);
        act = new EditAction(this, "编辑", Resource.getIcon("edit"), this);
        actions.put("edit", act);
        act = new DeleteAction(this, "删除", Resource.getIcon("delete"), this);
        actions.put("del", act);
        act = new RefreshAction(this, "刷新", Resource.getIcon("refresh"), this);
        actions.put("refresh", act);
        act = new TranslateAction(this, "多语言翻译", Resource.getIcon("translate"), this);
        actions.put("translate", act);
    }

    protected void showPopup(int x, int y)
    {
        // With no selection no menu appears.
        if(tree.getSelectionPath()!=null)
        {
            if(tree.getSelectionPath().getLastPathComponent() instanceof DocCategoryNode)
            {
                treePopup.show(tree, x, y);
            }
            else
            {
                leafPopup.show(tree, x, y);
            }
        }
    }

    protected void importInnerParams()
    {
        try
        {
            // The built-in parameter list is parsed from innerParam.xdoc, found next to the XDoc
            // class, and cloned before use.
            ArrayList paramList = (ArrayList)XmlWriter.parse(XDoc.class.getResourceAsStream("innerParam.xdoc")).params.clone();
            String[] paramlinks = new String[paramList.size()];
            for(int i=0; i< paramList.size();i++)
            {
                NamedValue keys = (NamedValue) paramList.get(i);
                // Each choice is shown as name,label; e.g. a parameter userId with label User
                // appears as userId,User, and the text before the first comma is later used as the
                // name.
                paramlinks[i] = new StringBuffer(String.valueOf(keys.name)).append(",").append(keys.label).toString();
            }
            SelectDialog selectDialog = new SelectDialog(paramlinks, "内置参数");
            selectDialog.setLocationRelativeTo(tree);
            selectDialog.setVisible(true);

            XDoc currentDoc = context.getCurrentPanel().createDocument();
            
            if(selectDialog.accepted)
            {
                String[] importNames = selectDialog.getSelectedItems();
                for(int i=0; i< importNames.length;i++)
                {
                    // A chosen name already among the current document's parameters triggers a
                    // message and is skipped; otherwise the first built-in parameter with that
                    // name is appended.
                    boolean exist = false;
                    for(int j=0; j<currentDoc.params.size(); j++)
                    {
                        if(((NamedValue)currentDoc.params.get(j)).name.equals(importNames[i].split(",")[0]))
                        {
                            JOptionPane.showMessageDialog(this, new StringBuffer("参数").append(importNames[i].split(",")[0]).append("已经存在").toString());
                            exist = true;
                            break;
                        }
                    }
                    if(!exist)
                    {
                        for(int j=0; j< paramList.size();j++)
                        {
                            if(((NamedValue)paramList.get(j)).name.equals(importNames[i].split(",")[0]))
                            {
                                currentDoc.params.add((NamedValue)paramList.get(j));
                                break;
                            }
                        }
                    }
                }
                // The tree is rebuilt from the changed document only when the dialog was accepted.
                tree.loadDocument(currentDoc);
                tree.updateUI();
            }
        } catch (Exception e) 
        {
            // Resource, parse and dialog errors are shown in an error dialog instead of
            // propagating.
            ErrorDialog.show(this, e);
        } 
    }

    protected void reloadSelected()
    {
        if(tree.getSelectionPath()!=null)
        {
            Object comp = tree.getSelectionPath().getLastPathComponent();
            try {
                // Only a selected category node is reloaded; an item or an empty selection is left
                // alone.
                if (comp instanceof DocCategoryNode) {
                    ((DocCategoryNode)comp).reloadChildren();
                }
            } catch (Exception e) {
                ErrorDialog.show(e);
            }
        }
    }

    private void removeNode(TreePath paths) throws HgException
    {
        Object comp = paths.getLastPathComponent();
        // Expects a path with a parent; the parent category's key decides which store loses the
        // entry: the params list drops the NamedValue object itself, connMap the connection's
        // name, rowSetMap the query's title. Paths whose parent is not a category change nothing.
        Object compParent = paths.getParentPath().getLastPathComponent();
        if(compParent instanceof DocCategoryNode)
        {
            Object node = ((DefaultMutableTreeNode)comp).getUserObject();
            if(((DocCategoryNode)compParent).key.equals("params"))
            {
                context.getCurrentPanel().createDocument().params.remove((NamedValue)node);
            }
            else if(((DocCategoryNode)compParent).key.equals("dbconns"))
            {
                context.getCurrentPanel().createDocument().connMap.remove(((DbConnection)node).name);
            }
            else if(((DocCategoryNode)compParent).key.equals("rowsets"))
            {
                context.getCurrentPanel().createDocument().rowSetMap.remove(((CachedQuery)node).title);
            }
        }
    }
    protected void deleteSelected()
    {
        if(tree.getSelectionPaths()!=null)
        {
            try
            {
                TreePath[] selectedPaths = tree.getSelectionPaths();
                // path_equal stays true only while each selected path has the same parent as the
                // one before it; has_one becomes true when some path is deeper than two levels,
                // e.g. root, params, userId.
                boolean path_equal = true;
                TreePath path = null;
                boolean has_one = false;
                for(int i = 0; i < selectedPaths.length; i++)
                {
                    if(path != null)
                    {
                        if(!path.equals(selectedPaths[i].getParentPath()))
                        {
                            path_equal = false;
                        }
                    }
                    if(selectedPaths[i].getPath().length > 2)
                    {
                        has_one = true;
                    }
                    path = selectedPaths[i].getParentPath();
                }

                // Without any such item selected nothing is removed and a warning is shown.
                if(has_one)
                {
                int answer = JOptionPane.showConfirmDialog(tree, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION);
                if(answer == JOptionPane.YES_OPTION)
                {
                    // Every selected path goes through removeNode, which ignores those whose
                    // parent is not a category.
                    for(int i = 0; i < selectedPaths.length; i++)
                    {
                        removeNode(selectedPaths[i]);
                    }
                    // When all selections share a parent, path is that parent and only it is
                    // reloaded; otherwise the tree is rebuilt from the document.
                    if(path_equal)
                    {
                        Object comp = path.getLastPathComponent();
                        try {
                            if (comp instanceof DocCategoryNode) {
                                ((DocCategoryNode)comp).reloadChildren();
                            }
                        } catch (Exception e) {
                            ErrorDialog.show(e);
                        }
                    }
                    else
                    {
                        tree.loadDocument(context.getCurrentPanel().createDocument());
                    }
                    tree.updateUI();
                }
                }
                else
                {
                    ErrorDialog.showWarning(tree, "请选择数据");
                }
            } 
            catch (Exception ex)
            {
                ErrorDialog.show(this, ex);
            }
        }
    }

    protected void editSelected()
    {
        boolean doublecliked = false;
        if(tree.getSelectionPath()!=null)
        {
            Object comp = tree.getSelectionPath().getLastPathComponent();
            Object compParent = tree.getSelectionPath().getParentPath().getLastPathComponent();
            // Only items directly under a category can be edited; the category's editItem gets the
            // node's user object, and any other selection, or none, gives a warning.
            if(compParent instanceof DocCategoryNode)
            {
                doublecliked = true;
                ((DocCategoryNode)compParent).editItem(((DefaultMutableTreeNode)comp).getUserObject());
                tree.updateUI();            }
        }
        if(!doublecliked)
        {
            ErrorDialog.showWarning(tree, "请选择数据");
        }
    }

    protected void addParam()
    {
        if(tree.getSelectionPath()!=null)
        {
            Object[] paths = tree.getSelectionPath().getPath();
            // Every category node on the selected path, from the root down, commits a new entry
            // and reloads; a failure in one is shown and the loop goes on with the next.
            for(int i = 0; i < paths.length; i++)
            {
                if (paths[i] instanceof DocCategoryNode) {
                    try {
                        ((DocCategoryNode)paths[i]).commitNew();
                        ((DocCategoryNode)paths[i]).reloadChildren();
                        tree.updateUI();
                    } catch (Exception e) {
                        ErrorDialog.show(e);
                    }
                }
            }
        }
    }

    protected void refreshTree()
    {
        // DocTree.translate does the work; TranslateAction reaches it through here.
        tree.translate();
    }

    public void setDocument(XDoc doc)
    {
        // After loading, row 0 is selected so the tree starts with a selection.
        tree.loadDocument(doc);
        tree.setSelectionInterval(0, 0);
        
    }

}
