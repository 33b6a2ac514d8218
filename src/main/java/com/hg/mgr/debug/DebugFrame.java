/*
 * Shows a debugger window for one SQL text. debugSql stores the text and starts a server-side
 * session, and toolbar buttons or F-keys drive it through server functions such as debug_run,
 * debug_break and debug_eval. The tree on the left holds nodes whose DebugVar path names a
 * position in the statement, and the selected node's path is what breakpoint, evaluation and
 * variable queries send. runDebug walks the tree along the stop path the server returns and flags
 * that node as current. Each change of selection or stop position reloads the variable table on
 * the right.
 */
package com.hg.mgr.debug;

import com.hg.data.RowSet;
import com.hg.mgr.SqlStringFormatter;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.MessageDialogs;
import com.hg.swing.RecordSetDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class DebugFrame extends SqlStringFormatter {

    public ObjectTransferable tree;

    private DbConnection connection;

    /**
     * The SQL being debugged; set by debugSql and read by resetDebug and showSqlText.
     */
    private String debugTarget;

    private JTable varTable;

    /**
     * Node flagged by the last runDebug; its flag is cleared before the next stop is marked, so
     * runDebug leaves at most one node flagged.
     */
    private DebugVar currentNode;

    public DebugFrame(DbConnection conn) throws HgException {
        super();
        setTitle("HGSQL调试器");
        connection = conn;
        JPanel p = new JPanel();
        getContentPane().add(p);

        JToolBar mToolBar = new JToolBar("调试");
        // Actions are kept by key so that the same object serves both the toolbar button and the
        // F-key binding below.
        HashMap toolActions = new HashMap();
        toolActions.put("reset", new ToolAction("重新调试(F11)",
                Resource.getIcon("debug"), this) {
            public void actionPerformed(ActionEvent e) {
                resetDebug();
            }
        });
        toolActions.put("run", new ToolAction("运行(F9)",
                Resource.getIcon("start"), this) {
            public void actionPerformed(ActionEvent e) {
                runDebug();
            }
        });
        toolActions.put("stop", new ToolAction("停止(F12)",
                Resource.getIcon("stop"), this) {
            public void actionPerformed(ActionEvent e) {
                stopDebug();
            }
        });
        toolActions.put("breakAt",
                new ToolAction("设置断点(F3)", Resource.getIcon("break"), this) {
                    public void actionPerformed(ActionEvent e) {
                        breakAt();
                    }
                });
        toolActions.put("unBreakAt",
                new ToolAction("取消断点(F4)", Resource.getIcon("unbreak"), this) {
                    public void actionPerformed(ActionEvent e) {
                        unbreakAt();
                    }
                });
        toolActions.put("eval", new ToolAction("执行表达式(F5)",
                Resource.getIcon("expression"), this) {
            public void actionPerformed(ActionEvent e) {
                evalExpression();
            }
        });
        toolActions.put("showSql",
                new ToolAction("查看SQL", Resource.getIcon("sql"), this) {
                    public void actionPerformed(ActionEvent e) {
                        showSqlText();
                    }
                });
        mToolBar.add((Action) toolActions.get("reset"));
        mToolBar.add((Action) toolActions.get("run"));
        mToolBar.add((Action) toolActions.get("stop"));
        mToolBar.add((Action) toolActions.get("breakAt"));
        mToolBar.add((Action) toolActions.get("unBreakAt"));
        mToolBar.add((Action) toolActions.get("eval"));
        mToolBar.add((Action) toolActions.get("showSql"));
        mToolBar.setRollover(true);

        p.setLayout(new BorderLayout());
        p.add("North", mToolBar);

        JSplitPane split = new JSplitPane();
        split.setOneTouchExpandable(true);
        split.setDividerLocation(400);

        tree = new ObjectTransferable(connection);
        // Selecting a node reloads the variable table for its path; a cleared selection leaves the
        // table as it is.
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                if (tree.getSelectionPath() != null) {
                    refreshVariables();
                }
            }
        });
        split.setLeftComponent(new JScrollPane(tree));

        // KeyBoard
        KeyStroke keyStroke;
        // 设置断点
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
        // WHEN_IN_FOCUSED_WINDOW makes the key fire wherever focus sits inside the window, not
        // only on this panel.
        p.registerKeyboardAction((ActionListener) toolActions.get("breakAt"),
                keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // 取消断点
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);
        p.registerKeyboardAction((ActionListener) toolActions.get("unBreakAt"),
                keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // 重新调试
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
        p.registerKeyboardAction((ActionListener) toolActions.get("reset"),
                keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // 停止
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);
        p.registerKeyboardAction((ActionListener) toolActions.get("stop"),
                keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // 运行
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0);
        p.registerKeyboardAction((ActionListener) toolActions.get("run"),
                keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // 求表达式
        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
        p.registerKeyboardAction((ActionListener) toolActions.get("eval"),
                keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        varTable = new JTable();
        split.setRightComponent(new JScrollPane(varTable));
        p.add("Center", split);

        setSize(600, 400);
        setModal(true);
        centerOnScreen();
    }

    /**
     * Queries debug_varset for the selected node's path, ordered by name, and installs a fresh
     * read-only model with NAME and VALUE captions; any failure goes to showError instead of being
     * thrown.
     */
    protected void refreshVariables() {
        if (tree.getSelectionPath() != null) {
            try {
                StringBuffer sql = new StringBuffer(
                        "select * from debug_varset('");
                sql.append(getSelectedVar().path);
                sql.append("') order by name");
                RowSet varset = connection.query(sql.toString());
                RowSetTableModel model = new RowSetTableModel(varset);
                HashMap headers = new HashMap();
                headers.put("NAME", "名称");
                headers.put("VALUE", "值");
                model.comments = headers;
                model.editable = false;
                varTable.setModel(model);
            } catch (Exception ex) {
                showError(ex);
            }
        }
    }

    /**
     * The prompt is pre-filled with the first column of the selected variable row; if reading it
     * throws, the prompt starts empty.
     */
    protected void evalExpression() {
        String exp = "";
        try {
            exp = (String) varTable.getValueAt(varTable.getSelectedRow(), 0);
        } catch (Exception e) {
        }
        exp = JOptionPane.showInputDialog(null, "表达式", exp);
        // A cancelled prompt returns null and sends nothing; otherwise the quoted expression is
        // evaluated against the selected path and the result opens in a record-set dialog.
        if (exp != null) {
            try {
                StringBuffer sql = new StringBuffer("select * from debug_eval('");
                sql.append(getSelectedVar().path);
                sql.append("', ").append(SqlText.quote(exp));
                sql.append(")");
                RecordSetDialog.showRecordSet(connection.query(sql
                        .toString()));
            } catch (HgException ex) {
                showError(ex);
            }
        }
    }

    protected void showSqlText() {
        MessageDialogs.showText(debugTarget);
    }

    /**
     * Returns the DebugVar behind the last node of the selection path; with nothing selected it
     * throws, and each caller passes that to showError.
     */
    private DebugVar getSelectedVar() throws HgException {
        if (tree.getSelectionPath() != null) {
            return (DebugVar)((DebugNode) tree.getSelectionPath()
                    .getLastPathComponent()).getUserObject();
        } else {
            throw new HgException("请选择树结点");
        }
    }

    /**
     * The local flag changes only after the server call succeeds, and updateUI repaints the tree
     * so the node shows its new state.
     */
    protected void unbreakAt() {
        try {
            StringBuffer sql = new StringBuffer(
                    "debug_unbreak('");
            sql.append(getSelectedVar().path).append("')");
            connection.query(sql.toString());
            getSelectedVar().breakpoint = false;
            tree.updateUI();
        } catch (HgException ex) {
            showError(ex);
        }
    }

    /**
     * Counterpart of unbreakAt: calls debug_break for the selected path, then sets the flag.
     */
    protected void breakAt() {
        try {
            StringBuffer sql = new StringBuffer("debug_break('");
            sql.append(getSelectedVar().path).append("')");
            connection.query(sql.toString());
            getSelectedVar().breakpoint = true;
            tree.updateUI();
        } catch (HgException ex) {
            showError(ex);
        }
    }

    /**
     * Ends the server session and reloads the tree with an empty target.
     */
    protected void stopDebug() {
        try {
            connection.query("debug_stop()");
            tree.reload("");
        } catch (HgException ex) {
            showError(ex);
        }
    }

    /**
     * Passes debugTarget through SqlText.quote into debug(...), then reloads the tree for the same
     * target.
     */
    protected void resetDebug() {
        try {
            connection.execute("debug(" + SqlText.quote(debugTarget) + ")");
            tree.reload(debugTarget);
        } catch (HgException ex) {
            showError(ex);
        }
    }

    /**
     * The target must be stored before the first resetDebug, which loads the tree before the
     * window is shown; resetDebug runs once more after setVisible returns.
     */
    public void debugSql(String sql) throws HgException {
        debugTarget = sql;
        resetDebug();
        setVisible(true);
        resetDebug();
    }

    /**
     * debug_run returns the stop position as a path in cell (0,0); an empty path means the run has
     * finished. Path "2,1" walks getChild(root, 1), then getChild of that node at 0; each node on
     * the path loads its children first, as expanding it would.
     */
    protected void runDebug() {
        try {
            RowSet debugResult = connection.query("debug_run()");
            String path = (String) debugResult.getCellValue(0, 0);
            // The old flag is cleared before branching, so a finished run leaves no node flagged
            // current.
            if (currentNode != null)
                currentNode.current = false;
            if (path.length() > 0) {
                String[] paths = path.split(",");
                Object nd = tree.getModel().getRoot();
                for (int i = 0; i < paths.length; i++) {
                    ((DebugNode) nd).load();
                    nd = tree.getModel().getChild(nd,
                            Integer.parseInt(paths[i]) - 1);
                }
                connection.query("select * from debug_varset('"
                        + path + "')");
                // The node reached at the end of the path becomes the current one.
                currentNode = (DebugVar) ((DebugNode) nd).getUserObject();
                currentNode.current = true;
            } else {
                showMessage("调试结束");
            }
            // Runs in both branches so the variable table and the tree's current mark update after
            // every step.
            refreshVariables();
            tree.updateUI();
        } catch (HgException ex) {
            showError(ex);
        }
    }

    public void showMessage(String message) {
        JOptionPane.showMessageDialog(this, message);
    }
}
